/*
 * Chooses how to report an event from how much of a factory-made link is set. A link to a token
 * gives a token event at the recorded activity. A link to a process instance gives a process
 * event. A link to a bare model gives a system event that names the link's URN.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventActionCode;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.impl.baseservice.OrchestraLinkFactory.ProcessLink;
import emds.epi.impl.processengine.core.ProcessEventHelper;

import java.util.logging.Logger;

/**
 * Reports events to the element an OrchestraLink points to: to its token, else to its process
 * instance, else to its process model.
 */
public final class OrchestraLinkService {

	private static final Logger logger = Logger.getLogger("emds.runtime.event");

	private OrchestraLinkService() {
	}

	/**
	 * @param related the element the event is about (e.g. a started process), or null
	 */
	public static void sendEvent(OrchestraLink link, EventType type, EventSource source, EventActionCode action,
			String info, OrchestraLink related) throws EpiBaseException {
		// Covers null too: any link not made by OrchestraLinkFactory is only logged at fine level.
		if (!(link instanceof ProcessLink)) {
			logger.fine("No event sent to the element " + link + ": it is no element of the process engine");
			return;
		}
		ProcessLink processLink = (ProcessLink) link;
		// Null when the link carries no token identifier; only then are the other two routes
		// tried.
		TokenReference token = OrchestraLinkFactory.createFromLink(link);
		if (token != null) {
			// The activity is -1 when the token had no current state at the time the link was
			// made.
			ProcessEventHelper.publishProcessTokenEvent(type, source, action, token, processLink.activity, info, null,
					related);
		} else if (processLink.processIdentifier != null) {
			ProcessEventHelper.submitProcessEvent(new ProcessEvent(type, source, action,
					processLink.processIdentifier, processLink.processModell, info));
		} else {
			EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
			// A model-only link has no instance to attach to, so its URN is appended to the info,
			// e.g. "started [process:M]".
			eventService.getEventClient().publishEvent(new SystemEvent(type, source, action,
					info + " [" + link.getURN() + "]", null, null));
		}
	}
}
