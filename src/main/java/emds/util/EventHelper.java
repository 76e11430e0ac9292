package emds.util;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.EventActionCode;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the contexts that events carry (where in a scenario something happened, and what went
 * wrong) and publishes error events.
 */
public class EventHelper {
	private static Logger logger = Logger.getLogger("emds.runtime.event");

	private EventHelper() {
	}

	/**
	 * @return the context of a scenario element, described by its type and qualified name
	 */
	public static ElementContext createElementContext(Reference<?> element) {
		// e.g. the type name "Channel" and the qualified name "orders.in" give "Channel
		// orders.in".
		return new ElementContextImpl(element.getTypeName() + " " + element.getQualifiedName());
	}

	/**
	 * @return the context of the flow object with the given id within the process model
	 */
	public static ElementContext createElementContext(Reference<?> processModell, int flowObjectID) {
		return new ElementContextImpl(processModell.getTypeName() + " " + processModell.getQualifiedName()
				+ ", element " + flowObjectID);
	}

	/**
	 * @return the context of a flow object (named by its text and id) within its process model
	 */
	public static ElementContext createElementContext(FlowObject flowObject) {
		// e.g. "'Send order' (element 7) of orders.Main".
		return new ElementContextImpl("'" + flowObject.getDisplayText() + "' (element " + flowObject.getID()
				+ ") of " + flowObject.getProcessModell().getQualifiedName());
	}

	/**
	 * @param description what happens, e.g. the name of the work item
	 * @param scenarioID identifier of the scenario
	 * @param element the element concerned, may be null
	 * @param detail the part of the element concerned (e.g. a flow object), may be null
	 */
	public static ScenarioContext createScenarioContext(String description, String scenarioID, ElementContext element,
			ElementContext detail) {
		return new ScenarioContextImpl(description, scenarioID, element, detail);
	}

	/**
	 * @return the context of a flow object that deals with a participant (a channel, say): the
	 *         participant is the element, the flow object the detail
	 */
	public static ScenarioContext createScenarioContext(FlowObject flowObject, Reference<?> participant) {
		// Without a participant the element stays null and only the flow object is described.
		return new ScenarioContextImpl(flowObject.getDisplayText(), flowObject.getProcessModell().getProcessScenarioID(),
				participant == null ? null : createElementContext(participant), createElementContext(flowObject));
	}

	/**
	 * @return the error context of a failure: the description, the message of the exception and its
	 *         stack trace
	 */
	public static ErrorContext createFromThrowable(String description, Throwable error) {
		StringWriter trace = new StringWriter();
		// The trace includes the causes of the error. A null message appears as "null".
		error.printStackTrace(new PrintWriter(trace));
		return new ErrorContextImpl(description + ": " + error.getMessage(), trace.toString());
	}

	/**
	 * Logs the failure and publishes it as a system event through the service "EventEngine", at
	 * once (whatever happens to the current unit of work).
	 */
	public static void logException(EventType type, EventSource source, EventActionCode action, String message,
			ScenarioContext context, ErrorContext error) {
		// Logged first, so the failure is recorded even when no event service is registered. ERROR
		// logs as SEVERE, every other type as WARNING.
		logger.log(type == EventType.ERROR ? Level.SEVERE : Level.WARNING, message + (error == null ? "" : " - "
				+ error.getErrorMessage()));
		EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		// Without a registered "EventEngine" the event is not published, and no error is raised.
		if (eventService != null) {
			eventService.getEventClient().publishEventEnforced(new SystemEvent(type, source, action, message, context,
					error));
		}
	}

	/**
	 * Context of one scenario element.
	 */
	static class ElementContextImpl implements ElementContext {
		private static final long serialVersionUID = 1L;

		private final String description;

		ElementContextImpl(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}

		@Override
		public String toString() {
			return description;
		}
	}

	/**
	 * Where in a scenario something happened.
	 */
	static class ScenarioContextImpl implements ScenarioContext {
		private static final long serialVersionUID = 1L;

		private final String description;

		private final String scenarioID;

		private final ElementContext element;

		private final ElementContext detail;

		ScenarioContextImpl(String description, String scenarioID, ElementContext element, ElementContext detail) {
			this.description = description;
			this.scenarioID = scenarioID;
			this.element = element;
			this.detail = detail;
		}

		@Override
		public String toString() {
			// String.valueOf keeps a null description from failing the StringBuilder; it prints as
			// "null". e.g. "Send order [scenario 42, Channel orders.in, 'Send order' (element 7)
			// of orders.Main]".
			StringBuilder text = new StringBuilder(String.valueOf(description)).append(" [scenario ").append(scenarioID);
			if (element != null) {
				text.append(", ").append(element.getDescription());
			}
			if (detail != null) {
				text.append(", ").append(detail.getDescription());
			}
			return text.append(']').toString();
		}
	}

	/**
	 * What went wrong.
	 */
	static class ErrorContextImpl implements ErrorContext {
		private static final long serialVersionUID = 1L;

		private final String errorMessage;

		private final String stackTrace;

		ErrorContextImpl(String errorMessage, String stackTrace) {
			this.errorMessage = errorMessage;
			this.stackTrace = stackTrace;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		@Override
		public String toString() {
			// The message goes on the first line and the stack trace after it.
			return errorMessage + "\n" + stackTrace;
		}
	}
}
