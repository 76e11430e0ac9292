package emds.epi.decl.server.processengine.monitor;

import java.util.Map;

/**
 * Receives the describing data of a message while its content is serialized by
 * {@link ProcessMonitoring#getMessageData(String, java.io.OutputStream, ContentHandler, long)}.
 */
public interface ContentHandler {

	/**
	 * Receives the content type of the message whose content is written to the output stream.
	 */
	void setContentType(String contentType);

	/**
	 * Called only when the length of the content is known.
	 */
	void setContentLength(int contentLength);

	/**
	 * Receives the character encoding of the message content.
	 */
	void setEncoding(String encoding);

	/**
	 * Called with the message properties right before the content is written.
	 */
	void startSerialization(Map<String, String> messageProps);
}
