package emds.epi.decl.server.message;

import emds.epi.decl.server.event.EventActionCode;

/**
 * Actions of the events that the message store publishes.
 */
public enum EventMessagstoreActions implements EventActionCode {
	/**
	 * Action of the event published for a message uploaded into the store.
	 */
	UPLOAD_MESSAGE
}
