package emds.epi.impl.modell;

import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.Correlation;
import emds.epi.decl.modell.process.CorrelationContainer;
import emds.epi.decl.modell.process.Edge;
import emds.epi.decl.modell.process.ErrorResult;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.modell.process.NodeRole;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.ScriptLoop;
import emds.epi.decl.modell.process.Trigger;
import emds.mapping.ValidationType;
import emds.util.Duration;
import emds.util.TimeUnit;
import emds.util.type.Parameter;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * The flow objects of a process model. Each is an element of the &lt;ProcessModell&gt; named as
 * its class, with the attributes id (a number unique in the model), name, x, y, width and height,
 * and the children &lt;parameter&gt; and &lt;namespace&gt;.
 * <p>
 * The class of each flow object is named as the model type it implements, because the process
 * engine pairs a flow object with its runtime class by the simple name of the flow object's class
 * (config/executable.processobject.xml). GatewayJoin, GatewayMerge and Task are plain flow
 * objects that the engine runs as join, merge and pass-through nodes. The intermediate events
 * attached to an activity are of the class EventBoundary, which has no runtime class of its own:
 * the activity runs them.
 */
public final class FlowObjects {

	/**
	 * Holds only the nested classes and the factory, so it is never instantiated.
	 */
	private FlowObjects() {
	}

	/**
	 * Creates the flow object of an element of a process model.
	 *
	 * @return the flow object, or null when the element names no flow object
	 */
	static FlowObjectBase create(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element)
			throws ConfigurationException {
		// Switches on the local name, so the document must be parsed namespace aware: a null local
		// name makes the switch throw NullPointerException.
		switch (element.getLocalName()) {
		case "EventStart":
			return new EventStart(process, scenario, element);
		case "EventEnd":
			return new EventEnd(process, scenario, element);
		case "EventIntermediate":
			return new EventIntermediate(process, scenario, element);
		case "GatewayExclusiveDecision":
			return new GatewayExclusiveDecision(process, scenario, element);
		case "GatewayOr":
			return new GatewayOr(process, scenario, element);
		case "GatewayJoin":
			return new GatewayJoin(process, scenario, element);
		case "GatewayMerge":
			return new GatewayMerge(process, scenario, element);
		case "Task":
			return new Task(process, scenario, element);
		case "ScriptTask":
			return new ScriptTask(process, scenario, element);
		case "SendTask":
			return new SendTask(process, scenario, element);
		case "ServiceTask":
			return new ServiceTask(process, scenario, element);
		case "ESB_Call":
			return new ESB_Call(process, scenario, element);
		case "ESB_SolicitResponse":
			return new ESB_SolicitResponse(process, scenario, element);
		case "ActivityMapping":
			return new ActivityMapping(process, scenario, element);
		case "ActivityPartnerSend":
			return new ActivityPartnerSend(process, scenario, element);
		case "ActivityUser":
			return new ActivityUser(process, scenario, element);
		case "ReceiveTask":
			return new ReceiveTask(process, scenario, element);
		case "ResponseTask":
			return new ResponseTask(process, scenario, element);
		case "ServiceResponse":
			return new ServiceResponse(process, scenario, element);
		case "SubProcessIndependent":
			return new SubProcessIndependent(process, scenario, element);
		case "TransactionHandler":
			return new TransactionHandler(process, scenario, element);
		case "TransactionUndo":
			return new TransactionUndo(process, scenario, element);
		// Any other element name gives null rather than an exception.
		default:
			return null;
		}
	}

	/**
	 * Base of all flow objects.
	 */
	public abstract static class FlowObjectBase extends ModellObject implements FlowObject {

		private static final long serialVersionUID = 1L;

		private final ProcessModellImpl process;

		private final int id;

		/**
		 * Filled through addEdge after construction, holding the edges of every role;
		 * getEdgesByRole picks them out.
		 */
		private final List<Edge> edges = new ArrayList<Edge>();

		private final List<NamespaceDeclaration> namespaces;

		private final List<Parameter> parameters;

		FlowObjectBase(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element)
				throws ConfigurationException {
			super(element);
			this.process = process;
			// The attribute id must be a decimal integer, white space around it allowed; otherwise
			// parseInt throws NumberFormatException.
			this.id = Integer.parseInt(required(element, "id").trim());
			// A copy of the model's declarations, so adding the object's own does not change the
			// model's list; the model's come first, the object's after.
			this.namespaces = new ArrayList<NamespaceDeclaration>(process.getNamespaces());
			this.namespaces.addAll(ModellParts.namespaces(element));
			this.parameters = scenario.parameters(element, "parameter");
		}

		void addEdge(Edge edge) {
			// No check for duplicates: an edge added twice is returned twice.
			edges.add(edge);
		}

		public int getID() {
			return id;
		}

		/**
		 * @return <code>{&lt;scenario id&gt;:ProcessModell:&lt;model id&gt;}&lt;id&gt;</code>
		 */
		public QName getUniqueName() {
			QName modell = process.getQualifiedName();
			// The namespace URI and local part of the model, joined by a colon, become the
			// namespace; e.g. a model {ns}local and id 12 give {ns:local}12.
			return new QName(modell.getNamespaceURI() + ":" + modell.getLocalPart(), String.valueOf(id));
		}

		/**
		 * @return the attribute name, else the identifier
		 */
		public String getDisplayText() {
			return text("name", String.valueOf(id));
		}

		public ProcessModell getProcessModell() {
			return process;
		}

		public List<Edge> getEdgesByRole(NodeRole role) {
			// A new list on each call, so callers may change it without touching the edges of the
			// object.
			List<Edge> result = new ArrayList<Edge>();
			for (Edge edge : edges) {
				// Compares by identity: only edges whose node in the given role is this very
				// object count.
				if (edge.getNode(role) == this) {
					result.add(edge);
				}
			}
			return result;
		}

		/**
		 * @return the namespace declarations of the process model and then those of the object
		 */
		public List<NamespaceDeclaration> getNamespaceContext() {
			// The stored list itself, not a copy; changes by a caller are seen by every later
			// call.
			return namespaces;
		}

		/**
		 * @return the &lt;parameter&gt; children of the element (the parameters are resolved when
		 *         the scenario is read, so the reader is not needed)
		 */
		public List<Parameter> getProperties(ProcessScenarioReader processScenario) {
			return parameters;
		}

		public Point getLocation() {
			// A missing coordinate means 0, a missing size 100 by 60.
			return new Point(number("x", 0), number("y", 0));
		}

		public int getWidth() {
			return number("width", 100);
		}

		public int getHeight() {
			return number("height", 60);
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " " + getUniqueName();
		}
	}

	/**
	 * Base of the events: the trigger is the child element named as a trigger type (see
	 * {@link Triggers}); the assignments are the &lt;input&gt; and &lt;output&gt; children, the
	 * correlations the &lt;correlation&gt; children.
	 */
	public abstract static class EventBase extends FlowObjectBase implements Event, CorrelationContainer {

		private static final long serialVersionUID = 1L;

		private final Trigger trigger;

		private final List<Expression> inputAssignments;

		private final List<Expression> outputAssignments;

		private final List<Correlation> correlations;

		EventBase(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(process, scenario, element);
			trigger = Triggers.create(scenario, element);
			inputAssignments = expressions(element, "input");
			outputAssignments = expressions(element, "output");
			correlations = ModellParts.correlations(scenario, element);
		}

		public Trigger getTrigger() {
			return trigger;
		}

		/**
		 * @return the parameters of the trigger; an event without a trigger has its own
		 */
		@Override
		public List<Parameter> getProperties(ProcessScenarioReader processScenario) {
			// The parameters of a trigger replace those of the element; the two are never merged.
			return trigger != null ? trigger.getProperties(processScenario, null) : super.getProperties(processScenario);
		}

		public List<Expression> getInputAssignments() {
			return inputAssignments;
		}

		public List<Expression> getOutputAssignments() {
			return outputAssignments;
		}

		public List<Correlation> getCorrelations() {
			return correlations;
		}
	}

	public static class EventStart extends EventBase implements emds.epi.decl.modell.process.EventStart {

		private static final long serialVersionUID = 1L;

		EventStart(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(process, scenario, element);
		}

		/**
		 * @return the output assignments, an empty list when there is none (the start of a process
		 *         evaluates them whenever the event has a trigger)
		 */
		@Override
		public List<Expression> getOutputAssignments() {
			List<Expression> assignments = super.getOutputAssignments();
			return assignments != null ? assignments : Collections.<Expression> emptyList();
		}
	}

	public static class EventEnd extends EventBase implements emds.epi.decl.modell.process.EventEnd {

		private static final long serialVersionUID = 1L;

		EventEnd(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(process, scenario, element);
		}

		/**
		 * @return the trigger when it is an &lt;ErrorResult&gt;, else null
		 */
		public ErrorResult getResult() {
			// instanceof is false for null, so an end event without a trigger also gives null.
			return getTrigger() instanceof ErrorResult ? (ErrorResult) getTrigger() : null;
		}
	}

	/**
	 * An intermediate event in the flow.
	 */
	public static class EventIntermediate extends EventBase implements emds.epi.decl.modell.process.EventIntermediate {

		private static final long serialVersionUID = 1L;

		EventIntermediate(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element)
				throws ConfigurationException {
			super(process, scenario, element);
		}

		public Activity getTarget() {
			// A plain intermediate event stands in the flow and has no activity; EventBoundary
			// overrides this.
			return null;
		}
	}

	/**
	 * An intermediate event attached to an activity (an &lt;EventIntermediate&gt; child of the
	 * activity's element).
	 */
	public static class EventBoundary extends EventIntermediate {

		private static final long serialVersionUID = 1L;

		private final Activity target;

		/**
		 * Built only by ActivityBase for the EventIntermediate children of an activity, which
		 * becomes the target.
		 */
		EventBoundary(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element, Activity target)
				throws ConfigurationException {
			super(process, scenario, element);
			this.target = target;
		}

		@Override
		public Activity getTarget() {
			return target;
		}
	}

	public static class GatewayExclusiveDecision extends FlowObjectBase implements
			emds.epi.decl.modell.process.GatewayExclusiveDecision {

		private static final long serialVersionUID = 1L;

		GatewayExclusiveDecision(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element)
				throws ConfigurationException {
			super(process, scenario, element);
		}
	}

	public static class GatewayOr extends FlowObjectBase implements emds.epi.decl.modell.process.GatewayOr {

		private static final long serialVersionUID = 1L;

		GatewayOr(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(process, scenario, element);
		}
	}

	/**
	 * Joins the branches a GatewayOr forked: the process goes on when the last branch arrives.
	 */
	public static class GatewayJoin extends FlowObjectBase {

		private static final long serialVersionUID = 1L;

		GatewayJoin(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(process, scenario, element);
		}
	}

	/**
	 * Merges alternative branches: each arriving token goes on.
	 */
	public static class GatewayMerge extends FlowObjectBase {

		private static final long serialVersionUID = 1L;

		GatewayMerge(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element)
				throws ConfigurationException {
			super(process, scenario, element);
		}
	}

	/**
	 * A node without work of its own: the token passes through.
	 */
	public static class Task extends FlowObjectBase {

		private static final long serialVersionUID = 1L;

		Task(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(process, scenario, element);
		}
	}

	/**
	 * Base of the activities: the attached events (&lt;EventIntermediate&gt; children), the
	 * assignments (&lt;input&gt; and &lt;output&gt; children, each one "target = expression"), the
	 * loop (&lt;loop&gt; child), the retry settings (attributes retries and retryDelay, e.g.
	 * "30 SECOND"), and the attributes messageSize (see QOSHelper) and transactionMode
	 * (PROCESS_TA or ACTIVITY_LOCAL_TA) of the activities that have them.
	 */
	public abstract static class ActivityBase extends FlowObjectBase implements Activity {

		private static final long serialVersionUID = 1L;

		private final List<emds.epi.decl.modell.process.EventIntermediate> events = new ArrayList<emds.epi.decl.modell.process.EventIntermediate>();

		private final List<Expression> inputAssignments;

		private final List<Expression> outputAssignments;

		private final ScriptLoop loop;

		ActivityBase(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element)
				throws ConfigurationException {
			super(process, scenario, element);
			// The boundary events get this activity as target while its constructor is still
			// running, so they must not read the activity's fields while they are built. They are
			// not made by create, which has no activity to give them.
			for (Element child : children(element, "EventIntermediate")) {
				events.add(new EventBoundary(process, scenario, child, this));
			}
			inputAssignments = expressions(element, "input");
			outputAssignments = expressions(element, "output");
			Element loopElement = child(element, "loop");
			// Null when the element has no loop child.
			loop = loopElement != null ? new ModellParts.ScriptLoopImpl(scenario, loopElement) : null;
		}

		public List<emds.epi.decl.modell.process.EventIntermediate> getEvents() {
			return events;
		}

		public List<Expression> getInputAssignments() {
			return inputAssignments;
		}

		public List<Expression> getOutputAssignments() {
			return outputAssignments;
		}

		public ScriptLoop getLoop() {
			return loop;
		}

		/**
		 * @return whether the attribute retries is given
		 */
		public boolean isUserDefined() {
			// A retries of 0 still counts as user defined; only a missing attribute does not.
			return text("retries") != null;
		}

		public int getRetryCount() {
			// A missing retries means no retry.
			return number("retries", 0);
		}

		public Duration getRetryDelay() {
			Duration delay = duration("retryDelay");
			// A missing retryDelay means 0 seconds, so the result is never null.
			return delay != null ? delay : new Duration(0, TimeUnit.SECOND);
		}

		public int getMessageSizeStrategy() {
			// 0 when messageSize is missing.
			return number("messageSize", 0);
		}

		public TransactionQOS.TransactionMode getTransactionMode() {
			// PROCESS_TA when transactionMode is missing.
			return constant("transactionMode", TransactionQOS.TransactionMode.PROCESS_TA);
		}
	}

	/**
	 * Attribute jarFile; children &lt;script&gt;, &lt;imports&gt; and &lt;extConfiguration&gt;.
	 */
	public static class ScriptTask extends ActivityBase implements emds.epi.decl.modell.process.ScriptTask {

		private static final long serialVersionUID = 1L;

		private final String script;

		private final String imports;

		private final String extConfiguration;

		private final Reference<JarFile> jarFile;

		ScriptTask(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(process, scenario, element);
			script = childText(element, "script");
			imports = childText(element, "imports");
			extConfiguration = childText(element, "extConfiguration");
			// jarFile is read with text rather than required, so its presence is not checked here.
			jarFile = scenario.reference(text("jarFile"), JarFile.class);
		}

		public String getScript() {
			return script;
		}

		public String getImports() {
			return imports;
		}

		public Reference<JarFile> getJarFile() {
			return jarFile;
		}

		public String getExtConfiguration() {
			return extConfiguration;
		}
	}

	/**
	 * Attribute participant: the channel.
	 */
	public static class SendTask extends ActivityBase implements emds.epi.decl.modell.process.SendTask {

		private static final long serialVersionUID = 1L;

		private final Reference<Channel> participant;

		SendTask(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(process, scenario, element);
			participant = scenario.reference(required(element, "participant"), Channel.class);
		}

		public Reference<Channel> getParticipant() {
			return participant;
		}
	}

	/**
	 * Attributes participant (any element) and operation (a service interface).
	 */
	public static class ServiceTask extends ActivityBase implements emds.epi.decl.modell.process.ServiceTask {

		private static final long serialVersionUID = 1L;

		private final Reference<ScenarioElement> participant;

		private final Reference<ServiceInterface> operation;

		ServiceTask(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(process, scenario, element);
			participant = scenario.reference(required(element, "participant"), ScenarioElement.class);
			// operation is read with text rather than required, so unlike participant its presence
			// is not checked here.
			operation = scenario.reference(text("operation"), ServiceInterface.class);
		}

		public Reference<ScenarioElement> getParticipant() {
			return participant;
		}

		public Reference<ServiceInterface> getOperation() {
			return operation;
		}
	}

	/**
	 * Attributes serviceDeclaration, serviceOperation and port.
	 */
	public static class ESB_Call extends ActivityBase implements emds.epi.decl.modell.process.ESB_Call {

		private static final long serialVersionUID = 1L;

		private final Reference<ServiceDeclaration> serviceDeclaration;

		private final Reference<ServiceInterface> serviceOperation;

		ESB_Call(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(process, scenario, element);
			serviceDeclaration = scenario.reference(required(element, "serviceDeclaration"), ServiceDeclaration.class);
			serviceOperation = scenario.reference(required(element, "serviceOperation"), ServiceInterface.class);
		}

		public Reference<ServiceDeclaration> getServiceDeclaration() {
			return serviceDeclaration;
		}

		public Reference<ServiceInterface> getServiceOperation() {
			return serviceOperation;
		}

		public String getPort() {
			// Read on each call rather than at construction.
			return text("port");
		}
	}

	/**
	 * Attributes serviceProvider and serviceOperation.
	 */
	public static class ESB_SolicitResponse extends ActivityBase implements
			emds.epi.decl.modell.process.ESB_SolicitResponse {

		private static final long serialVersionUID = 1L;

		private final Reference<ServiceProvider> serviceProvider;

		private final Reference<ServiceInterface> serviceOperation;

		ESB_SolicitResponse(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element)
				throws ConfigurationException {
			super(process, scenario, element);
			serviceProvider = scenario.reference(required(element, "serviceProvider"), ServiceProvider.class);
			serviceOperation = scenario.reference(required(element, "serviceOperation"), ServiceInterface.class);
		}

		public Reference<ServiceProvider> getServiceProvider() {
			return serviceProvider;
		}

		public Reference<ServiceInterface> getServiceOperation() {
			return serviceOperation;
		}
	}

	/**
	 * Attributes messageMapping and targetValidation (NONE or SCHEMA).
	 */
	public static class ActivityMapping extends ActivityBase implements emds.epi.decl.modell.process.ActivityMapping {

		private static final long serialVersionUID = 1L;

		private final Reference<MessageMapping> messageMapping;

		ActivityMapping(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element)
				throws ConfigurationException {
			super(process, scenario, element);
			messageMapping = scenario.reference(required(element, "messageMapping"), MessageMapping.class);
		}

		public Reference<MessageMapping> getMessageMapping() {
			return messageMapping;
		}

		public ValidationType getTargetValidation() {
			// NONE when targetValidation is missing.
			return constant("targetValidation", ValidationType.NONE);
		}
	}

	/**
	 * Attributes multiPublish and sendErrorOnFailure.
	 */
	public static class ActivityPartnerSend extends ActivityBase implements
			emds.epi.decl.modell.process.ActivityPartnerSend {

		private static final long serialVersionUID = 1L;

		ActivityPartnerSend(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element)
				throws ConfigurationException {
			super(process, scenario, element);
		}

		public boolean isMultiPublish() {
			return bool("multiPublish", false);
		}

		public boolean isSendErrorOnFailure() {
			// Unlike multiPublish, this one defaults to true.
			return bool("sendErrorOnFailure", true);
		}
	}

	/**
	 * Attributes humanInteraction and synchronous (default true).
	 */
	public static class ActivityUser extends ActivityBase implements emds.epi.decl.modell.process.ActivityUser {

		private static final long serialVersionUID = 1L;

		private final Reference<HumanInteraction> humanInteraction;

		ActivityUser(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(process, scenario, element);
			humanInteraction = scenario.reference(required(element, "humanInteraction"), HumanInteraction.class);
		}

		public Reference<HumanInteraction> getHumanInteraction() {
			return humanInteraction;
		}

		public boolean isSynchronous() {
			return bool("synchronous", true);
		}
	}

	/**
	 * Attribute participant (the channel); &lt;correlation&gt; children.
	 */
	public static class ReceiveTask extends ActivityBase implements emds.epi.decl.modell.process.ReceiveTask {

		private static final long serialVersionUID = 1L;

		private final Reference<Channel> participant;

		private final List<Correlation> correlations;

		ReceiveTask(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(process, scenario, element);
			participant = scenario.reference(required(element, "participant"), Channel.class);
			// Read the same way as the correlations of an event.
			correlations = ModellParts.correlations(scenario, element);
		}

		public Reference<Channel> getParticipant() {
			return participant;
		}

		public List<Correlation> getCorrelations() {
			return correlations;
		}
	}

	/**
	 * Attribute participant: the channel the process was started from.
	 */
	public static class ResponseTask extends ActivityBase implements emds.epi.decl.modell.process.ResponseTask {

		private static final long serialVersionUID = 1L;

		private final Reference<Channel> participant;

		ResponseTask(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(process, scenario, element);
			participant = scenario.reference(required(element, "participant"), Channel.class);
		}

		public Reference<Channel> getParticipant() {
			return participant;
		}
	}

	/**
	 * Attributes participant (a channel or service provider) and operation.
	 */
	public static class ServiceResponse extends ActivityBase implements emds.epi.decl.modell.process.ServiceResponse {

		private static final long serialVersionUID = 1L;

		private final Reference<ScenarioElement> participant;

		private final Reference<ServiceInterface> operation;

		ServiceResponse(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element)
				throws ConfigurationException {
			super(process, scenario, element);
			participant = scenario.reference(required(element, "participant"), ScenarioElement.class);
			// As in ServiceTask, only participant is checked for presence; operation may be
			// absent.
			operation = scenario.reference(text("operation"), ServiceInterface.class);
		}

		public Reference<ScenarioElement> getParticipant() {
			return participant;
		}

		public Reference<ServiceInterface> getOperation() {
			return operation;
		}
	}

	/**
	 * Attributes process (the process model started) and startSynchron (default true).
	 */
	public static class SubProcessIndependent extends ActivityBase implements
			emds.epi.decl.modell.process.SubProcessIndependent {

		private static final long serialVersionUID = 1L;

		private final Reference<ProcessModell> processRef;

		SubProcessIndependent(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element)
				throws ConfigurationException {
			super(process, scenario, element);
			// Named processRef because process is the model this activity belongs to, while the
			// attribute process names the model started.
			processRef = scenario.reference(required(element, "process"), ProcessModell.class);
		}

		public Reference<ProcessModell> getProcessRef() {
			return processRef;
		}

		public boolean isStartSynchron() {
			return bool("startSynchron", true);
		}
	}

	/**
	 * Attribute throwErrorOnExistingTA.
	 */
	public static class TransactionHandler extends ActivityBase implements
			emds.epi.decl.modell.process.TransactionHandler {

		private static final long serialVersionUID = 1L;

		TransactionHandler(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element)
				throws ConfigurationException {
			super(process, scenario, element);
		}

		public boolean isThrowErrorOnExistingTA() {
			// False when the attribute is missing.
			return bool("throwErrorOnExistingTA", false);
		}
	}

	public static class TransactionUndo extends ActivityBase implements emds.epi.decl.modell.process.TransactionUndo {

		private static final long serialVersionUID = 1L;

		TransactionUndo(ProcessModellImpl process, ProcessScenarioImpl scenario, Element element)
				throws ConfigurationException {
			super(process, scenario, element);
		}
	}
}
