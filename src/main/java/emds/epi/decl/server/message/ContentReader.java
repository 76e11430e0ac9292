package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * Reads the content of one stored message; {@link #finish()} ends the reading.
 */
public interface ContentReader {

	/**
	 * Binds the reader to the stored message given by the meta data and its properties.
	 */
	void initialize(ContentProvider contentProvider, MessageMetaData metaData, Properties props,
			MessageProperties messageProps) throws EpiBaseException;

	QName getMessageType();

	MessageProperties getMessageProperties();

	/**
	 * True for mass data, whose content is kept in pages (see Message.isMassData).
	 */
	boolean isMassdata();

	/**
	 * True when the content can be read through a channel of the class (for example an
	 * InputStream).
	 */
	<T> boolean supportsInputChannel(Class<T> readerClass);

	<T> T getInputChannel(Class<T> readerClass) throws EpiBaseException;

	void finish() throws EpiBaseException;
}
