/*
 * Builds one process model from its element in a single constructor pass and then answers
 * read-only queries about it. The constructor first reads the variables, marking business keys,
 * then the namespaces and the transaction specification, and then turns every other child into a
 * flow object through FlowObjects.create, registering each activity's attached events right after
 * it. Only once all flow objects exist does it resolve the flow and messageFlow children by
 * numeric id and hang each edge on both of its ends. The quality-of-service getters read
 * attributes at call time with fixed defaults, and lookups by id or unique name scan the flow
 * object list.
 */
package emds.epi.impl.modell;

import emds.epi.decl.common.SchedulePriority;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.Edge;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.TransactionSpec;
import emds.epi.impl.modell.FlowObjects.FlowObjectBase;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * A process model: the element &lt;ProcessModell id="" name="" description="" ...&gt; of a scenario
 * file. Its attributes give the quality of service (see the getters for names and defaults); its
 * children are the process variables (&lt;variable name="" type="" businessKey=""/&gt;), the
 * namespace declarations (&lt;namespace prefix="" uri=""/&gt;), the transaction specification
 * (&lt;transaction standard="" demarcation=""/&gt;), the flow objects (see {@link FlowObjects}),
 * the sequence flows (&lt;flow from="id" to="id" condition="" default="true"/&gt;) and message
 * flows (&lt;messageFlow from="id" to="id"/&gt;).
 */
public class ProcessModellImpl extends ScenarioElements.ScenarioElementBase<ProcessModell> implements ProcessModell {

	private static final long serialVersionUID = 1L;

	/**
	 * Children handled by their own passes; the flow-object loop skips them, so a child with any
	 * other name must be known to FlowObjects.create or the constructor throws.
	 */
	private static final List<String> PARTS = Arrays.asList("variable", "namespace", "transaction", "flow", "messageFlow");

	private final List<Parameter> variables = new ArrayList<Parameter>();

	private final List<Parameter> businessKeys = new ArrayList<Parameter>();

	private final List<NamespaceDeclaration> namespaces;

	private final TransactionSpec transactionSpec;

	/** the flow objects in document order, each activity followed by its attached events */
	private final List<FlowObject> flowObjects = new ArrayList<FlowObject>();

	ProcessModellImpl(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
		super(scenario, element, ProcessModell.class);
		for (Element variable : children(element, "variable")) {
			// Each variable becomes a parameter through the scenario, which resolves its message
			// type; with businessKey="true" the same Parameter object is kept in both lists.
			Parameter parameter = scenario.parameter(variable);
			variables.add(parameter);
			if (Boolean.parseBoolean(variable.getAttribute("businessKey"))) {
				businessKeys.add(parameter);
			}
		}
		namespaces = ModellParts.namespaces(element);
		Element transaction = child(element, "transaction");
		transactionSpec = transaction != null ? new ModellParts.TransactionSpecImpl(transaction) : null;
		for (Element child : children(element, null)) {
			if (PARTS.contains(child.getLocalName())) {
				continue;
			}
			FlowObjectBase flowObject = FlowObjects.create(this, scenario, child);
			// FlowObjects.create gives null for an element name it does not know.
			if (flowObject == null) {
				throw new ConfigurationException(getQualifiedName() + ": unknown element <" + child.getLocalName() + ">");
			}
			add(flowObject);
			// Attached events are added right after their activity, so they pass the same
			// duplicate-id check and can be the ends of flows.
			if (flowObject instanceof Activity) {
				for (FlowObject event : ((Activity) flowObject).getEvents()) {
					add(event);
				}
			}
		}
		// Edges are read only after every flow object exists, so a flow may refer to an object
		// that comes later in the document.
		for (Element flow : children(element, "flow")) {
			FlowObjectBase source = node(flow, "from");
			FlowObjectBase destination = node(flow, "to");
			connect(new ModellParts.EdgeSequenceImpl(source, destination, flow), source, destination);
		}
		for (Element flow : children(element, "messageFlow")) {
			FlowObjectBase source = node(flow, "from");
			FlowObjectBase destination = node(flow, "to");
			connect(new ModellParts.EdgeMessageImpl(source, destination), source, destination);
		}
	}

	private void add(FlowObject flowObject) throws ConfigurationException {
		// The check scans the list, so ids must be unique across activities and attached events
		// alike.
		if (getFlowObjectByID(flowObject.getID()) != null) {
			throw new ConfigurationException(getQualifiedName() + ": the id " + flowObject.getID() + " is used twice");
		}
		flowObjects.add(flowObject);
	}

	private FlowObjectBase node(Element flow, String attribute) throws ConfigurationException {
		String id = required(flow, attribute);
		// The id is trimmed before parsing; a non-integer id makes Integer.parseInt throw
		// NumberFormatException rather than ConfigurationException.
		FlowObject node = getFlowObjectByID(Integer.parseInt(id.trim()));
		if (node == null) {
			throw new ConfigurationException(getQualifiedName() + ": a flow refers to the unknown flow object " + id);
		}
		return (FlowObjectBase) node;
	}

	private static void connect(Edge edge, FlowObjectBase source, FlowObjectBase destination) {
		source.addEdge(edge);
		// A flow whose from and to are the same object is added to it only once.
		if (destination != source) {
			destination.addEdge(edge);
		}
	}

	/**
	 * @return the namespace declarations of the model, which all its flow objects share
	 */
	List<NamespaceDeclaration> getNamespaces() {
		return namespaces;
	}

	public String getDescription() {
		return text("description", "");
	}

	public List<FlowObject> getFlowObjects() {
		return flowObjects;
	}

	public <T extends FlowObject> List<T> findByType(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (FlowObject flowObject : flowObjects) {
			if (type.isInstance(flowObject)) {
				result.add(type.cast(flowObject));
			}
		}
		return result;
	}

	public FlowObject getFlowObjectByID(int id) {
		for (FlowObject flowObject : flowObjects) {
			// Returns the first match in document order; add keeps ids unique, so at most one
			// matches.
			if (flowObject.getID() == id) {
				return flowObject;
			}
		}
		return null;
	}

	public FlowObject getFlowObjectByID(QName uniqueName) {
		for (FlowObject flowObject : flowObjects) {
			// Compares the full unique names with equals and returns the first match.
			if (flowObject.getUniqueName().equals(uniqueName)) {
				return flowObject;
			}
		}
		return null;
	}

	public List<Parameter> getProperties() {
		return variables;
	}

	/**
	 * @return the variables with businessKey="true"
	 */
	public List<Parameter> getBusinessKeys() {
		return businessKeys;
	}

	public String getGroupField() {
		return text("groupField");
	}

	public boolean isPersistent() {
		return bool("persistent", true);
	}

	public int getVolatilePoicy() {
		// Reads the attribute volatilePolicy, 0 when it is missing.
		return number("volatilePolicy", 0);
	}

	public boolean isFifo() {
		return bool("fifo", false);
	}

	public boolean isGroupedFifo() {
		return bool("groupedFifo", false);
	}

	public boolean isMassData() {
		return bool("massData", false);
	}

	public boolean isEnsureEventFifo() {
		return bool("ensureEventFifo", false);
	}

	public SchedulePriority getPriority() {
		// A missing attribute gives NORMAL; a name that is no constant of SchedulePriority makes
		// Enum.valueOf throw IllegalArgumentException.
		return constant("priority", SchedulePriority.NORMAL);
	}

	public boolean isPriorityDerived() {
		return bool("priorityDerived", false);
	}

	public int getProcessTyp() {
		// Reads the attribute processType, 0 when it is missing.
		return number("processType", 0);
	}

	public int getClusterMode() {
		return number("clusterMode", 0);
	}

	public int getRedeployPolicy() {
		return number("redeployPolicy", 0);
	}

	public boolean isManualRestart() {
		return bool("manualRestart", false);
	}

	public boolean isUseRecovery() {
		return bool("useRecovery", false);
	}

	public int getLogLevel() {
		return number("logLevel", 0);
	}

	public boolean isDeleteLog() {
		return bool("deleteLog", false);
	}

	public TransactionSpec getTransactionSpec() {
		return transactionSpec;
	}
}
