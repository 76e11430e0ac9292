/*
 * Accumulates execution statistics for one process model in one scenario. Identity for equals and
 * hashCode is only the pair of model and scenario, so these objects can serve as their own keys in
 * hash collections while the counters keep changing.
 */
package emds.epi.decl.server.processengine.monitor.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Execution counters of one process model: number of runs, summed, minimal and maximal duration
 * (milliseconds), first and last run.
 */
public class ProcessExecutionData implements Serializable {

	private static final long serialVersionUID = 1L;

	private ScenarioIdentifier scenarioID;
	private String processModelID;
	private long totalCount;
	/**
	 * Sum of all run durations. The average is derived by dividing by totalCount, for example 1200
	 * ms over 3 runs gives 400 ms, and a totalCount of 0 must be checked before dividing.
	 */
	private long totalDuration;
	private long minDuration;
	private long maxDuration;
	private Date firstRun;
	private Date lastRun;

	public ProcessExecutionData() {
	}

	public ScenarioIdentifier getScenarioID() {
		return scenarioID;
	}

	public void setScenarioID(ScenarioIdentifier scenarioID) {
		this.scenarioID = scenarioID;
	}

	public String getProcessModelID() {
		return processModelID;
	}

	public void setProcessModelID(String processModelID) {
		this.processModelID = processModelID;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public long getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(long totalDuration) {
		this.totalDuration = totalDuration;
	}

	public long getMinDuration() {
		return minDuration;
	}

	public void setMinDuration(long minDuration) {
		this.minDuration = minDuration;
	}

	public long getMaxDuration() {
		return maxDuration;
	}

	public void setMaxDuration(long maxDuration) {
		this.maxDuration = maxDuration;
	}

	public Date getFirstRun() {
		return firstRun;
	}

	public void setFirstRun(Date firstRun) {
		this.firstRun = firstRun;
	}

	public Date getLastRun() {
		return lastRun;
	}

	public void setLastRun(Date lastRun) {
		this.lastRun = lastRun;
	}

	/**
	 * Equal by the key the data is stored under: the process model and its scenario.
	 */
	@Override
	public boolean equals(Object other) {
		// Counters and dates are ignored. Two objects with the same model and scenario but
		// totalCount 3 and 7 are equal, so a HashSet keeps only the first. Objects.equals makes
		// two null model identifiers count as equal.
		return other instanceof ProcessExecutionData
				&& Objects.equals(processModelID, ((ProcessExecutionData) other).processModelID)
				&& Objects.equals(scenarioID, ((ProcessExecutionData) other).scenarioID);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal objects hash alike. Changing processModelID
		// or scenarioID while the object sits in a hash set or map leaves it in the wrong bucket.
		return Objects.hash(processModelID, scenarioID);
	}
}
