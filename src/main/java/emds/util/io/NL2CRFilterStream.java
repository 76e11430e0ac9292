package emds.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream with every new line character (LF, 0x0A) replaced by a carriage return (CR,
 * 0x0D).
 */
public class NL2CRFilterStream extends FilterInputStream {

	public NL2CRFilterStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int c = super.read();
		// The end-of-stream value -1 passes through unchanged.
		return c == '\n' ? '\r' : c;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int read = super.read(buffer, offset, length);
		// When read is -1 the loop does not run. A CR LF pair becomes CR CR.
		for (int i = offset; i < offset + read; i++) {
			if (buffer[i] == '\n') {
				buffer[i] = '\r';
			}
		}
		return read;
	}
}
