package emds.epi.decl.server.event;

/**
 * Common supertype of the action enums of events (EventAction, EventActionsProcess, EventActionsPartner,
 * EventActionEsb, EventMessagstoreActions, ...). An event keeps the action as its ordinal; the event
 * source tells which enum the ordinal belongs to.
 */
public interface EventActionCode {

	/** The ordinal of the action constant, as stored with the event. */
	int ordinal();
}
