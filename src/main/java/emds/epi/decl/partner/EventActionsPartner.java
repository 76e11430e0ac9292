package emds.epi.decl.partner;

import emds.epi.decl.server.event.EventActionCode;

/**
 * Event actions of the partner integration.
 */
public enum EventActionsPartner implements EventActionCode {
	SEND_TO_ABONEMENT,
	RESULT_FROM_PARTNER,
	PUBLISH_COMPLETE
}
