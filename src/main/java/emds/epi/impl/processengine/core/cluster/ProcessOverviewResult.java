/*
 * Serializable holder for the ProcessOverviewInfo entries a ProcessOverviewCommand returns; the
 * list starts empty and getResult hands out the live list, so callers fill it in place.
 */
package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProcessOverviewResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<ProcessOverviewInfo> result = new ArrayList<ProcessOverviewInfo>();

	public List<ProcessOverviewInfo> getResult() {
		return result;
	}

	public void setResult(List<ProcessOverviewInfo> result) {
		this.result = result;
	}

}
