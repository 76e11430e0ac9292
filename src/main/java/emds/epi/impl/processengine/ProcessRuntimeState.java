package emds.epi.impl.processengine;

import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;

/**
 * The start data of a process instance as kept by a ProcessStateManager: from this the process
 * can be started again (restart, recovery, redeploy).
 */
public class ProcessRuntimeState implements Serializable {

	/**
	 * Changing this makes stored states written earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private int startEvent;

	private int state;

	private VariableContainer eventVariables;

	private String processReference;

	private String processModell;

	/**
	 * The full constructor does not set this field. It stays null until setNodeID is called.
	 */
	private String nodeID;

	private String globalTransaction;

	private boolean standalone;

	/**
	 * Taken from the state manager at start time and not updated by this class.
	 */
	private long revision;

	private String processGroup;

	/**
	 * Leaves every field at its default (null, 0, false) so it can be filled through the setters.
	 */
	public ProcessRuntimeState() {
	}

	/**
	 * @param id                identifier of the state entry
	 * @param startEvent        id of the start event the process was started with
	 * @param state             state of the entry
	 * @param eventVariables    the variables of the start event
	 * @param processReference  identifier of the process instance
	 * @param processModell     qualified name of the process model
	 * @param globalTransaction the global transaction the process takes part in, or null
	 * @param standalone        true if the process was not started by another process
	 * @param revision          revision counter of the state manager at the time of the start
	 * @param processGroup      the schedule group of the process, or null
	 */
	public ProcessRuntimeState(String id, int startEvent, int state, VariableContainer eventVariables,
			String processReference, String processModell, String globalTransaction, boolean standalone,
			long revision, String processGroup) {
		// Values are taken as given, with no null checks. The container is held by reference, so
		// later changes to it show here.
		this.id = id;
		this.startEvent = startEvent;
		this.state = state;
		this.eventVariables = eventVariables;
		this.processReference = processReference;
		this.processModell = processModell;
		this.globalTransaction = globalTransaction;
		this.standalone = standalone;
		this.revision = revision;
		this.processGroup = processGroup;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public int getStartEvent() {
		return startEvent;
	}

	public void setStartEvent(int startEvent) {
		this.startEvent = startEvent;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public VariableContainer getEventVariables() {
		return eventVariables;
	}

	public void setEventVariables(VariableContainer eventVariables) {
		this.eventVariables = eventVariables;
	}

	public String getProcessReference() {
		return processReference;
	}

	public void setProcessReference(String processReference) {
		this.processReference = processReference;
	}

	public String getProcessModell() {
		return processModell;
	}

	public void setProcessModell(String processModell) {
		this.processModell = processModell;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public void setGlobalTransaction(String globalTransaction) {
		this.globalTransaction = globalTransaction;
	}

	public boolean isStandalone() {
		return standalone;
	}

	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
	}

	public long getRevision() {
		return revision;
	}

	public void setRevision(long revision) {
		this.revision = revision;
	}

	public String getProcessGroup() {
		return processGroup;
	}

	public void setProcessGroup(String processGroup) {
		this.processGroup = processGroup;
	}
}
