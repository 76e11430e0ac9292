package emds.epi.decl.server.message;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The content of a message as a stream of bytes.
 */
public interface StreamRepresentation extends ContentRepresentation {

	/**
	 * Content type of the bytes that writeTo writes.
	 */
	String getContentType();

	String getEncoding();

	/**
	 * Returns the length in bytes, or a negative value when it is not known.
	 */
	long getContentLength();

	/**
	 * Writes the whole content to the stream.
	 */
	void writeTo(OutputStream out) throws IOException;
}
