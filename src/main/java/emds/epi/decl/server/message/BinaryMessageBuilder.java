package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

/**
 * Builds a message with binary (non XML) content.
 */
public interface BinaryMessageBuilder extends MessageBuilder {

	/**
	 * Reads the content from the stream and stores it with the content type.
	 */
	void loadBinaryMessage(String contentType, InputStream data) throws EpiBaseException;
}
