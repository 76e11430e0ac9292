package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * Creates and finds the message lists. Named lists are created and freed explicitly;
 * systemList tells whether the name is that of a system list.
 */
public interface MessageListFactory {

	/**
	 * Creates an anonymous list with the quality of service of the current context.
	 */
	MessageList createAnonymousMessageList() throws EpiBaseException;

	/**
	 * Creates an anonymous list with the quality of service given instead of that of the current
	 * context.
	 */
	MessageList createAnonymousMessageList(QualityOfService qualityOfService) throws EpiBaseException;

	/**
	 * Returns the persistent anonymous list, or null when there is none with that identifier.
	 */
	MessageList getAnonymousMessageList(QName identifier) throws EpiBaseException;

	/**
	 * Creates the named list; getMessageList and free need the same systemList flag and
	 * identifier.
	 */
	void createMessageList(boolean systemList, QName identifier) throws EpiBaseException;

	MessageList getMessageList(boolean systemList, QName identifier) throws EpiBaseException;

	/**
	 * Removes the named list.
	 */
	void free(boolean systemList, QName identifier) throws EpiBaseException;
}
