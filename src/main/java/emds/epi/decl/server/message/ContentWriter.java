package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.OutputStream;
import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * Writes the content of one message into its store; {@link #finish()} stores it,
 * {@link #close()} frees the resources.
 */
public interface ContentWriter {

	/**
	 * Binds the writer to the content provider and to the meta data of the new message.
	 */
	void initialize(ContentProvider contentProvider, MessageMetaData metaData, Properties props)
			throws EpiBaseException;

	void setMessageType(QName messageType);

	MessageProperties getMessageProperties();

	MessageMetaData getMessageMetaData();

	OutputStream getOutputStream() throws EpiBaseException;

	/**
	 * True when the content can be written through a channel of the class (for example an
	 * OutputStream).
	 */
	<T> boolean supportsOutputChannel(Class<T> builderClass);

	<T> T getOutputChannel(Class<T> builderClass) throws EpiBaseException;

	/**
	 * Stores the written content; close is still needed afterwards to free the resources.
	 */
	void finish() throws EpiBaseException;

	void close();
}
