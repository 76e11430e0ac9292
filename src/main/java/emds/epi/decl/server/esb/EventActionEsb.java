package emds.epi.decl.server.esb;

import emds.epi.decl.server.event.EventActionCode;

/**
 * Event actions of the service bus.
 */
public enum EventActionEsb implements EventActionCode {
	/**
	 * Stored with events by ordinal, so new actions go after the existing ones.
	 */
	SERVICE_CALL
}
