package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;
import emds.epi.impl.util.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a new message of the message store in one of three ways: from XML text
 * (MessageStreamBuilder), from binary data (BinaryMessageBuilder) or element by element under a
 * root element named by the message type (MessageConstructor). The message is created with the
 * quality of service of the current unit of work when it is first asked for.
 */
class MessageBuilderImpl implements MessageConstructor, MessageStreamBuilder, BinaryMessageBuilder {

	private static final String ENCODING_UTF8 = "UTF-8";

	private final MessageStoreImpl messageStore;

	private final QName messageType;

	private final Map<String, String> properties = new HashMap<String, String>();

	private final boolean massData;

	private byte[] content;

	private boolean structured;

	private String encoding;

	private NamespaceContext namespaceContext;

	/** The document a MessageConstructor builds, and its element that is open. */
	private Document document;

	private Node current;

	private Message message;

	MessageBuilderImpl(MessageStoreImpl messageStore, QName messageType, Map<String, String> properties,
			boolean massData) {
		this.messageStore = messageStore;
		this.messageType = messageType;
		if (properties != null) {
			// Copied, so later changes to the caller's map do not reach the message. Null means no
			// properties.
			this.properties.putAll(properties);
		}
		this.massData = massData;
	}

	/**
	 * Takes the XML text as the content; it must be well formed.
	 */
	@Override
	public void buildMessageContentFromXMLStream(InputStream xmlStream) throws EpiBaseException {
		try {
			// The stream is read to its end. The bytes are stored as they are; parsing only checks
			// that they are well formed and finds the encoding.
			byte[] bytes = xmlStream.readAllBytes();
			Document parsed = XMLHelper.getDocumentBuilder().parse(new ByteArrayInputStream(bytes));
			// The encoding in the XML declaration, else the one the parser detected, else UTF-8. A
			// text declaring ISO-8859-1 is stored with that encoding.
			String declared = parsed.getXmlEncoding() != null ? parsed.getXmlEncoding() : parsed.getInputEncoding();
			setContent(bytes, true, declared != null ? declared : ENCODING_UTF8);
		} catch (Exception e) {
			throw new TechnicalException("Failed to read the XML content of a message of type " + messageType, e, false);
		}
	}

	/**
	 * Takes the data as the content; the content type goes into the property "Content-Type".
	 */
	@Override
	public void loadBinaryMessage(String contentType, InputStream data) throws EpiBaseException {
		try {
			// Binary content: not structured, and without an encoding.
			setContent(data.readAllBytes(), false, null);
		} catch (IOException e) {
			throw new TechnicalException("Failed to read the content of a message of type " + messageType, e, true);
		}
		// With a null content type, a Content-Type passed to the constructor is kept.
		if (contentType != null) {
			properties.put(PersistentMessageFactory.PROPERTY_CONTENT_TYPE, contentType);
		}
	}

	private void setContent(byte[] content, boolean structured, String encoding) {
		this.content = content;
		this.structured = structured;
		this.encoding = encoding;
		// Content that is set drops the elements built so far; createDocument in turn drops the
		// content. Whichever comes last wins.
		this.document = null;
	}

	@Override
	public void setNamespaceContext(NamespaceContext namespaceContext) {
		this.namespaceContext = namespaceContext;
	}

	@Override
	public void createElement(QName name, Map<String, String> attributes) throws EpiBaseException {
		// Attributes are set without a namespace, under their names as given.
		Element element = appendElement(name);
		if (attributes != null) {
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				element.setAttribute(attribute.getKey(), attribute.getValue());
			}
		}
		// The new element becomes the open one; addSimpleElement leaves the open element as it
		// was.
		current = element;
	}

	/**
	 * The value is written as its string form; null gives an empty element.
	 */
	@Override
	public void addSimpleElement(QName name, Object value) throws EpiBaseException {
		appendElement(name).setTextContent(value != null ? value.toString() : "");
	}

	@Override
	public void closeElement() throws EpiBaseException {
		// The root element cannot be closed. Before any element exists, current is null and the
		// check stops before document is used.
		if (current == null || current == document.getDocumentElement()) {
			throw new TechnicalException("No element is open in the message of type " + messageType, false);
		}
		current = current.getParentNode();
	}

	/**
	 * Appends a new element to the open one, below the root element that is created first.
	 */
	private Element appendElement(QName name) throws EpiBaseException {
		createDocument();
		return newElement(name);
	}

	/**
	 * Creates the document and its root element, named by the message type, once.
	 */
	private void createDocument() throws EpiBaseException {
		if (document == null) {
			try {
				document = XMLHelper.getDocumentBuilder().newDocument();
			} catch (Exception e) {
				throw new TechnicalException("Failed to create a message of type " + messageType, e, false);
			}
			// Clears content, so getMessage serializes this document instead of content set
			// earlier.
			content = null;
			// The document itself is the parent of the root. Since it is not an Element, the root
			// declares its namespace whenever it has one.
			current = document;
			current = newElement(messageType);
		}
	}

	/**
	 * Appends a new element to the open node; the prefix comes from the name or else from the
	 * namespace context.
	 */
	private Element newElement(QName name) {
		// DOM expects null, not "", for "no namespace".
		String namespace = name.getNamespaceURI().isEmpty() ? null : name.getNamespaceURI();
		String prefix = name.getPrefix();
		if (prefix.isEmpty() && namespace != null && namespaceContext != null
				&& namespaceContext.getPrefix(namespace) != null) {
			prefix = namespaceContext.getPrefix(namespace);
		}
		Element element = document.createElementNS(namespace,
				prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart());
		// declare the namespace where the parent does not have it under the prefix
		String inScope = current instanceof Element ? current.lookupNamespaceURI(prefix.isEmpty() ? null : prefix) : null;
		if (!Objects.equals(inScope, namespace)) {
			element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
					prefix.isEmpty() ? XMLConstants.XMLNS_ATTRIBUTE : XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix,
					namespace != null ? namespace : "");
		}
		current.appendChild(element);
		return element;
	}

	/**
	 * Creates the message on the first call; a builder given no content gives a message of the
	 * root element alone.
	 */
	@Override
	public Message getMessage() throws EpiBaseException {
		if (message == null) {
			// No content was given or built yet: the document (at least the root element) is
			// serialized as UTF-8.
			if (content == null) {
				createDocument();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					XMLHelper.writeNode(out, document, ENCODING_UTF8, false, "1.0", "yes");
				} catch (Exception e) {
					throw new TechnicalException("Failed to write a message of type " + messageType, e, false);
				}
				setContent(out.toByteArray(), true, ENCODING_UTF8);
			}
			// Created once; later calls on the builder do not change the message already returned.
			message = messageStore.createMessage(messageType, properties, structured, massData, encoding, content);
		}
		return message;
	}

	@Override
	public void close() throws EpiBaseException {
		// The message already created is kept; only the material it was built from is dropped.
		content = null;
		document = null;
		current = null;
	}
}
