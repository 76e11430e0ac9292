package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Service "MessageStore": creates, keeps and finds the messages and message lists of the runtime.
 * A message identifier starts with the prefix of the factory that holds the message (for example
 * "persistent", "ptree", "memory", "archive").
 */
public interface MessageStore {

	/**
	 * Returns a builder of the kind asked for (MessageConstructor, MessageStreamBuilder,
	 * BinaryMessageBuilder) for a new message of the type, with the properties given (may be null).
	 */
	<T extends MessageBuilder> T getMessageBuilder(QName messageType, Map<String, String> properties,
			Class<T> builderClass, boolean massData) throws EpiBaseException;

	/**
	 * Returns the message, or null when there is none with the identifier.
	 */
	Message getMessageByReference(String messageIdentifier) throws EpiBaseException;

	/**
	 * True when a message with the identifier exists; getMessageByReference returns null
	 * otherwise.
	 */
	boolean isMessageAvailable(String messageIdentifier) throws EpiBaseException;

	/**
	 * Returns the factory that holds the message.
	 */
	MessageFactory getMessageFactory(String messageIdentifier);

	/**
	 * Returns the factory configured for the prefix, or null.
	 */
	MessageFactory getMessageFactoryForPrefix(String prefix);

	/**
	 * Factory of the anonymous, named and system message lists of this store.
	 */
	MessageListFactory getMessageListFactory();

	/**
	 * The lock that keeps messages referenced by processes from being removed.
	 */
	MessageLock getMessageLock();
}
