package emds.epi.decl.server.event;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.ProcessVariable;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.baseservice.BaseNodeData;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A trace event of one process token at one activity, with the variables to log.
 * In delta mode (the default) a token event carries only the changed process variables,
 * otherwise a complete snapshot of them.
 */
public class ProcessTokenEvent extends SystemEvent {

	private static final long serialVersionUID = 1L;

	/** Orders events raised within the same millisecond. */
	private static final AtomicLong ORDER = new AtomicLong(System.currentTimeMillis() * 1000);

	/**
	 * Global switch read through isDeltaMode; volatile so a change by setDeltaMode is seen by all
	 * threads at once.
	 */
	private static volatile boolean deltaMode = true;

	private final String processID;
	private final String tokenID;
	private final int activity;
	private final String processModell;
	private final String ownerNode;
	/**
	 * Taken from the shared counter at construction, so values rise strictly within one JVM; the
	 * seed is start millis times 1000, e.g. start 5 gives 5001, 5002, and so on.
	 */
	private final long orderCol = ORDER.incrementAndGet();
	private Set<ProcessVariable> localVariables;
	private Set<ProcessVariable> processVariables;
	/**
	 * 0 (delta) until setProcessVariables is called.
	 */
	private short completeShapshot;
	private BusinessEvent businessEvent;
	private OrchestraLink orchestraLink;

	/**
	 * @param activity       the id of the flow object
	 * @param localVariables the local variables of the activity, or null
	 * @param infoField      readable detail of the event
	 */
	public ProcessTokenEvent(EventType eventType, EventSource eventSource, EventActionCode eventAction, String processID,
			String tokenID, int activity, VariableContainer localVariables, Reference<ProcessModell> processModell,
			String infoField) {
		super(eventType, eventSource, eventAction, infoField, null, null);
		this.processID = processID;
		this.tokenID = tokenID;
		this.activity = activity;
		this.processModell = processModell.getQualifiedName().toString();
		// The node is recorded when the event is created, not when it is published.
		this.ownerNode = BaseNodeData.getNodeId();
		// With no local variables the field stays null, not an empty set.
		if (localVariables != null) {
			// A copy, so later changes to the container are not reflected; values equal under
			// ProcessVariable.equals collapse into one.
			this.localVariables = new HashSet<ProcessVariable>(localVariables.getAllValues());
		}
	}

	/**
	 * Chooses between delta mode (true) and complete snapshots (false) of the process variables.
	 */
	public static void setDeltaMode(boolean delta) {
		deltaMode = delta;
	}

	public static boolean isDeltaMode() {
		return deltaMode;
	}

	/**
	 * Sets the process variables to log.
	 *
	 * @param completeSnapshot true if these are all process variables, false if only the changed ones
	 */
	public void setProcessVariables(Collection<ProcessVariable> variables, boolean completeSnapshot) {
		// A copy; null stays null. Calling again replaces both the variables and the snapshot
		// flag.
		this.processVariables = variables == null ? null : new HashSet<ProcessVariable>(variables);
		// Stored as 1 or 0, matching getCompleteShapshot.
		this.completeShapshot = (short) (completeSnapshot ? 1 : 0);
	}

	public String getProcessID() {
		return processID;
	}

	public String getTokenID() {
		return tokenID;
	}

	public int getActivity() {
		return activity;
	}

	/** The qualified name of the process model, as string. */
	public String getProcessModell() {
		return processModell;
	}

	/** The node that raised the event. */
	public String getOwnerNode() {
		return ownerNode;
	}

	public long getOrderCol() {
		return orderCol;
	}

	public String getInfoField() {
		return getMessage();
	}

	public Set<ProcessVariable> getLocalVariables() {
		return localVariables;
	}

	public Set<ProcessVariable> getProcessVariables() {
		return processVariables;
	}

	/** 1 if the process variables are a complete snapshot, 0 if they are a delta. */
	public short getCompleteShapshot() {
		return completeShapshot;
	}

	public BusinessEvent getBusinessEvent() {
		return businessEvent;
	}

	public void setBusinessEvent(BusinessEvent businessEvent) {
		this.businessEvent = businessEvent;
	}

	/** The element (e.g. a calling process) this event links to. */
	public OrchestraLink getOrchestraLink() {
		return orchestraLink;
	}

	public void setOrchestraLink(OrchestraLink orchestraLink) {
		this.orchestraLink = orchestraLink;
	}
}
