package emds.epi.decl.server.event;

import emds.epi.decl.server.processengine.ProcessVariable;

import java.util.Collection;

/**
 * Raised when the filter (pre-condition) of a start trigger rejects an incoming event, so no
 * process is started. The text names the model, the start event, the sender, the owner and the
 * variables of the rejected event.
 */
public class FilterRejectedEvent extends SystemEvent {

	private static final long serialVersionUID = 1L;

	public FilterRejectedEvent(String processModell, int startNodeID, Collection<ProcessVariable> values, String sender,
			String ownerLink) {
		// Context and error are null; the owner part is left out when ownerLink is null, e.g.
		// "Event of A rejected by the filter of start event 3 of P, variables []".
		super(EventType.INFO, EventSource.PROCESS_ENGINE, EventAction.UNDEFINED, "Event of " + sender
				+ (ownerLink != null ? " (owner " + ownerLink + ")" : "") + " rejected by the filter of start event "
				+ startNodeID + " of " + processModell + ", variables " + values, null, null);
	}
}
