package emds.epi.decl.server.event;

/**
 * The event engine (service "EventEngine").
 */
public interface EventService {

	/**
	 * The client through which subsystems publish their events.
	 */
	EventClient getEventClient();
}
