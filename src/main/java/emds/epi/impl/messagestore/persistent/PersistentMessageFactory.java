package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.ContentWriter;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessagePropertiesImpl;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.epi.impl.util.ResourceHelper;
import emds.util.MimeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Factory of the messages of one namespace (the prefix of their identifiers, e.g. "archive")
 * that are kept by a ContentProvider, read through a ContentReader and written through a
 * ContentWriter. Configuration: the attribute "namespace", and the child elements
 * "contentProvider", "contentReader" and "contentWriter", each naming its class in the attribute
 * "class"; "property" children (name, value) of the reader and writer elements are handed to the
 * reader and the writer.
 */
public abstract class PersistentMessageFactory implements MessageFactory, ConfigurableObject {

	public static final String ATT_NAMESPACE = "namespace";

	public static final String ELEMENT_CONTENT_PROVIDER = "contentProvider";

	public static final String ELEMENT_CONTENT_READER = "contentReader";

	public static final String ELEMENT_CONTENT_WRITER = "contentWriter";

	/** The message property that holds the MIME type of a message that is not XML. */
	public static final String PROPERTY_CONTENT_TYPE = "Content-Type";

	/** Ending of the identifier a message gets when it is imported from another namespace. */
	private static final String IMPORT_SUFFIX = "/imp";

	/** The prefix of the identifiers of the messages of this factory. */
	protected String namespace;

	protected ContentProvider contentProvider;

	private ConfigurationElement readerElement;

	private final Properties readerProperties = new Properties();

	private ConfigurationElement writerElement;

	private final Properties writerProperties = new Properties();

	@Override
	public void loadConfiguration(ConfigurationElement element) throws Exception {
		namespace = element.getAttribute(ATT_NAMESPACE);
		// The contentProvider element is required.
		contentProvider = ClassLoaderHelper.loadTypedClassFromConfiguration(element.getChild(ELEMENT_CONTENT_PROVIDER),
				ContentProvider.class);
		readerElement = element.getChild(ELEMENT_CONTENT_READER);
		// The contentReader element is required, since its property children are read
		// unconditionally.
		loadProperties(readerElement, readerProperties);
		writerElement = element.getChild(ELEMENT_CONTENT_WRITER);
		// The contentWriter element is optional here; its properties are read only when it is
		// present.
		if (writerElement != null) {
			loadProperties(writerElement, writerProperties);
		}
	}

	private static void loadProperties(ConfigurationElement element, Properties properties) {
		for (ConfigurationElement property : element.getChildElements("property")) {
			// A repeated name keeps the last value. Properties takes no null, so name and value
			// must both be present.
			properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
		}
	}

	/**
	 * Tells whether the message is kept by this factory.
	 */
	public boolean isMessageAvailable(String messageIdentifier) throws EpiBaseException {
		return contentProvider.isMessageAvailable(messageIdentifier);
	}

	@Override
	public MessageMetaData getMessageMetaData(String messageIdentifier) throws EpiBaseException {
		return contentProvider.loadMetaData(messageIdentifier);
	}

	@Override
	public MessageProperties getMessageProperties(String messageIdentifier) throws EpiBaseException {
		// The meta data is read first for the message type, so this makes two reads from the
		// provider.
		return contentProvider.loadProperties(messageIdentifier, getMessageMetaData(messageIdentifier).getMessageType());
	}

	/**
	 * The identifier the message of another namespace has once imported into this one:
	 * "persistent:123" becomes namespace + ":123/imp".
	 */
	@Override
	public String getImportedMessageIdentifier(String messageIdentifier) {
		// With the namespace "archive", "persistent:123" becomes "archive:123/imp". Without a
		// colon, indexOf gives -1 and the whole identifier is kept.
		return namespace + ":" + messageIdentifier.substring(messageIdentifier.indexOf(':') + 1) + IMPORT_SUFFIX;
	}

	@Override
	public boolean isMessageImported(String messageIdentifier) throws EpiBaseException {
		return isMessageAvailable(getImportedMessageIdentifier(messageIdentifier));
	}

	/**
	 * Writes type, properties and content of the message through the content writer; the
	 * properties of a binary message hold its MIME type in "Content-Type". Returns the message as
	 * read back by getMessageByReference.
	 */
	@Override
	public Message importMessage(Message message, boolean asNewMessage) throws EpiBaseException {
		// A new message gets a random UUID. Otherwise the derived identifier lets
		// isMessageImported find it.
		String messageIdentifier = asNewMessage ? namespace + ":" + UUID.randomUUID()
				: getImportedMessageIdentifier(message.getMessageID());
		// The meta data is written before the content.
		MessageMetaData metaData = contentProvider.writeMetaData(messageIdentifier,
				message.getProperties().getMessageType(), message.getClass().getName(), new Date());
		// A new writer is built from the writer element for each import.
		ContentWriter writer = ClassLoaderHelper.loadTypedClassFromConfiguration(writerElement, ContentWriter.class);
		StreamRepresentation content = null;
		try {
			// After initialize, the writer's properties must be a MessagePropertiesImpl; the
			// properties of the message are copied into its live map.
			writer.initialize(contentProvider, metaData, writerProperties);
			((MessagePropertiesImpl) writer.getMessageProperties()).getProperties()
					.putAll(message.getProperties().getUnmodifieableMap());
			content = message.getContent(StreamRepresentation.class);
			content.writeTo(writer.getOutputStream());
			writer.finish();
		} catch (IOException e) {
			// An IOException while writing is rethrown as a TechnicalException that names the
			// identifier.
			throw new TechnicalException("Failed to write message " + messageIdentifier, e, true);
		} finally {
			// Runs on success and failure alike. The content is still null when the failure came
			// before it was obtained, and the writer is closed after it.
			ResourceHelper.close(content);
			writer.close();
		}
		// Returns the message as read back from the provider, not the one given.
		return getMessageByReference(messageIdentifier);
	}

	/**
	 * Reads the message and hands its type, properties and content to a builder of the message
	 * store: XML content to a MessageStreamBuilder, other content (its MIME type in the property
	 * "Content-Type") to a BinaryMessageBuilder. The message built is a volatile copy: the
	 * message itself stays in this factory.
	 */
	public Message getMessageByReference(String messageReference) throws EpiBaseException {
		MessageMetaData metaData = getMessageMetaData(messageReference);
		// A new reader is built from the reader element for each read.
		ContentReader reader = ClassLoaderHelper.loadTypedClassFromConfiguration(readerElement, ContentReader.class);
		reader.initialize(contentProvider, metaData, readerProperties, null);
		// Volatile quality of service, so the messages the store creates while this context is
		// open are volatile copies (see MessageStoreImpl.createMessage).
		RuntimeContextHandle context = RuntimeContext.createContext(false, QualityOfService.VOLATILE);
		try {
			MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
			Map<String, String> properties = reader.getMessageProperties().getUnmodifieableMap();
			InputStream content = reader.getInputChannel(InputStream.class);
			// No "Content-Type" property means the content is taken as XML.
			String contentType = properties.get(PROPERTY_CONTENT_TYPE);
			String subType = contentType != null ? MimeHelper.getSubType(contentType) : null;
			MessageBuilder builder;
			// Only the subtypes "xml" and "html" go to the stream builder, and the comparison is
			// case-sensitive; "xml" with other casing is read as binary.
			if (subType == null || subType.equals("xml") || subType.equals("html")) {
				MessageStreamBuilder streamBuilder = messageStore.getMessageBuilder(reader.getMessageType(), properties,
						MessageStreamBuilder.class, reader.isMassdata());
				streamBuilder.buildMessageContentFromXMLStream(content);
				builder = streamBuilder;
			} else {
				BinaryMessageBuilder binaryBuilder = messageStore.getMessageBuilder(reader.getMessageType(), properties,
						BinaryMessageBuilder.class, reader.isMassdata());
				binaryBuilder.loadBinaryMessage(contentType, content);
				builder = binaryBuilder;
			}
			try {
				// Commits only once the message is built. The builder is closed whether or not
				// building succeeded.
				Message message = builder.getMessage();
				context.commit();
				return message;
			} finally {
				builder.close();
			}
		} finally {
			// The context is closed without a commit when building failed; the reader is finished
			// after the context is closed.
			context.close();
			reader.finish();
		}
	}
}
