package emds.epi.decl.server.processengine;

import java.io.Serializable;

/**
 * Runtime settings of a deployed process model: its trace mode decides how much of each process
 * token event is logged (from 3 on the process variables, from 4 the local variables too).
 */
public class ProcessMode implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0, so a new mode logs no variables. From 3 the process variables are logged, and
	 * from 4 the local variables too.
	 */
	private short traceMode;

	public ProcessMode() {
	}

	public short getTraceMode() {
		return traceMode;
	}

	public void setTraceMode(short traceMode) {
		this.traceMode = traceMode;
	}
}
