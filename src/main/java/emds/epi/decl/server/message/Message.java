package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A message held by the {@link MessageStore}: its properties and its content, which can be read
 * in several representations.
 */
public interface Message extends QualityOfServiceAdapter<Message> {

	/**
	 * The identifier by which the message store finds the message again
	 * ({@link MessageStore#getMessageByReference(String)}).
	 */
	String getMessageID();

	/**
	 * The properties of the message, which also give its message type.
	 */
	MessageProperties getProperties();

	/**
	 * The quality of service of the message; makePersistent returns its persistent form.
	 */
	QualityOfService getQualityOfService();

	/**
	 * True when the content is kept in pages because of its size.
	 */
	boolean isMassData();

	/**
	 * True when the content is structured (XML) data.
	 */
	boolean isStructured();

	/**
	 * Returns the content in the representation asked for (for example
	 * {@link StreamRepresentation}, {@link DOMRepresentation}), or null when the message cannot
	 * offer it.
	 */
	<T> T getContent(Class<T> representationClass) throws EpiBaseException;

	/**
	 * Copies the message into the store of the factory and returns the copy.
	 *
	 * @param asNewMessage true to give the copy an identity of its own, false to import it under
	 *            the identifier the factory derives from this message
	 */
	Message exportMessageTo(MessageFactory target, boolean asNewMessage) throws EpiBaseException;
}
