package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Date;

import javax.xml.namespace.QName;

/**
 * The storage behind a persistent message factory: keeps the meta data and the properties of the
 * messages; their content is read and written by a {@link ContentReader} and a
 * {@link ContentWriter}.
 */
public interface ContentProvider {

	/**
	 * Creates the meta data of a new message.
	 */
	MessageMetaData writeMetaData(String messageIdentifier, QName messageType, String className, Date createDate)
			throws EpiBaseException;

	/**
	 * Fails when the message is not stored.
	 */
	MessageMetaData loadMetaData(String messageIdentifier) throws EpiBaseException;

	/**
	 * Stores the properties of the message created by writeMetaData.
	 */
	void writeProperties(MessageMetaData metaData, MessageProperties messageProperties) throws EpiBaseException;

	/**
	 * Reads the properties of a stored message of the given type.
	 */
	MessageProperties loadProperties(String messageIdentifier, QName messageType) throws EpiBaseException;

	/**
	 * Tells whether the message is stored, where loadMetaData would fail instead.
	 */
	boolean isMessageAvailable(String messageIdentifier) throws EpiBaseException;
}
