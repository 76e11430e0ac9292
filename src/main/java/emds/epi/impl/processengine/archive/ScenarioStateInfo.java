/*
 * Holds the counts of aborted and finished processes for one scenario identifier. Both counts
 * start at zero, and counts from another instance can be added in.
 */
package emds.epi.impl.processengine.archive;

/**
 * 
 * Information about the process state for a given scenario identifier
 * within an archive.
 * 
 *
 */
public class ScenarioStateInfo {

	private String scenarioIdentifier;
	
	private int aborted;
	
	private int finished;

	public ScenarioStateInfo(String scenarioIdentifier) {
		super();
		this.scenarioIdentifier = scenarioIdentifier;
	}

	public void setAborted(int aborted) {
		this.aborted = aborted;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	public String getScenarioIdentifier() {
		return scenarioIdentifier;
	}

	public int getAborted() {
		return aborted;
	}

	public int getFinished() {
		return finished;
	}
	
	/**
	 * Adds prev's finished and aborted counts onto this object and leaves prev unchanged; for
	 * example, 3 finished plus prev's 2 gives 5.
	 */
	public void mixIn(ScenarioStateInfo prev) {
		finished += prev.finished;
		aborted += prev.aborted;
	}
	
}
