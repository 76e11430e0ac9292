package emds.epi.decl.server.processengine;

/**
 * Archive overview of one scenario: the number of archived processes that finished and that were
 * aborted.
 */
public class ArchiveScenarioInfo {
	private final String scenarioID;
	/**
	 * Both counts start at 0 and change only through their setters.
	 */
	private int processed;
	private int aborted;

	public ArchiveScenarioInfo(String scenarioID) {
		this.scenarioID = scenarioID;
	}

	public String getScenarioID() {
		return scenarioID;
	}

	public int getProcessed() {
		return processed;
	}

	public void setProcessed(int processed) {
		this.processed = processed;
	}

	public int getAborted() {
		return aborted;
	}

	public void setAborted(int aborted) {
		this.aborted = aborted;
	}
}
