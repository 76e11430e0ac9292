package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.impl.modell.ScenarioElements.ScenarioElementBase;
import emds.epi.impl.util.XMLHelper;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * One version of a process scenario, read from its scenario file, and its description.
 * <p>
 * A scenario file is an XML document:
 *
 * <pre>
 * &lt;scenario id="orders" name="Order routing"&gt;
 *   &lt;group&gt;Examples&lt;/group&gt;
 *   &lt;Channel id="in" direction="inbound"/&gt;
 *   &lt;MessageType id="order" root="{urn:example}order"/&gt;
 *   &lt;ProcessModell id="route" name="Route orders"&gt; ... &lt;/ProcessModell&gt;
 * &lt;/scenario&gt;
 * </pre>
 *
 * The attribute id of the root is the scenario identifier, name its name, the &lt;group&gt;
 * children the groups it belongs to. Every other child is a scenario element, named as its model
 * type: ProcessModell, Channel, MessageType, ServiceInterface, ServiceDeclaration,
 * ServiceProvider, MessageMapping, HumanInteraction, JarFile or URLData, each with an id unique in
 * the scenario and a name. An element refers to another one by its id; the reference names it as
 * <code>{&lt;scenario id&gt;:&lt;type&gt;}&lt;id&gt;</code>. A parameter (or variable) is
 * <code>&lt;parameter name="" type="" usage="" messageType="" description=""/&gt;</code>: type is a
 * property type (string, int, integer, long, float, double, decimal, boolean, dateTime, message,
 * userinfo), usage INPUT, OUTPUT or IN_OUT (the default), messageType the id of a MessageType.
 */
public class ProcessScenarioImpl implements ProcessScenario, ScenarioInfo {

	/** the types of scenario elements, by element name */
	private static final Map<String, Class<? extends ScenarioElement>> TYPES = new LinkedHashMap<String, Class<? extends ScenarioElement>>();

	static {
		// The order matters: MessageType comes first because parameter() looks message types up
		// among the elements already built. getElements also returns elements in this order.
		for (Class<? extends ScenarioElement> type : List.of(MessageType.class, ProcessModell.class, Channel.class,
				ServiceInterface.class, ServiceDeclaration.class, ServiceProvider.class, MessageMapping.class,
				HumanInteraction.class, JarFile.class, URLData.class)) {
			// The simple name is the element name in the file, and it must match a case in
			// create().
			TYPES.put(type.getSimpleName(), type);
		}
	}

	private final String identifier;

	private final String name;

	private final String version;

	private final List<String> groups = new ArrayList<String>();

	/** the elements by qualified name, type by type in the order of TYPES, each type in document order */
	private final Map<QName, ScenarioElementBase<?>> elements = new LinkedHashMap<QName, ScenarioElementBase<?>>();

	/** the types of the elements by id, while the file is read */
	private final Map<String, Class<? extends ScenarioElement>> typesById = new HashMap<String, Class<? extends ScenarioElement>>();

	/**
	 * Reads a scenario file.
	 *
	 * @param content the scenario file
	 * @param version the version tag of this version of the scenario
	 * @throws ConfigurationException when the content is no valid scenario file
	 */
	public ProcessScenarioImpl(byte[] content, String version) throws ConfigurationException {
		this.version = version;
		Element root;
		try {
			root = XMLHelper.getDocumentBuilder().parse(new ByteArrayInputStream(content)).getDocumentElement();
		}
		catch (Exception e) {
			throw new ConfigurationException("The scenario file is no well-formed XML: " + e.getMessage(), e);
		}
		// The root is matched by its local name, so a prefix on <scenario> is accepted.
		if (!"scenario".equals(root.getLocalName())) {
			throw new ConfigurationException("A scenario file has the root element <scenario>, not <" + root.getLocalName() + ">");
		}
		identifier = ModellObject.required(root, "id");
		// Empty ids and ids with ':' are rejected because qualifiedName joins the scenario id and
		// the type with ':'. For example, "a:b" would be ambiguous there.
		if (identifier.isEmpty() || identifier.contains(":")) {
			throw new ConfigurationException("Invalid scenario id '" + identifier + "'");
		}
		// The name defaults to the id.
		name = root.hasAttribute("name") ? root.getAttribute("name") : identifier;
		List<Element> children = ModellObject.children(root, null);
		// The first pass records the type of every id before anything is built, so references may
		// point to elements later in the file.
		for (Element child : children) {
			if ("group".equals(child.getLocalName())) {
				groups.add(child.getTextContent().trim());
				continue;
			}
			Class<? extends ScenarioElement> type = TYPES.get(child.getLocalName());
			if (type == null) {
				throw new ConfigurationException("Scenario " + identifier + ": unknown element <" + child.getLocalName() + ">");
			}
			// Ids are unique across all types, not per type.
			if (typesById.put(ModellObject.required(child, "id"), type) != null) {
				throw new ConfigurationException("Scenario " + identifier + ": the id " + child.getAttribute("id") + " is used twice");
			}
		}
		// message types first: the parameters of the other elements refer to them
		for (Class<? extends ScenarioElement> type : TYPES.values()) {
			// One pass over the children per type, so the elements of each type are built in
			// document order.
			for (Element child : children) {
				if (type == TYPES.get(child.getLocalName())) {
					ScenarioElementBase<?> element = create(child);
					elements.put(element.getQualifiedName(), element);
				}
			}
		}
		// Reading is done. From here on, reference() throws for every non-null id.
		typesById.clear();
	}

	private ScenarioElementBase<?> create(Element element) throws ConfigurationException {
		switch (element.getLocalName()) {
		case "ProcessModell":
			return new ProcessModellImpl(this, element);
		case "Channel":
			return new ScenarioElements.ChannelImpl(this, element);
		case "MessageType":
			return new ScenarioElements.MessageTypeImpl(this, element);
		case "ServiceInterface":
			return new ScenarioElements.ServiceInterfaceImpl(this, element);
		case "ServiceDeclaration":
			return new ScenarioElements.ServiceDeclarationImpl(this, element);
		case "ServiceProvider":
			return new ScenarioElements.ServiceProviderImpl(this, element);
		case "MessageMapping":
			return new ScenarioElements.MessageMappingImpl(this, element);
		case "HumanInteraction":
			return new ScenarioElements.HumanInteractionImpl(this, element);
		case "JarFile":
			return new ScenarioElements.JarFileImpl(this, element);
		default:
			// Only URLData reaches this case, because the first pass rejects unknown element
			// names.
			return new ScenarioElements.URLDataImpl(this, element);
		}
	}

	/**
	 * @return the qualified name of the element of the scenario, type and id
	 */
	static QName qualifiedName(String scenarioIdentifier, Class<? extends ScenarioElement> type, String id) {
		// Scenario "orders", type MessageType and id "order" give {orders:MessageType}order.
		return new QName(scenarioIdentifier + ":" + type.getSimpleName(), id);
	}

	/**
	 * Makes the reference to an element of this scenario, while the file is read.
	 *
	 * @param id the id of the element, may be null
	 * @param type the type the element must have
	 * @return the reference, or null when the id is null
	 * @throws ConfigurationException when the scenario has no element of the type with the id
	 */
	@SuppressWarnings("unchecked")
	<T extends ScenarioElement> Reference<T> reference(String id, Class<T> type) throws ConfigurationException {
		if (id == null) {
			return null;
		}
		Class<? extends ScenarioElement> actualType = typesById.get(id.trim());
		// isAssignableFrom also accepts subtypes of the requested type. The reference carries the
		// actual type.
		if (actualType == null || !type.isAssignableFrom(actualType)) {
			throw new ConfigurationException("Scenario " + identifier + " has no " + type.getSimpleName() + " '" + id + "'");
		}
		return (Reference<T>) ReferenceFactory.createReferenceFromQName(qualifiedName(identifier, actualType, id.trim()),
				actualType);
	}

	/**
	 * @return the parameters given by the children of the name
	 */
	List<Parameter> parameters(Element parent, String childName) throws ConfigurationException {
		List<Parameter> result = new ArrayList<Parameter>();
		for (Element element : ModellObject.children(parent, childName)) {
			result.add(parameter(element));
		}
		return result;
	}

	/**
	 * @return the parameter given by the element (see the class comment)
	 */
	Parameter parameter(Element element) throws ConfigurationException {
		String parameterName = ModellObject.required(element, "name");
		BaseType type = PropertyTypes.lookup(ModellObject.required(element, "type"));
		if (type == null) {
			throw new ConfigurationException("Parameter " + parameterName + ": unknown type '" + element.getAttribute("type") + "'");
		}
		Parameter.UsagePattern usage = element.hasAttribute("usage") ? Parameter.UsagePattern.valueOf(element
				.getAttribute("usage")) : Parameter.UsagePattern.IN_OUT;
		MessageType messageType = null;
		if (element.hasAttribute("messageType")) {
			// Resolves to the built element, which exists only if its MessageType was built before
			// this element.
			messageType = (MessageType) elements.get(reference(element.getAttribute("messageType"), MessageType.class)
					.getQualifiedName());
		}
		return new Parameter(parameterName, element.hasAttribute("description") ? element.getAttribute("description")
				: null, type, usage, messageType);
	}

	/**
	 * Same value as getScenarioIdentifier.
	 */
	public String getUnqiueID() {
		return identifier;
	}

	public String getScenarioIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public List<String> getGroups() {
		return groups;
	}

	/**
	 * Same result as getElements.
	 */
	public <T extends ScenarioElement> List<Reference<T>> getAllElements(Class<T> type) {
		return getElements(type);
	}

	@SuppressWarnings("unchecked")
	public <T extends ScenarioElement> List<Reference<T>> getElements(Class<T> type) {
		List<Reference<T>> result = new ArrayList<Reference<T>>();
		for (ScenarioElementBase<?> element : elements.values()) {
			// Matches on the element objects themselves, which implement their model interface.
			if (type.isInstance(element)) {
				result.add((Reference<T>) element.getReference());
			}
		}
		return result;
	}

	/**
	 * @return the element of the reference's qualified name, or null when this scenario holds none
	 */
	@SuppressWarnings("unchecked")
	public <T extends ScenarioElement> T load(Reference<T> reference) {
		return (T) elements.get(reference.getQualifiedName());
	}

	@Override
	public String toString() {
		return "scenario " + identifier + " version " + version;
	}
}
