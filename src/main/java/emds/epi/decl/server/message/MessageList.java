package emds.epi.decl.server.message;

import emds.epi.decl.common.OrcIterator;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * An ordered list of messages, each with properties of its own in the list. A list is volatile or
 * persistent; a persistent list is anonymous, named or a system list.
 */
public interface MessageList {

	/**
	 * Identifier of the list; a persistent anonymous list is found again by it through
	 * MessageListFactory.getAnonymousMessageList.
	 */
	QName getMsgListIdentifier();

	boolean isPersistent();

	boolean isAnonymous();

	boolean isSystem();

	int size() throws EpiBaseException;

	/**
	 * Index counts from 0 in list order, matching what indexOf returns.
	 */
	Message get(int index) throws EpiBaseException;

	/**
	 * Returns the properties of the entry at the index.
	 */
	Map<String, String> getProperties(int index) throws EpiBaseException;

	/**
	 * Adds the message without list properties of its own.
	 */
	void add(Message message) throws EpiBaseException;

	void add(Message message, Map<String, String> properties) throws EpiBaseException;

	/**
	 * Returns the index of the first entry whose property has the value, or -1.
	 */
	int indexOf(String propertyName, String value) throws EpiBaseException;

	/**
	 * Iterates over all entries in list order.
	 */
	OrcIterator<MessageListEntry> getEntries() throws EpiBaseException;

	/**
	 * Returns the entries whose properties hold all the pairs given; null returns every entry.
	 */
	List<MessageListEntry> searchAll(Map<String, String> properties) throws EpiBaseException;
}
