/*
 * Summarises the process counts and overall state of one scenario on one node. It is built either
 * in one step through the long constructor or piece by piece with setters. Getters exist for the
 * node, the scenario and the five counters. The name, groups and state have only setters here.
 */
package emds.epi.decl.server.processengine.monitor.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.io.Serializable;
import java.util.List;

/**
 * The process counters of a scenario on a node. The state sums them up: 1 all fine, 2 warnings,
 * 3 aborted processes, 4 paused processes; a counter of -1 is not known.
 */
public class ProcessOverviewInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nodeId;
	private ScenarioIdentifier scenarioID;
	private String scenarioName;
	private List<String> groups;
	/**
	 * Any counter may be -1, meaning the value is not known. Adding counters must skip such
	 * values: running 5 plus aborted -1 is not 4 processes.
	 */
	private int runningProcesses;
	private int finishedProcesses;
	private int abortedProcesses;
	private int warningProcesses;
	private int pausedProcesses;
	private int state;

	public ProcessOverviewInfo() {
	}

	/**
	 * The argument order differs from the field order. The state comes after warningProcesses,
	 * then pausedProcesses, then groups, so swapping two of the int arguments compiles silently
	 * and mixes up the counts.
	 */
	public ProcessOverviewInfo(String nodeId, ScenarioIdentifier scenarioID, String scenarioName, int runningProcesses, int finishedProcesses, int abortedProcesses, int warningProcesses, int state, int pausedProcesses, List<String> groups) {
		this.nodeId = nodeId;
		this.scenarioID = scenarioID;
		this.scenarioName = scenarioName;
		this.runningProcesses = runningProcesses;
		this.finishedProcesses = finishedProcesses;
		this.abortedProcesses = abortedProcesses;
		this.warningProcesses = warningProcesses;
		this.state = state;
		this.pausedProcesses = pausedProcesses;
		this.groups = groups;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public ScenarioIdentifier getScenarioID() {
		return scenarioID;
	}

	public void setScenarioID(ScenarioIdentifier scenarioID) {
		this.scenarioID = scenarioID;
	}

	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public int getRunningProcesses() {
		return runningProcesses;
	}

	public void setRunningProcesses(int runningProcesses) {
		this.runningProcesses = runningProcesses;
	}

	public int getFinishedProcesses() {
		return finishedProcesses;
	}

	public void setFinishedProcesses(int finishedProcesses) {
		this.finishedProcesses = finishedProcesses;
	}

	public int getAbortedProcesses() {
		return abortedProcesses;
	}

	public void setAbortedProcesses(int abortedProcesses) {
		this.abortedProcesses = abortedProcesses;
	}

	public int getWarningProcesses() {
		return warningProcesses;
	}

	public void setWarningProcesses(int warningProcesses) {
		this.warningProcesses = warningProcesses;
	}

	public int getPausedProcesses() {
		return pausedProcesses;
	}

	public void setPausedProcesses(int pausedProcesses) {
		this.pausedProcesses = pausedProcesses;
	}

	public void setState(int state) {
		this.state = state;
	}
}
