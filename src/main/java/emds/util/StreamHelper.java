package emds.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Stream helpers. The string and object methods write a flag before the value, so that null is
 * written and read back as null.
 */
public class StreamHelper {

	private StreamHelper() {
	}

	public static void writeString(ObjectOutputStream out, String value) throws IOException {
		// The flag is written first so that null is told apart from any string.
		out.writeBoolean(value != null);
		if (value != null) {
			// writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
			out.writeUTF(value);
		}
	}

	/**
	 * Reads a string written by {@link #writeString}.
	 *
	 * @throws java.io.EOFException when the stream ends before the value
	 */
	public static String readString(ObjectInputStream in) throws IOException {
		// The reads must match the writes in order: the flag first, then the value.
		return in.readBoolean() ? in.readUTF() : null;
	}

	public static void writeObject(ObjectOutputStream out, Object value) throws IOException {
		out.writeBoolean(value != null);
		if (value != null) {
			out.writeObject(value);
		}
	}

	/**
	 * Reads an object written by {@link #writeObject}.
	 */
	public static Object readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		return in.readBoolean() ? in.readObject() : null;
	}

	/**
	 * Reads the rest of the stream (for a zip stream: the rest of the current entry) and leaves the
	 * stream open.
	 */
	public static byte[] readContentLeaveInOpen(InputStream in) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// This blocks until the stream ends, and the whole rest is held in memory.
		while ((read = in.read(buffer)) >= 0) {
			content.write(buffer, 0, read);
		}
		return content.toByteArray();
	}

	/**
	 * Unpacks gzip data from the stream into the buffer, up to the length of the buffer.
	 *
	 * @return the number of bytes unpacked
	 */
	public static int readByteArrayAsZip(InputStream in, byte[] buffer) throws IOException {
		// The constructor reads the gzip header and throws a ZipException when the data is not
		// gzip. The wrapper is not closed, so the stream stays open.
		GZIPInputStream gzipIn = new GZIPInputStream(in);
		int length = 0;
		int read;
		// Stops once the buffer is full, even if more data follows, or at the end of the data.
		while (length < buffer.length && (read = gzipIn.read(buffer, length, buffer.length - length)) >= 0) {
			length += read;
		}
		return length;
	}
}
