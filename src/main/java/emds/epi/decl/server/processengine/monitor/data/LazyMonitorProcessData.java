package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;
import java.util.List;

/**
 * One page of monitored processes with the total number of processes that match.
 */
public class LazyMonitorProcessData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Total number of matching processes, usually larger than the size of data, which holds only
	 * one page.
	 */
	private int count;
	private List<MonitorProcessInfo> data;

	public LazyMonitorProcessData() {
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<MonitorProcessInfo> getData() {
		return data;
	}

	public void setData(List<MonitorProcessInfo> data) {
		this.data = data;
	}
}
