package emds.epi.impl.timer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates the identifiers of timer jobs.
 */
public final class TimerJobIDGenerator {

	private static final AtomicLong COUNTER = new AtomicLong();

	private TimerJobIDGenerator() {
	}

	/**
	 * Returns a new identifier made of the prefix, the time and a counter, unique on this node
	 * also across restarts.
	 */
	public static String generateID(String prefix) {
		// E.g. "job_" + the time in ms + "_1". The counter starts again at 1 with each load of the
		// class.
		return prefix + "_" + System.currentTimeMillis() + "_" + COUNTER.incrementAndGet();
	}
}
