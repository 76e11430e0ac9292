package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * Result of one step of a mass abort or delete: the number of processes handled and whether
 * matching processes are left.
 */
public class MassOperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private int numberOrRecords;
	private boolean hasMoreResults;

	public MassOperationResult() {
	}

	/**
	 * hasMoreResults has no setter and is set only here; true means matching processes are left
	 * for another step.
	 */
	public MassOperationResult(int numberOrRecords, boolean hasMoreResults) {
		this.numberOrRecords = numberOrRecords;
		this.hasMoreResults = hasMoreResults;
	}

	public int getNumberOrRecords() {
		return numberOrRecords;
	}

	public void setNumberOrRecords(int numberOrRecords) {
		this.numberOrRecords = numberOrRecords;
	}

	public boolean isHasMoreResults() {
		return hasMoreResults;
	}
}
