package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.util.LocalizedStringRepository;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * A factory of the runtime messages of one prefix: "memory" keeps volatile messages in memory for
 * as long as they are referenced, "persistent" and "ptree" (mass data) keep persistent messages in
 * the database. Identifiers are the prefix, a colon and a UUID.
 */
public class RuntimeMessageFactory implements MessageFactory {

	/** Ending of the identifier a message gets when it is imported under the identifier of another. */
	private static final String IMPORT_SUFFIX = "/imp";

	/** The volatile messages by identifier, held as long as others refer to them. */
	private static final Map<String, VolatileReference> VOLATILE_MESSAGES =
			new ConcurrentHashMap<String, VolatileReference>();

	/**
	 * The garbage collector enqueues a VolatileReference here once its message is collected;
	 * purgeVolatile drains it.
	 */
	private static final ReferenceQueue<MessageImpl> RELEASED = new ReferenceQueue<MessageImpl>();

	private final String prefix;

	private final boolean persistent;

	private final boolean massData;

	/**
	 * @param persistent true to keep the messages in the database
	 * @param massData true for a persistent factory of mass data
	 */
	RuntimeMessageFactory(String prefix, boolean persistent, boolean massData) {
		this.prefix = prefix;
		this.persistent = persistent;
		this.massData = massData;
	}

	String getPrefix() {
		return prefix;
	}

	/**
	 * Creates and keeps a new message.
	 *
	 * @param messageIdentifier the identifier, or null for a new one
	 * @param messageMassData whether a volatile message is mass data (a persistent message is mass
	 *            data when the factory is)
	 */
	MessageImpl createMessage(String messageIdentifier, QName messageType, Map<String, String> properties,
			boolean structured, boolean messageMassData, String encoding, byte[] content) throws EpiBaseException {
		// A new identifier is the prefix, a colon and a random UUID, so it is unique without a
		// database lookup.
		String identifier = messageIdentifier != null ? messageIdentifier : prefix + ":" + UUID.randomUUID();
		// The content must not be null, since its length is read. A persistent message takes its
		// mass-data flag from the factory, a volatile one from the caller.
		MessageImpl message = new MessageImpl(identifier, persistent, messageType, properties, structured,
				persistent ? massData : messageMassData, encoding, content.length, content, new Date());
		if (persistent) {
			// Persistent messages go to the database. Volatile ones are only registered in memory.
			MessageDatabase.insertMessage(message, content);
		} else {
			resolveVolatile(message);
		}
		return message;
	}

	/**
	 * Returns the message, or null when this factory does not have it.
	 */
	MessageImpl getMessage(String messageIdentifier) throws EpiBaseException {
		if (persistent) {
			return MessageDatabase.loadMessage(messageIdentifier);
		}
		// Purges first, so entries of collected messages are dropped before the lookup.
		purgeVolatile();
		VolatileReference reference = VOLATILE_MESSAGES.get(messageIdentifier);
		// A reference cleared but not yet enqueued gives null, the same as an unknown identifier.
		return reference != null ? reference.get() : null;
	}

	boolean isMessageAvailable(String messageIdentifier) throws EpiBaseException {
		return persistent ? MessageDatabase.existsMessage(messageIdentifier) : getMessage(messageIdentifier) != null;
	}

	/**
	 * Returns the volatile message kept under the identifier of the given one, keeping the given
	 * one when there is none.
	 */
	static MessageImpl resolveVolatile(MessageImpl message) {
		purgeVolatile();
		VolatileReference reference = new VolatileReference(message);
		// putIfAbsent is atomic, so two threads registering one identifier end up sharing a single
		// message.
		VolatileReference kept = VOLATILE_MESSAGES.putIfAbsent(message.getMessageID(), reference);
		MessageImpl keptMessage = kept != null ? kept.get() : null;
		if (keptMessage != null) {
			return keptMessage;
		}
		// The kept reference was already cleared, so the new one takes its place.
		if (kept != null) {
			VOLATILE_MESSAGES.put(message.getMessageID(), reference);
		}
		return message;
	}

	/**
	 * Forgets the volatile messages that nothing refers to any more.
	 */
	private static void purgeVolatile() {
		Reference<? extends MessageImpl> released;
		while ((released = RELEASED.poll()) != null) {
			// Removes only when the identifier still maps to this very reference, so a newer
			// reference put under the same identifier stays.
			VOLATILE_MESSAGES.remove(((VolatileReference) released).messageIdentifier, released);
		}
	}

	private MessageImpl getExistingMessage(String messageIdentifier) throws EpiBaseException {
		MessageImpl message = getMessage(messageIdentifier);
		if (message == null) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.message_{0}_not_found_in_message_store",
					new Object[] { messageIdentifier }), false);
		}
		return message;
	}

	@Override
	public MessageMetaData getMessageMetaData(String messageIdentifier) throws EpiBaseException {
		MessageImpl message = getExistingMessage(messageIdentifier);
		return new MessageMetaData(messageIdentifier, message.getProperties().getMessageType(),
				MessageImpl.class.getName(), message.getCreateDate(), null);
	}

	@Override
	public MessageProperties getMessageProperties(String messageIdentifier) throws EpiBaseException {
		return getExistingMessage(messageIdentifier).getProperties();
	}

	@Override
	public boolean isMessageImported(String messageIdentifier) throws EpiBaseException {
		return isMessageAvailable(getImportedMessageIdentifier(messageIdentifier));
	}

	/**
	 * "persistent:123" becomes prefix + ":123/imp".
	 */
	@Override
	public String getImportedMessageIdentifier(String messageIdentifier) {
		// For the prefix "memory", "persistent:123" becomes "memory:123/imp". Without a colon,
		// indexOf gives -1 and the whole identifier is kept.
		return prefix + ":" + messageIdentifier.substring(messageIdentifier.indexOf(':') + 1) + IMPORT_SUFFIX;
	}

	/**
	 * Copies type, properties and content of the message into a new message of this factory.
	 */
	@Override
	public Message importMessage(Message message, boolean asNewMessage) throws EpiBaseException {
		// Only MessageImpl messages can be imported here, or the cast fails.
		MessageImpl source = (MessageImpl) message;
		// Without asNewMessage the identifier is derived from the source, which is what
		// isMessageImported looks up.
		return createMessage(asNewMessage ? null : getImportedMessageIdentifier(source.getMessageID()),
				source.getProperties().getMessageType(), source.getProperties().getProperties(), source.isStructured(),
				source.isMassData(), source.getEncoding(), source.getContentBytes());
	}

	/**
	 * A weak reference that knows the identifier of its message.
	 */
	private static class VolatileReference extends WeakReference<MessageImpl> {

		private final String messageIdentifier;

		VolatileReference(MessageImpl message) {
			// Registering with RELEASED lets purgeVolatile learn when the message is collected.
			super(message, RELEASED);
			// The identifier is kept on the reference because the message is gone by the time the
			// reference is polled.
			this.messageIdentifier = message.getMessageID();
		}
	}
}
