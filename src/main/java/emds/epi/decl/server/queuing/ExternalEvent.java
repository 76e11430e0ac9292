/*
 * A fired event is wrapped as a work item addressed to the MessageDispatcher, and process() passes
 * it to onEventOccured. A failure propagated to the initiator is published as an ERROR system
 * event through the EventEngine. The caller chooses the priority and quality of service, and the
 * creation time is the moment of construction. The event's properties are the variables kept
 * locked while the item waits. The item runs in the global scope, may join a global transaction
 * and does not ask for cooperative scheduling.
 */
package emds.epi.decl.server.queuing;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.processengine.dispatcher.MessageDispatcher;
import emds.util.EventHelper;

import javax.xml.namespace.QName;

/**
 * An event from outside a process (message, signal, timer, user) that is handed to the
 * MessageDispatcher, which starts or continues the processes waiting for its sender.
 */
public class ExternalEvent extends AbstractWorkItem {

	private static final long serialVersionUID = 1L;

	public static final QName RECIPIENT = new QName("urn:emds:service", "MessageDispatcher");

	private final QName sender;

	private final FiredEvent firedEvent;

	private final QualityOfService qualityOfService;

	public ExternalEvent(int priority, QName sender, FiredEvent firedEvent, QualityOfService qualityOfService) {
		// Items of equal priority are ordered by this construction time.
		super(priority, System.currentTimeMillis(), EventSource.EVENT_ENGINE, RECIPIENT);
		this.sender = sender;
		this.firedEvent = firedEvent;
		this.qualityOfService = qualityOfService;
	}

	@Override
	public void process() throws EpiBaseException {
		super.process();
		MessageDispatcher dispatcher = ServiceRegistry.getServiceInstance("MessageDispatcher", MessageDispatcher.class);
		dispatcher.onEventOccured(firedEvent);
	}

	@Override
	protected void onPropagateErrorToInitiator(Exception e, String description) throws EpiBaseException {
		// The published description combines the given description with details that EventHelper
		// derives from the exception.
		ServiceRegistry.getServiceInstance("EventEngine", EventService.class).getEventClient()
				.publishEventEnforced(new SystemEvent(EventType.ERROR, EventSource.EVENT_ENGINE, EventAction.UNDEFINED,
						"Failed to dispatch event. " + description, null, EventHelper.createFromThrowable(
								"dispatch event", e)));
	}

	@Override
	public String getDescription() {
		// Only the sender is described; getContext builds its scenario context from this text.
		return "ExternalEvent: \n  sender : " + sender;
	}

	public QualityOfService getQualityOfService() {
		return qualityOfService;
	}

	public ScenarioContext getContext() {
		// A new context is built on each call, with only the description filled in.
		return EventHelper.createScenarioContext(getDescription(), null, null, null);
	}

	public String getScenario() {
		return GLOBAL_SCOPE;
	}

	public VariableContainer getVariablesLock() {
		return firedEvent.getEventProperties();
	}

	public boolean supportGlobalTransaction() {
		return true;
	}

	public boolean wantCooperativeScheduling() {
		return false;
	}
}
