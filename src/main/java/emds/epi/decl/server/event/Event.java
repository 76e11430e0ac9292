package emds.epi.decl.server.event;

import java.io.Serializable;
import java.util.Date;

/**
 * An event published through the EventClient and handed to every EventProcessor.
 * Type, source and action are kept as the ordinals of their enums.
 */
public interface Event extends Serializable {

	/** Ordinal of the EventType. */
	int getEventType();

	/** Ordinal of the EventSource. */
	int getEventSource();

	/** Ordinal of the action within the enum of the event source. */
	int getEventAction();

	/** Time the event was raised. */
	Date getDate();
}
