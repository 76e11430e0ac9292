package emds.epi.impl.processengine.archive;

/**
 * Meta data information for a process which can be cleared from the process archive.
 * 
 */
public class ProcessInfo {

	/**
	 * Plain value holder filled once by the constructor; all fields are read-only afterwards.
	 */
	private String scenarioID;
	private String processID;
	private String archiveInfo;
	private int state;

	public ProcessInfo(String scenarioID, String processID, int state, String archiveInfo) {
		super();
		this.scenarioID = scenarioID;
		this.processID = processID;
		this.state = state;
		this.archiveInfo = archiveInfo;
	}

	public String getScenarioID() {
		return scenarioID;
	}

	public String getProcessID() {
		return processID;
	}

	public int getState() {
		return state;
	}

	public String getArchiveInfo() {
		return archiveInfo;
	}
		
}
