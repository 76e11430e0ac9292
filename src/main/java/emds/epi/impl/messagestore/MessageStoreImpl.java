package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;
import emds.epi.impl.util.ClassLoaderHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Service "MessageStore". The messages of the runtime are volatile ("memory:" identifiers, kept
 * in memory while referenced) or persistent ("persistent:", and "ptree:" for mass data, kept in
 * the database in the unit of work of the caller); a new message gets the quality of service of
 * the current unit of work. Further factories are plugged in by the configuration, one child
 * element "messageFactory" each: its attribute "class" names a PersistentMessageFactory, its
 * attribute "namespace" the prefix of the identifiers it holds, and the element is handed to it.
 */
public class MessageStoreImpl implements MessageStore, Service {

	private static final Logger logger = Logger.getLogger("emds.runtime.messagestore");

	public static final String ELEMENT_MESSAGE_FACTORY = "messageFactory";

	/**
	 * The three runtime factories keep the prefixes "memory", "persistent" and "ptree".
	 */
	private final RuntimeMessageFactory volatileFactory = new RuntimeMessageFactory("memory", false, false);

	private final RuntimeMessageFactory persistentFactory = new RuntimeMessageFactory("persistent", true, false);

	private final RuntimeMessageFactory massDataFactory = new RuntimeMessageFactory("ptree", true, true);

	/**
	 * These are looked up before the configured factories, so a configured factory with one of
	 * these prefixes is never reached. Map.of rejects duplicate keys, so the three prefixes must
	 * differ.
	 */
	private final Map<String, RuntimeMessageFactory> runtimeFactories = Map.of(volatileFactory.getPrefix(),
			volatileFactory, persistentFactory.getPrefix(), persistentFactory, massDataFactory.getPrefix(),
			massDataFactory);

	/** The configured factories by prefix. */
	private final Map<String, PersistentMessageFactory> factories =
			new ConcurrentHashMap<String, PersistentMessageFactory>();

	private final MessageListFactoryImpl messageListFactory = new MessageListFactoryImpl();

	private final MessageLockImpl messageLock = new MessageLockImpl();

	/**
	 * Returns the registered message store.
	 */
	static MessageStoreImpl getInstance() {
		// The registered "MessageStore" service must be this class, or the cast fails.
		return (MessageStoreImpl) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
	}

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		// A later element with the same namespace replaces the factory of an earlier one.
		for (ConfigurationElement element : configurationElement.getChildElements(ELEMENT_MESSAGE_FACTORY)) {
			PersistentMessageFactory factory = ClassLoaderHelper.loadTypedClassFromConfiguration(element,
					PersistentMessageFactory.class);
			// The namespace attribute must be present, because a ConcurrentHashMap takes no null
			// key.
			factories.put(element.getAttribute(PersistentMessageFactory.ATT_NAMESPACE), factory);
			logger.config("Message factory " + factory.getClass().getName() + " serves the prefix "
					+ element.getAttribute(PersistentMessageFactory.ATT_NAMESPACE));
		}
	}

	@Override
	public void releaseService() {
		// Only the configured factories are dropped. The runtime factories and their messages
		// stay.
		factories.clear();
	}

	@Override
	public <T extends MessageBuilder> T getMessageBuilder(QName messageType, Map<String, String> properties,
			Class<T> builderClass, boolean massData) throws EpiBaseException {
		// Throws ClassCastException when the builder is not of the requested class.
		return builderClass.cast(new MessageBuilderImpl(this, messageType, properties, massData));
	}

	/**
	 * Creates a message with the quality of service of the current unit of work.
	 */
	MessageImpl createMessage(QName messageType, Map<String, String> properties, boolean structured,
			boolean massData, String encoding, byte[] content) throws EpiBaseException {
		// A null identifier makes the factory generate a new one.
		return getRuntimeFactory(getQualityOfService(), massData).createMessage(null, messageType, properties,
				structured, massData, encoding, content);
	}

	RuntimeMessageFactory getRuntimeFactory(QualityOfService qualityOfService, boolean massData) {
		// Every quality of service other than VOLATILE goes to a database factory.
		if (qualityOfService == QualityOfService.VOLATILE) {
			return volatileFactory;
		}
		return massData ? massDataFactory : persistentFactory;
	}

	/**
	 * The quality of service of the unit of work of the thread (persistent when it has none).
	 */
	static QualityOfService getQualityOfService() {
		// The handle is closed in finally, so the context opened here is released even when
		// reading the quality of service fails.
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		try {
			return RuntimeContext.obtainContext().getQualityOfService();
		} finally {
			handle.close();
		}
	}

	@Override
	public Message getMessageByReference(String messageIdentifier) throws EpiBaseException {
		String prefix = getPrefix(messageIdentifier);
		RuntimeMessageFactory runtimeFactory = runtimeFactories.get(prefix);
		if (runtimeFactory != null) {
			return runtimeFactory.getMessage(messageIdentifier);
		}
		PersistentMessageFactory factory = factories.get(prefix);
		// An unknown prefix gives null, not an exception.
		return factory != null ? factory.getMessageByReference(messageIdentifier) : null;
	}

	@Override
	public boolean isMessageAvailable(String messageIdentifier) throws EpiBaseException {
		String prefix = getPrefix(messageIdentifier);
		RuntimeMessageFactory runtimeFactory = runtimeFactories.get(prefix);
		if (runtimeFactory != null) {
			return runtimeFactory.isMessageAvailable(messageIdentifier);
		}
		PersistentMessageFactory factory = factories.get(prefix);
		// An unknown prefix gives false.
		return factory != null && factory.isMessageAvailable(messageIdentifier);
	}

	@Override
	public MessageFactory getMessageFactory(String messageIdentifier) {
		return getMessageFactoryForPrefix(getPrefix(messageIdentifier));
	}

	@Override
	public MessageFactory getMessageFactoryForPrefix(String prefix) {
		MessageFactory runtimeFactory = runtimeFactories.get(prefix);
		// Null when no factory serves the prefix.
		return runtimeFactory != null ? runtimeFactory : factories.get(prefix);
	}

	/**
	 * The text before the first colon of the identifier ("" without colon).
	 */
	private static String getPrefix(String messageIdentifier) {
		// "persistent:abc" gives "persistent"; "abc" gives "". The identifier must not be null.
		int colon = messageIdentifier.indexOf(':');
		return colon < 0 ? "" : messageIdentifier.substring(0, colon);
	}

	@Override
	public MessageListFactory getMessageListFactory() {
		return messageListFactory;
	}

	@Override
	public MessageLock getMessageLock() {
		return messageLock;
	}
}
