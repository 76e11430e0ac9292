package emds.epi.impl.processengine.core;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.EventActionCode;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.ProcessTokenEvent;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;

/**
 * Publishes the events of process instances and tokens through the service "EventEngine".
 * Events are published with the commit of the current unit of work; the enforced/forced variants
 * publish them at once, whatever happens to it.
 */
public final class ProcessEventHelper {

	private ProcessEventHelper() {
	}

	/**
	 * Publishes a token event carrying the local variables and the process variables of the token
	 * (only the changed ones in delta mode).
	 */
	public static void publishProcessTokenEvent(EventType type, EventSource source, EventActionCode action,
			ProcessToken token, int activity, VariableContainer localVars, String info) throws EpiBaseException {
		submitProcessTokenEvent(createEvent(type, source, action, token, activity, localVars, info), false);
	}

	/**
	 * Publishes a token event that also carries the business event that occurred at the activity.
	 */
	public static void publishProcessTokenEvent(EventType type, EventSource source, EventActionCode action,
			ProcessToken token, int activity, VariableContainer localVars, String info, BusinessEvent businessEvent)
			throws EpiBaseException {
		ProcessTokenEvent event = createEvent(type, source, action, token, activity, localVars, info);
		// The business event is set after createEvent, so in delta mode the changes are already
		// taken at this point.
		event.setBusinessEvent(businessEvent);
		submitProcessTokenEvent(event, false);
	}

	/**
	 * Publishes a token event for a token that is only referenced, as work items do.
	 */
	public static void publishProcessTokenEvent(EventType type, EventSource source, EventActionCode action,
			TokenReference tokenReference, int activity, String info, VariableContainer localVars)
			throws EpiBaseException {
		// In the reference overloads info comes before localVars, unlike the token overloads. A
		// swap compiles only when both are null.
		submitProcessTokenEvent(createEvent(type, source, action, tokenReference, activity, localVars, info), false);
	}

	/**
	 * Publishes a token event that links to another element (e.g. a started sub process).
	 */
	public static void publishProcessTokenEvent(EventType type, EventSource source, EventActionCode action,
			TokenReference tokenReference, int activity, String info, VariableContainer localVars,
			OrchestraLink orchestraLink) throws EpiBaseException {
		ProcessTokenEvent event = createEvent(type, source, action, tokenReference, activity, localVars, info);
		event.setOrchestraLink(orchestraLink);
		submitProcessTokenEvent(event, false);
	}

	/**
	 * Publishes a token event at once, also when the unit of work is rolled back.
	 */
	public static void publishProcessTokenEventEnforced(EventType type, EventSource source, EventActionCode action,
			ProcessToken token, int activity, VariableContainer localVars, String info) {
		submitProcessTokenEvent(createEvent(type, source, action, token, activity, localVars, info), true);
	}

	public static void submitProcessEvent(ProcessEvent event) throws EpiBaseException {
		getEventClient().publishEvent(event);
	}

	/**
	 * Publishes the process event at once, also when the unit of work is rolled back.
	 */
	public static void submitProcessEventForced(ProcessEvent event) throws EpiBaseException {
		getEventClient().publishEventEnforced(event);
	}

	/**
	 * @param enforced true to publish at once, also when the unit of work is rolled back
	 */
	public static void submitProcessTokenEvent(ProcessTokenEvent event, boolean enforced) {
		EventClient client = getEventClient();
		// When enforced is true, the event is published at once and is not tied to the commit of
		// the unit of work.
		if (enforced) {
			client.publishEventEnforced(event);
		} else {
			client.publishEvent(event);
		}
	}

	private static ProcessTokenEvent createEvent(EventType type, EventSource source, EventActionCode action,
			ProcessToken token, int activity, VariableContainer localVars, String info) {
		// The token must have a process instance; otherwise this throws NullPointerException.
		ProcessTokenEvent event = new ProcessTokenEvent(type, source, action,
				token.getProcessInstance().getProcessIdentifier(), token.getTokenIdentifier(), activity, localVars,
				token.getProcessModellReference(), info);
		// In delta mode only a LocalVars token can report changes; every other token always sends
		// all its values. The second argument is false for the change set and true for the full
		// set.
		if (ProcessTokenEvent.isDeltaMode() && token instanceof LocalVars) {
			// Taking the changes clears the token's change set while the event is built, before it
			// is published. If publishing throws, those changes are not sent again by a later
			// event.
			event.setProcessVariables(((LocalVars) token).takeChangedValues(), false);
		} else {
			event.setProcessVariables(token.getAllValues(), true);
		}
		return event;
	}

	private static ProcessTokenEvent createEvent(EventType type, EventSource source, EventActionCode action,
			TokenReference tokenReference, int activity, VariableContainer localVars, String info) {
		// Events for a referenced token carry no process variables, only localVars.
		// getProcessReference() must not be null.
		return new ProcessTokenEvent(type, source, action,
				tokenReference.getProcessReference().getProcessIdentifier(), tokenReference.getTokenIdentifier(),
				activity, localVars, tokenReference.getProcessModell(), info);
	}

	private static EventClient getEventClient() {
		// Looked up on every publish rather than kept in a field.
		return ServiceRegistry.getServiceInstance("EventEngine", EventService.class).getEventClient();
	}
}
