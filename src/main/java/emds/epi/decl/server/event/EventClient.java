package emds.epi.decl.server.event;

/**
 * Publishes events to the event processors.
 */
public interface EventClient {

	/** Publishes the event with the commit of the current unit of work; a rollback drops it. */
	void publishEvent(Event event);

	/** Publishes the event at once, whatever happens to the current unit of work. */
	void publishEventEnforced(Event event);
}
