package emds.epi.impl.util;

import java.sql.Blob;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Releases resources in finally blocks: null is ignored and a failure is only logged, so that it
 * never hides the outcome of the work before.
 */
public final class ResourceHelper {

	private static final Logger logger = Logger.getLogger("emds.epi.util");

	private ResourceHelper() {
	}

	/**
	 * Closes a stream, statement, result set or any other closable resource.
	 */
	public static void close(AutoCloseable resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		} catch (Exception e) {
			// FINE keeps close failures out of the usual log output.
			logger.log(Level.FINE, "Failed to close " + resource, e);
		}
	}

	/**
	 * XMLStreamReader and XMLStreamWriter are not AutoCloseable, hence their own overloads.
	 * Closing them does not close the underlying stream, which must be closed on its own.
	 */
	public static void close(XMLStreamReader reader) {
		if (reader == null) {
			return;
		}
		try {
			reader.close();
		} catch (XMLStreamException e) {
			logger.log(Level.FINE, "Failed to close XML reader", e);
		}
	}

	public static void close(XMLStreamWriter writer) {
		if (writer == null) {
			return;
		}
		try {
			writer.close();
		} catch (XMLStreamException e) {
			logger.log(Level.FINE, "Failed to close XML writer", e);
		}
	}

	/**
	 * Frees the resources a blob holds.
	 */
	public static void free(Blob blob) {
		if (blob == null) {
			return;
		}
		try {
			blob.free();
		} catch (Exception e) {
			logger.log(Level.FINE, "Failed to free blob", e);
		}
	}
}
