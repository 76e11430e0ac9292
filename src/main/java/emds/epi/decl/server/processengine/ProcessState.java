package emds.epi.decl.server.processengine;

/**
 * Stored state of one process (row of ORC_PROCESS_STATE) as read for the process KPIs and the
 * housekeeping: its scenario, state code, deleted flag and whether message locks are still to be
 * released.
 */
public class ProcessState {
	private final String scenarioID;
	private final String processIdentifier;
	/**
	 * State code as stored; getState lists the known values.
	 */
	private final int state;
	/**
	 * Both are ints as read: deleted is 0 for a process not deleted, and unlockPending is above 0
	 * while its messages stay locked.
	 */
	private final int deleted;
	private final int unlockPending;

	public ProcessState(String scenarioID, String processIdentifier, int state, int deleted, int unlockPending) {
		this.scenarioID = scenarioID;
		this.processIdentifier = processIdentifier;
		this.state = state;
		this.deleted = deleted;
		this.unlockPending = unlockPending;
	}

	public String getScenarioID() {
		return scenarioID;
	}

	public String getProcessIdentifier() {
		return processIdentifier;
	}

	/**
	 * @return state code (2 paused, 3 finished, 9 aborted, 10 manual intervention, 18 running)
	 */
	public int getState() {
		return state;
	}

	/**
	 * @return 0 while the process is not deleted
	 */
	public int getDeleted() {
		return deleted;
	}

	/**
	 * @return more than 0 when the messages of the process are still locked
	 */
	public int getUnlockPending() {
		return unlockPending;
	}

	/**
	 * @return true when the record does not name its scenario and must be read again
	 */
	public boolean isIncomplete() {
		// Only a missing scenario makes the record incomplete; other null fields do not.
		return scenarioID == null;
	}
}
