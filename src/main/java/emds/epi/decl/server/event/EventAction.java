package emds.epi.decl.server.event;

/**
 * General event actions, used where no subsystem specific action applies.
 */
public enum EventAction implements EventActionCode {
	/**
	 * Ordinal 0; used by events that have no more specific action.
	 */
	UNDEFINED
}
