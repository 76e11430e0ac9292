package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Creates and keeps the messages of one kind of store; the message store chooses the factory by
 * the prefix of the message identifier.
 */
public interface MessageFactory {

	/**
	 * Meta data of a message of this factory: identifier, type, class name and creation date.
	 */
	MessageMetaData getMessageMetaData(String messageIdentifier) throws EpiBaseException;

	/**
	 * Properties of a message of this factory, looked up by its identifier.
	 */
	MessageProperties getMessageProperties(String messageIdentifier) throws EpiBaseException;

	/**
	 * True when the message of another factory has been imported into this one.
	 */
	boolean isMessageImported(String messageIdentifier) throws EpiBaseException;

	/**
	 * Returns the identifier that the message of another factory has (or gets) once it is
	 * imported into this one.
	 */
	String getImportedMessageIdentifier(String messageIdentifier);

	/**
	 * Stores a copy of the message in this factory (see {@link Message#exportMessageTo}) and
	 * returns it.
	 *
	 * @param asNewMessage true to give the copy an identifier of its own, false to use
	 *            {@link #getImportedMessageIdentifier(String)}
	 */
	Message importMessage(Message message, boolean asNewMessage) throws EpiBaseException;
}
