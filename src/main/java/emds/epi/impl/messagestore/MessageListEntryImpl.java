package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageListEntry;

import java.io.Serializable;
import java.util.Map;

/**
 * An entry of a message list. An entry of a volatile list holds its message; an entry read from
 * the database finds its message in the message store when asked for.
 */
class MessageListEntryImpl implements MessageListEntry, Serializable {

	private static final long serialVersionUID = 1L;

	private final String messageIdentifier;

	private final Map<String, String> properties;

	private Message message;

	/**
	 * @param message the message, or null to look it up by its identifier
	 */
	MessageListEntryImpl(String messageIdentifier, Map<String, String> properties, Message message) {
		this.messageIdentifier = messageIdentifier;
		this.properties = properties;
		this.message = message;
	}

	@Override
	public String getMessageIdentifier() {
		return messageIdentifier;
	}

	@Override
	public Message getMessage() throws EpiBaseException {
		if (message == null) {
			// A found message is kept, so the store is asked again only while the lookup returns
			// null.
			message = MessageStoreImpl.getInstance().getMessageByReference(messageIdentifier);
		}
		return message;
	}

	@Override
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * True when the entry has every property with the value given.
	 */
	boolean matches(Map<String, String> searched) {
		// A null or empty search matches every entry; a key must be present with an equal value,
		// and extra properties of the entry are ignored.
		return searched == null || properties.entrySet().containsAll(searched.entrySet());
	}
}
