package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * An entry of a {@link MessageList}: a message with the properties it has in the list.
 */
public interface MessageListEntry {

	/**
	 * The identifier stays available even when getMessage returns null because the message is
	 * gone.
	 */
	String getMessageIdentifier();

	/**
	 * Returns the message, or null when it is no longer in the message store.
	 */
	Message getMessage() throws EpiBaseException;

	Map<String, String> getProperties();
}
