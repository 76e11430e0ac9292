/*
 * Records one process-level event and takes the instance id, the model's qualified name as a
 * string, a display name and a version tag, either from a ProcessInstance or from plain strings.
 * The severity, source, action and info text go to SystemEvent, which stores the ordinals and
 * keeps the text as its message. Duration, error object, additional data and update revision are
 * optional extras, and the string-based constructors leave the version tag null.
 */
package emds.epi.decl.server.event;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessInstance;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * An event on the level of a process instance (created, started, finished, aborted, business key
 * assigned, ...). The info field carries the detail of the action, e.g. the business key or the node.
 */
public class ProcessEvent extends SystemEvent {

	private static final long serialVersionUID = 1L;

	private final String processID;
	private final String processModell;
	private final String processModellName;
	private final String versionTag;
	/**
	 * Non-zero only when one of the two duration constructors set it; otherwise 0.
	 */
	private long duration;
	private Serializable additionalData;
	private ErrorObject errorObject;
	/**
	 * Stays 0 until setUpdateRevision is called; no constructor sets it.
	 */
	private long updateRevision;

	public ProcessEvent(EventType eventType, EventSource eventSource, EventActionCode eventAction,
			ProcessInstance processInstance) {
		// Delegates with no info text, error object or additional data, all null.
		this(eventType, eventSource, eventAction, processInstance, null, null, null);
	}

	public ProcessEvent(EventType eventType, EventSource eventSource, EventActionCode eventAction,
			ProcessInstance processInstance, String infoField) {
		this(eventType, eventSource, eventAction, processInstance, infoField, null, null);
	}

	/**
	 * @param duration the run time of the process in milliseconds
	 */
	public ProcessEvent(EventType eventType, EventSource eventSource, EventActionCode eventAction,
			ProcessInstance processInstance, long duration) {
		// Delegating first leaves duration at zero; it can only be set after this() because the
		// chained constructor has no duration parameter.
		this(eventType, eventSource, eventAction, processInstance, null, null, null);
		this.duration = duration;
	}

	public ProcessEvent(EventType eventType, EventSource eventSource, EventActionCode eventAction,
			ProcessInstance processInstance, String infoField, ErrorObject errorObject) {
		this(eventType, eventSource, eventAction, processInstance, infoField, errorObject, null);
	}

	/**
	 * @param additionalData data of the action, e.g. the changed business keys
	 */
	public ProcessEvent(EventType eventType, EventSource eventSource, EventActionCode eventAction,
			ProcessInstance processInstance, String infoField, ErrorObject errorObject, Serializable additionalData) {
		// The info text becomes the SystemEvent message, which getInfoField returns; no scenario
		// or error context is attached.
		super(eventType, eventSource, eventAction, infoField, null, null);
		// processInstance must be non-null and must return a non-null process model and modell, or
		// a NullPointerException is thrown here.
		this.processID = processInstance.getProcessIdentifier();
		this.processModell = processInstance.getProcessModell().getQualifiedName().toString();
		this.processModellName = processInstance.getModell().getName();
		this.versionTag = processInstance.getProcessModellVersionTag();
		this.errorObject = errorObject;
		this.additionalData = additionalData;
	}

	/**
	 * @param processModell the qualified name of the process model, as string
	 */
	public ProcessEvent(EventType eventType, EventSource eventSource, EventActionCode eventAction, String processID,
			String processModell) {
		this(eventType, eventSource, eventAction, processID, processModell, null);
	}

	public ProcessEvent(EventType eventType, EventSource eventSource, EventActionCode eventAction, String processID,
			String processModell, String infoField) {
		super(eventType, eventSource, eventAction, infoField, null, null);
		this.processID = processID;
		this.processModell = processModell;
		// The display name is the local part of the qualified name: "{urn:a}Order" gives "Order",
		// a name without braces is kept whole, and a null model leaves it null.
		this.processModellName = processModell == null ? null : QName.valueOf(processModell).getLocalPart();
		this.versionTag = null;
	}

	public ProcessEvent(EventType eventType, EventSource eventSource, EventActionCode eventAction, String processID,
			Reference<ProcessModell> processModell, long duration) {
		// Unlike the String constructor, this one needs a non-null reference, since its qualified
		// name is read before delegating.
		this(eventType, eventSource, eventAction, processID, processModell.getQualifiedName().toString(), null);
		this.duration = duration;
	}

	public String getProcessID() {
		return processID;
	}

	/** The qualified name of the process model, as string. */
	public String getProcessModell() {
		return processModell;
	}

	public String getProcessModellName() {
		return processModellName;
	}

	public String getVersionTag() {
		return versionTag;
	}

	public String getInfoField() {
		return getMessage();
	}

	/** Run time of the finished process in milliseconds. */
	public long getDuration() {
		return duration;
	}

	public Serializable getAdditionlData() {
		return additionalData;
	}

	public void setErrorObject(ErrorObject errorObject) {
		this.errorObject = errorObject;
	}

	public long getUpdateRevision() {
		return updateRevision;
	}

	public void setUpdateRevision(long updateRevision) {
		this.updateRevision = updateRevision;
	}
}
