/*
 * Describes one process row for the monitor as a mutable bean, with a getter and a setter for each
 * field. The producer sets identity, model, scenario, state, times and node. Nothing here links
 * the fields, so each value is only as consistent as whoever sets it.
 */
package emds.epi.decl.server.processengine.monitor.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.io.Serializable;
import java.util.Date;

/**
 * A process as listed by the monitor. The process state is the ordinal of its state, the duration
 * is in milliseconds.
 */
public class MonitorProcessInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Pairs the process identifier with the cluster node that holds it, so callers can reach the
	 * process on that node.
	 */
	private ProcessIdentifier processID;
	private String processModelID;
	private String processName;
	private String versionTag;
	private ScenarioIdentifier scenarioID;
	/**
	 * Being an ordinal, this number depends on the declaration order of the state type. Reordering
	 * or inserting constants there changes what stored or transferred values mean.
	 */
	private int processState;
	private String rootToken;
	/**
	 * One string per process, unlike the name and value pairs that a filter uses to select by
	 * business key.
	 */
	private String businessKey;
	private Date createTime;
	private Date startTime;
	private Date endTime;
	/**
	 * Stored independently of startTime and endTime. The class does not derive it from them, so
	 * the setter's caller decides how it is measured.
	 */
	private long duration;
	/**
	 * Node name kept apart from the node inside processID. Both are set separately.
	 */
	private String targetNode;

	public MonitorProcessInfo() {
	}

	public ProcessIdentifier getProcessID() {
		return processID;
	}

	public void setProcessID(ProcessIdentifier processID) {
		this.processID = processID;
	}

	public String getProcessModelID() {
		return processModelID;
	}

	public void setProcessModelID(String processModelID) {
		this.processModelID = processModelID;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getVersionTag() {
		return versionTag;
	}

	public void setVersionTag(String versionTag) {
		this.versionTag = versionTag;
	}

	public ScenarioIdentifier getScenarioID() {
		return scenarioID;
	}

	public void setScenarioID(ScenarioIdentifier scenarioID) {
		this.scenarioID = scenarioID;
	}

	public int getProcessState() {
		return processState;
	}

	public void setProcessState(int processState) {
		this.processState = processState;
	}

	public String getRootToken() {
		return rootToken;
	}

	public void setRootToken(String rootToken) {
		this.rootToken = rootToken;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getTargetNode() {
		return targetNode;
	}

	public void setTargetNode(String targetNode) {
		this.targetNode = targetNode;
	}
}
