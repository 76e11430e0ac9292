/*
 * Builds the small value objects of a process model from DOM elements: namespace declarations,
 * correlations, expressions, sequence and message edges, script loops, transaction specifications
 * and an interval timing. The static readers namespaces and correlations walk the children of a
 * parent element through ModellObject.children and pick one class per child. The classes that
 * extend ModellObject keep the element's attributes and read typed values from them in their
 * getters, at call time. Classes that refer to other scenario elements resolve ids through
 * ProcessScenarioImpl.reference, which looks them up in a map that is cleared once the scenario
 * file is read, so they can only be built while the constructor of ProcessScenarioImpl runs.
 */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.process.Correlation;
import emds.epi.decl.modell.process.Edge;
import emds.epi.decl.modell.process.EdgeMessage;
import emds.epi.decl.modell.process.EdgeSequence;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.MessageInterfaceCorrelation;
import emds.epi.decl.modell.process.MessageTypeCorrelation;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.modell.process.NodeRole;
import emds.epi.decl.modell.process.ScriptLoop;
import emds.epi.decl.modell.process.TransactionSpec;
import emds.epi.decl.server.timer.Timing;
import emds.util.Duration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The parts of process models that are no scenario elements or flow objects: expressions, sequence
 * and message flows, correlations, namespace declarations, loops, transaction specifications and
 * timings.
 */
public final class ModellParts {

	private ModellParts() {
	}

	/**
	 * Reads the &lt;namespace prefix="" uri=""/&gt; children of the element.
	 */
	static List<NamespaceDeclaration> namespaces(Element parent) throws ConfigurationException {
		// Each namespace child must carry both prefix and uri, or required throws and the whole
		// read fails; with no namespace children the result is an empty list, not null.
		List<NamespaceDeclaration> result = new ArrayList<NamespaceDeclaration>();
		for (Element element : ModellObject.children(parent, "namespace")) {
			result.add(new NamespaceDeclarationImpl(ModellObject.required(element, "prefix"),
					ModellObject.required(element, "uri")));
		}
		return result;
	}

	/**
	 * Reads the &lt;correlation&gt; children of the element: a plain correlation (attribute
	 * condition), one on a message type (messageType, messageProperty) or one on a message interface
	 * (messageInterface, messageType, messageProperty).
	 *
	 * @return the correlations, or null when there is none
	 */
	static List<Correlation> correlations(ProcessScenarioImpl scenario, Element parent) throws ConfigurationException {
		// Unlike namespaces, this returns null when there are no correlation children, so a
		// non-null result always holds at least one correlation.
		List<Element> elements = ModellObject.children(parent, "correlation");
		if (elements.isEmpty()) {
			return null;
		}
		List<Correlation> result = new ArrayList<Correlation>();
		for (Element element : elements) {
			// The order of the tests decides the kind: an element with both messageInterface and
			// messageType becomes an interface correlation because that test comes first,
			// messageType alone gives a message-type correlation, and neither gives a plain one.
			if (element.hasAttribute("messageInterface")) {
				result.add(new MessageInterfaceCorrelationImpl(scenario, element));
			}
			else if (element.hasAttribute("messageType")) {
				result.add(new MessageTypeCorrelationImpl(scenario, element));
			}
			else {
				// A plain correlation must have a condition attribute; its constructor throws
				// otherwise.
				result.add(new CorrelationImpl(element));
			}
		}
		return result;
	}

	/**
	 * An expression given by its text.
	 */
	public static class ExpressionImpl implements Expression, Serializable {

		private static final long serialVersionUID = 1L;

		private final String text;

		public ExpressionImpl(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * A flow between two flow objects.
	 */
	abstract static class EdgeBase implements Edge, Serializable {

		private static final long serialVersionUID = 1L;

		private final FlowObject source;

		private final FlowObject destination;

		EdgeBase(FlowObject source, FlowObject destination) {
			this.source = source;
			this.destination = destination;
		}

		/**
		 * Any role other than SOURCE, null included, yields the destination.
		 */
		public FlowObject getNode(NodeRole role) {
			return role == NodeRole.SOURCE ? source : destination;
		}
	}

	/**
	 * A message flow (&lt;messageFlow from="" to=""/&gt;); it is no part of the sequence.
	 */
	public static class EdgeMessageImpl extends EdgeBase implements EdgeMessage {

		private static final long serialVersionUID = 1L;

		EdgeMessageImpl(FlowObject source, FlowObject destination) {
			super(source, destination);
		}
	}

	/**
	 * A sequence flow (&lt;flow from="" to="" condition="" default=""/&gt;).
	 */
	public static class EdgeSequenceImpl extends EdgeBase implements EdgeSequence {

		private static final long serialVersionUID = 1L;

		private final Expression condition;

		private final boolean defaultEdge;

		EdgeSequenceImpl(FlowObject source, FlowObject destination, Element element) {
			super(source, destination);
			// A missing condition attribute leaves the edge unconditional, with a null condition.
			this.condition = element.hasAttribute("condition") ? new ExpressionImpl(element.getAttribute("condition")) : null;
			// A missing default attribute reads as false; only "true", in any letter case, makes
			// this the default edge.
			this.defaultEdge = Boolean.parseBoolean(element.getAttribute("default"));
		}

		public Expression getCondition() {
			return condition;
		}

		public boolean isDefaultEdge() {
			return defaultEdge;
		}
	}

	public static class CorrelationImpl extends ModellObject implements Correlation {

		private static final long serialVersionUID = 1L;

		private final Expression condition;

		CorrelationImpl(Element element) throws ConfigurationException {
			super(element);
			// For a plain CorrelationImpl the test is true whatever the attributes are, so
			// required throws when condition is missing; subclasses get a condition only when the
			// attribute exists, and null otherwise.
			condition = element.hasAttribute("condition") || getClass() == CorrelationImpl.class
					? new ExpressionImpl(required(element, "condition")) : null;
		}

		public Expression getCondition() {
			return condition;
		}

		/**
		 * Read from the attributes at each call; null when the element had no messageProperty.
		 */
		public String getMessageProperty() {
			return text("messageProperty");
		}
	}

	public static class MessageTypeCorrelationImpl extends CorrelationImpl implements MessageTypeCorrelation {

		private static final long serialVersionUID = 1L;

		private final Reference<MessageType> messageType;

		MessageTypeCorrelationImpl(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(element);
			// correlations only creates this class when messageType exists, so the id is not null
			// here; an id that names no MessageType of the scenario makes reference throw.
			messageType = scenario.reference(text("messageType"), MessageType.class);
		}

		public Reference<MessageType> getMessageType() {
			return messageType;
		}
	}

	/**
	 * Not a MessageTypeCorrelation: the process engine tells the two kinds apart with instanceof.
	 */
	public static class MessageInterfaceCorrelationImpl extends CorrelationImpl implements MessageInterfaceCorrelation {

		private static final long serialVersionUID = 1L;

		private final Reference<ServiceInterface> messageInterface;

		private final Reference<MessageType> messageType;

		MessageInterfaceCorrelationImpl(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(element);
			// messageInterface is present, since correlations chose this class on it; messageType
			// is required here through required, which throws when it is missing.
			messageInterface = scenario.reference(text("messageInterface"), ServiceInterface.class);
			messageType = scenario.reference(required(element, "messageType"), MessageType.class);
		}

		public Reference<ServiceInterface> getMessageInterface() {
			return messageInterface;
		}

		public Reference<MessageType> getMessageType() {
			return messageType;
		}
	}

	public static class NamespaceDeclarationImpl implements NamespaceDeclaration, Serializable {

		private static final long serialVersionUID = 1L;

		private final String prefix;

		private final String namespaceURI;

		NamespaceDeclarationImpl(String prefix, String namespaceURI) {
			this.prefix = prefix;
			this.namespaceURI = namespaceURI;
		}

		public String getPrefix() {
			return prefix;
		}

		public String getNamespaceURI() {
			return namespaceURI;
		}
	}

	/**
	 * The loop of an activity: &lt;loop check="" jarFile=""&gt; with the children &lt;init&gt;,
	 * &lt;increment&gt; and &lt;imports&gt;.
	 */
	public static class ScriptLoopImpl extends ModellObject implements ScriptLoop {

		private static final long serialVersionUID = 1L;

		private final String initExpression;

		private final String incrementExpression;

		private final String importStatement;

		private final Expression checkExpression;

		private final Reference<JarFile> jarFile;

		ScriptLoopImpl(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(element);
			// init, increment and imports are optional child elements whose trimmed text is kept,
			// null when missing; check is a required attribute and jarFile an optional id resolved
			// to a JarFile reference.
			initExpression = childText(element, "init");
			incrementExpression = childText(element, "increment");
			importStatement = childText(element, "imports");
			checkExpression = new ExpressionImpl(required(element, "check"));
			jarFile = scenario.reference(text("jarFile"), JarFile.class);
		}

		public String getInitExpression() {
			return initExpression;
		}

		public String getIncrementExpression() {
			return incrementExpression;
		}

		public Expression getCheckExpression() {
			return checkExpression;
		}

		public String getImportStatement() {
			return importStatement;
		}

		public Reference<JarFile> getJarFile() {
			return jarFile;
		}
	}

	/**
	 * &lt;transaction standard="" demarcation=""/&gt; of a process model.
	 */
	public static class TransactionSpecImpl extends ModellObject implements TransactionSpec {

		private static final long serialVersionUID = 1L;

		TransactionSpecImpl(Element element) {
			super(element);
		}

		public boolean isStandard() {
			// Defaults to true without the attribute; a present value is trimmed and only "true",
			// in any letter case, gives true.
			return bool("standard", true);
		}

		public int getDemarcation() {
			// Parsed at each call, so a non-integer value makes Integer.parseInt throw
			// NumberFormatException when the getter is called, not when the scenario is read.
			return number("demarcation", 0);
		}
	}

	/**
	 * Timing that fires again and again, each time the interval after the previous time.
	 */
	public static class IntervalTiming implements Timing {

		private static final long serialVersionUID = 1L;

		private final long interval;

		public IntervalTiming(Duration interval) {
			// Only the length in milliseconds is kept, not the Duration object.
			this.interval = interval.getMillis();
		}

		public Date getNextExecution(Date after) {
			// Each call adds the interval to the given time: with an interval of 30000 ms and
			// after at 10:00:00, the next execution is 10:00:30, so the caller passes the previous
			// execution to get the following one.
			return new Date(after.getTime() + interval);
		}
	}
}
