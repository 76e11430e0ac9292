package emds.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream so that only the first call of {@link #close()} closes it; later calls do
 * nothing.
 */
public class IdempotentClosingStream extends FilterInputStream {

	private boolean closed = false;

	public IdempotentClosingStream(InputStream in) {
		super(in);
	}

	@Override
	public synchronized void close() throws IOException {
		if (!closed) {
			// Set before closing, so a close that fails is not tried again.
			closed = true;
			super.close();
		}
	}
}
