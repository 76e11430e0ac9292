package emds.epi.decl.server.event;

/**
 * The subsystem that raised an event. The ordinal is stored with logged events.
 */
public enum EventSource {
	/**
	 * Ordinals are persisted, so add new sources only at the end.
	 */
	UNDEFINED,
	PROCESS_ENGINE,
	COMMUNICATION_ENGINE,
	SERVICE_BUS,
	MESSAGE_STORE,
	MAPPING_ENGINE,
	SCRIPT_ENGINE,
	EVENT_ENGINE,
	PARTNER_SYSTEM
}
