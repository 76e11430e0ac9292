package emds.epi.decl.server.event;

/**
 * Severity of an event. The ordinal is stored with logged events.
 */
public enum EventType {
	/**
	 * Ordinals are persisted; keep this order and add new severities last.
	 */
	INFO,
	WARNING,
	ERROR
}
