package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.util.type.Parameter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * The elements of a scenario other than process models (see {@link ProcessModellImpl}): channels,
 * message types, service interfaces, declarations and providers, mappings, archives, URLs and human
 * interactions. Each is an element of the scenario file named as its model type, with the
 * attributes id and name.
 */
public final class ScenarioElements {

	private ScenarioElements() {
	}

	/**
	 * Base of the scenario elements: the identifier (attribute id), the name (attribute name,
	 * defaults to the identifier) and the qualified name <code>{&lt;scenario id&gt;:&lt;type&gt;}&lt;id&gt;</code>.
	 *
	 * @param <T> the model type of the element
	 */
	public abstract static class ScenarioElementBase<T extends ScenarioElement> extends ModellObject implements
			ScenarioElement {

		private static final long serialVersionUID = 1L;

		private final Reference<T> reference;

		ScenarioElementBase(ProcessScenarioImpl scenario, Element element, Class<T> type) throws ConfigurationException {
			super(element);
			// The reference is fixed here from the scenario's identifier, the model type and the
			// required attribute id. This happens before any subclass constructor runs, so
			// subclasses can already use getQualifiedName() in their error messages.
			reference = ReferenceFactory.createReferenceFromQName(
					ProcessScenarioImpl.qualifiedName(scenario.getUnqiueID(), type, required(element, "id")), type);
		}

		public Reference<T> getReference() {
			return reference;
		}

		public QName getQualifiedName() {
			return reference.getQualifiedName();
		}

		public String getProcessScenarioID() {
			return reference.getProcessScenarioID();
		}

		public String getName() {
			// Read from the element on each call; without the attribute name the identifier is
			// returned.
			return text("name", reference.getID());
		}

		@Override
		public String toString() {
			return reference.toString();
		}
	}

	/**
	 * &lt;Channel id="" name="" direction="inbound|outbound" businessGroup=""/&gt;
	 */
	public static class ChannelImpl extends ScenarioElementBase<Channel> implements Channel {

		private static final long serialVersionUID = 1L;

		ChannelImpl(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element, Channel.class);
			// Checked once here, so isInbound can treat every value other than inbound as
			// outbound.
			String direction = required(element, "direction");
			if (!direction.equals("inbound") && !direction.equals("outbound")) {
				throw new ConfigurationException("Channel " + getQualifiedName() + ": direction must be inbound or outbound");
			}
		}

		/**
		 * @return the attribute businessGroup, else the name of the channel
		 */
		public String getBusinessGroup() {
			return text("businessGroup", getName());
		}

		public boolean isInbound() {
			return text("direction").equals("inbound");
		}
	}

	/**
	 * &lt;MessageType id="" name="" root="{namespace}localName" typeName=""/&gt;
	 */
	public static class MessageTypeImpl extends ScenarioElementBase<MessageType> implements MessageType {

		private static final long serialVersionUID = 1L;

		MessageTypeImpl(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element, MessageType.class);
		}

		public QName getMessageTypeRootName() {
			return qname("root");
		}

		/**
		 * @return the attribute typeName, else the name
		 */
		public String getTypeName() {
			return text("typeName", getName());
		}
	}

	/**
	 * &lt;ServiceInterface id="" name="" publicSignalName="{namespace}localName"/&gt;
	 */
	public static class ServiceInterfaceImpl extends ScenarioElementBase<ServiceInterface> implements
			ServiceInterface {

		private static final long serialVersionUID = 1L;

		ServiceInterfaceImpl(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element, ServiceInterface.class);
		}

		/**
		 * @return the attribute publicSignalName, else the qualified name of the interface
		 */
		public QName getPublicSignalName() {
			QName name = qname("publicSignalName");
			return name != null ? name : getQualifiedName();
		}
	}

	/**
	 * &lt;ServiceDeclaration id="" name="" publicInterfaceName="{namespace}localName"/&gt;
	 */
	public static class ServiceDeclarationImpl extends ScenarioElementBase<ServiceDeclaration> implements
			ServiceDeclaration {

		private static final long serialVersionUID = 1L;

		ServiceDeclarationImpl(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element, ServiceDeclaration.class);
		}

		/**
		 * @return the attribute publicInterfaceName, else the qualified name of the declaration
		 */
		public QName getPublicInterfaceName() {
			QName name = qname("publicInterfaceName");
			return name != null ? name : getQualifiedName();
		}
	}

	/**
	 * &lt;ServiceProvider id="" name="" publicProviderName="{namespace}localName"
	 * serviceDeclaration="id"/&gt;
	 */
	public static class ServiceProviderImpl extends ScenarioElementBase<ServiceProvider> implements ServiceProvider {

		private static final long serialVersionUID = 1L;

		private final Reference<ServiceDeclaration> serviceDeclaration;

		ServiceProviderImpl(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element, ServiceProvider.class);
			serviceDeclaration = scenario.reference(text("serviceDeclaration"), ServiceDeclaration.class);
		}

		/**
		 * @return the attribute publicProviderName, else the qualified name of the provider
		 */
		public QName getPublicProviderName() {
			QName name = qname("publicProviderName");
			return name != null ? name : getQualifiedName();
		}

		public Reference<ServiceDeclaration> getServiceDeclaration() {
			return serviceDeclaration;
		}
	}

	/**
	 * &lt;MessageMapping id="" name=""&gt; with &lt;parameter&gt; children and one
	 * &lt;assignment&gt; child per assignment ("target = expression").
	 */
	public static class MessageMappingImpl extends ScenarioElementBase<MessageMapping> implements MessageMapping {

		private static final long serialVersionUID = 1L;

		private final List<Parameter> parameters;

		private final List<Expression> assignments;

		MessageMappingImpl(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element, MessageMapping.class);
			parameters = scenario.parameters(element, "parameter");
			// expressions may give null when there is no assignment; the empty list takes its
			// place, so getAssignments never returns null.
			List<Expression> list = expressions(element, "assignment");
			assignments = list != null ? list : new ArrayList<Expression>();
		}

		public List<Parameter> getParameters() {
			return parameters;
		}

		public List<Expression> getAssignments() {
			return assignments;
		}
	}

	/**
	 * &lt;JarFile id="" name=""/&gt;
	 */
	public static class JarFileImpl extends ScenarioElementBase<JarFile> implements JarFile {

		private static final long serialVersionUID = 1L;

		JarFileImpl(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element, JarFile.class);
		}
	}

	/**
	 * &lt;URLData id="" name="" url=""/&gt;: a URL of the landscape.
	 */
	public static class URLDataImpl extends ScenarioElementBase<URLData> implements URLData {

		private static final long serialVersionUID = 1L;

		private final URL url;

		URLDataImpl(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element, URLData.class);
			try {
				// Parsed when the scenario is read, so a malformed url makes reading the scenario
				// fail with the element's qualified name and the parser's message, not at first
				// use.
				url = new URL(required(element, "url"));
			}
			catch (MalformedURLException e) {
				throw new ConfigurationException("URLData " + getQualifiedName() + ": " + e.getMessage(), e);
			}
		}

		public URL getUrl() {
			return url;
		}
	}

	/**
	 * &lt;HumanInteraction id="" name="" mode="" ...&gt; with &lt;parameter&gt; children and the
	 * optional children &lt;image&gt; and &lt;resources&gt; (base64 content of the image and of the
	 * zipped HTML resources).
	 */
	public static class HumanInteractionImpl extends ScenarioElementBase<HumanInteraction> implements
			HumanInteraction {

		private static final long serialVersionUID = 1L;

		private final List<Parameter> parameters;

		private final byte[] imgContent;

		private final byte[] zipContent;

		private final Reference<URLData> externalURL;

		HumanInteractionImpl(ProcessScenarioImpl scenario, Element element) throws ConfigurationException {
			super(scenario, element, HumanInteraction.class);
			parameters = scenario.parameters(element, "parameter");
			// Both contents are decoded once, when the scenario is read, and an absent child
			// leaves its field null. The getters return these arrays themselves, so a caller that
			// writes into one changes it for every later caller.
			imgContent = base64(childText(element, "image"));
			zipContent = base64(childText(element, "resources"));
			// The attribute externalURL is read whatever the mode is.
			externalURL = scenario.reference(text("externalURL"), URLData.class);
		}

		private static byte[] base64(String text) {
			// The MIME decoder ignores line breaks and other characters outside the base64
			// alphabet, so content wrapped over several lines of the scenario file decodes as one
			// block.
			return text != null ? Base64.getMimeDecoder().decode(text) : null;
		}

		/**
		 * @return the attribute mode: 0 HTML resources, 1 external URL, 2 (default) predefined
		 *         simple form
		 */
		public int getMode() {
			return number("mode", 2);
		}

		public int getFormularType() {
			return number("formularType", 0);
		}

		public String getDescription() {
			return text("description", "");
		}

		public String getLabel() {
			return text("label", getName());
		}

		public byte[] getImgContent() {
			return imgContent;
		}

		public boolean isCanComplete() {
			// Unlike the other flags of the interaction, canComplete defaults to true.
			return bool("canComplete", true);
		}

		public boolean isStartsProcess() {
			return bool("startsProcess", false);
		}

		public boolean isUseMessage() {
			return bool("useMessage", false);
		}

		public List<Parameter> getParameters() {
			return parameters;
		}

		public String getCaption() {
			return text("caption", getName());
		}

		public String getInfoText() {
			return text("infoText", "");
		}

		public String getButton1() {
			return text("button1");
		}

		public String getButton2() {
			return text("button2");
		}

		public String getButton3() {
			return text("button3");
		}

		public byte[] getZipContent() {
			return zipContent;
		}

		public String getRootResource() {
			return text("rootResource");
		}

		public String getFinishResource() {
			return text("finishResource");
		}

		public Reference<URLData> getExternalURL() {
			return externalURL;
		}

		public String getQueryPath() {
			return text("queryPath");
		}

		public String getQueryParameter() {
			return text("queryParameter");
		}
	}
}
