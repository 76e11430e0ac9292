package emds.epi.decl.server.event;

import java.util.Date;

/**
 * An event of a subsystem: severity, source, action, a text and optionally the scenario context
 * and the error it concerns.
 */
public class SystemEvent implements Event {

	private static final long serialVersionUID = 1L;

	private final int eventType;
	private final int eventSource;
	private int eventAction;
	private final String message;
	private final ScenarioContext context;
	private final ErrorContext errorContext;
	/**
	 * Set when the event object is created, not when it is published.
	 */
	private final Date date = new Date();

	public SystemEvent(EventType eventType, EventSource eventSource, EventActionCode eventAction, String message,
			ScenarioContext context, ErrorContext errorContext) {
		// Enums are stored as ordinals, so none of these arguments may be null.
		this.eventType = eventType.ordinal();
		this.eventSource = eventSource.ordinal();
		this.eventAction = eventAction.ordinal();
		this.message = message;
		this.context = context;
		this.errorContext = errorContext;
	}

	public int getEventType() {
		return eventType;
	}

	public int getEventSource() {
		return eventSource;
	}

	public int getEventAction() {
		return eventAction;
	}

	/**
	 * Replaces the action ordinal (the monitor stores a reset state this way).
	 */
	public void setEventAction(int eventAction) {
		this.eventAction = eventAction;
	}

	public Date getDate() {
		return date;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Decodes the stored ordinals; the action stays numeric since its enum depends on the
		// source.
		return getClass().getSimpleName() + "[" + EventType.values()[eventType] + ", " + EventSource.values()[eventSource]
				+ ", action " + eventAction + "] " + message;
	}
}
