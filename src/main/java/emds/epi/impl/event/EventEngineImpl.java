package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventProcessor;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventType;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.util.ClassLoaderHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The event engine (service "EventEngine"). It hands every published event to the event processors
 * of its configuration: each child element "eventprocessor" names the class of one processor, which
 * is created and, if configurable, configured with that element.
 * <p>
 * publishEvent hands the event on when the current unit of work votes to commit, inside that unit
 * of work: the processors write through its connection, and a processor that fails rolls it back.
 * A rollback drops the event. Without a current unit of work the event is handed on at once in a
 * unit of work of its own. publishEventEnforced hands the event on at once in a unit of work of its
 * own, whatever becomes of the current one; a processor that fails there is only logged.
 * Events of type WARNING and ERROR are also written to the log.
 */
public class EventEngineImpl implements EventService, EventClient, Service {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	private static final String PENDING = EventEngineImpl.class.getName() + ".PENDING";

	/**
	 * Copy on write, so publishing can iterate the processors without a lock while configuration
	 * or release changes the list.
	 */
	private final List<EventProcessor> processors = new CopyOnWriteArrayList<EventProcessor>();

	public void loadConfiguration(ConfigurationElement element) throws Exception {
		for (ConfigurationElement child : element.getChildElements("eventprocessor")) {
			EventProcessor processor = ClassLoaderHelper.loadTypedClassFromConfiguration(child, EventProcessor.class);
			processors.add(processor);
			logger.info("Event processor " + processor.getName() + " registered");
		}
	}

	public void releaseService() {
		processors.clear();
	}

	public EventClient getEventClient() {
		return this;
	}

	public void publishEvent(Event event) {
		// When this handle opens the unit of work, its commit brings the vote and hands the event
		// on. Inside an outer unit of work the event waits for that one's vote.
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		try {
			RuntimeContext context = RuntimeContext.obtainContext();
			PendingEvents pending = context.getContextObject(PENDING, PendingEvents.class);
			// One PendingEvents per unit of work, registered with it on the first event.
			if (pending == null) {
				pending = new PendingEvents();
				context.addContextObject(PENDING, pending);
			}
			pending.add(event);
			handle.commit();
		} catch (EpiBaseException e) {
			handle.rollback();
			logger.log(Level.WARNING, "Failed to process the event " + event, e);
		} finally {
			handle.close();
		}
	}

	public void publishEventEnforced(Event event) {
		// failure holds only what failed outside the processors. A failing processor is logged and
		// the others still get the event.
		Exception failure = RuntimeContext.executeWithoutException(() -> {
			log(event);
			for (EventProcessor processor : processors) {
				try {
					processor.processEvent(event);
				} catch (Exception e) {
					logger.log(Level.WARNING, "Event processor " + processor.getName() + " failed on the event " + event, e);
				}
			}
		});
		if (failure != null) {
			logger.log(Level.WARNING, "Failed to process the event " + event, failure);
		}
	}

	private void dispatch(Event event) throws EpiBaseException {
		log(event);
		for (EventProcessor processor : processors) {
			processor.processEvent(event);
		}
	}

	private static void log(Event event) {
		// getEventType is compared with the EventType ordinals. Errors log at WARNING and warnings
		// at INFO, so both show at the default level. Other events are turned into text only when
		// FINE is logged.
		if (event.getEventType() == EventType.ERROR.ordinal()) {
			logger.warning(event.toString());
		} else if (event.getEventType() == EventType.WARNING.ordinal()) {
			logger.info(event.toString());
		} else if (logger.isLoggable(Level.FINE)) {
			logger.fine(event.toString());
		}
	}

	/**
	 * The events published within one unit of work, handed on when it votes. An event published
	 * after the vote is handed on at once: inside the unit of work while its commit is still open,
	 * in a unit of work of its own once it has committed.
	 */
	private final class PendingEvents extends TransactionAdapter {

		private final List<Event> events = new ArrayList<Event>();

		private boolean voted = false;

		void add(Event event) throws EpiBaseException {
			// After the commit the unit of work can no longer take the event. Between vote and
			// commit the event is dispatched inside it, so a failing processor still rolls it
			// back.
			if (getProtocollState() == STATE_COMMITTED) {
				publishEventEnforced(event);
			} else if (voted) {
				dispatch(event);
			} else {
				events.add(event);
			}
		}

		@Override
		public void voteCommit() throws EpiBaseException {
			// Processors may publish further events while they work; they are handed on as well.
			while (!events.isEmpty()) {
				// The batch is a copy because dispatch may add to events while it runs. The loop
				// ends only when a round adds nothing.
				List<Event> batch = new ArrayList<Event>(events);
				events.clear();
				for (Event event : batch) {
					dispatch(event);
				}
			}
			// Set only after every pending event was dispatched. From now on add dispatches at
			// once.
			voted = true;
		}

		@Override
		public void rollback() {
			// The events of a rolled-back unit of work are dropped and never handed on.
			events.clear();
		}
	}
}
