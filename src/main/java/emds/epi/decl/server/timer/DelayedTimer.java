/*
 * One firing time is fixed at construction, and it is reported only while it lies after the asked
 * time.
 */
package emds.epi.decl.server.timer;

import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.Date;

/**
 * Timing that fires once, the given delay after it was created.
 */
public class DelayedTimer implements Timing {
	private static final long serialVersionUID = 1L;

	private final long executionTime;


	public DelayedTimer(TimeUnit unit, int delay) {
		this.executionTime = System.currentTimeMillis() + new Duration(delay, unit).getMillis();
	}


	public Date getNextExecution(Date after) {
		// Example: created at 1000 with a 500 ms delay, it returns 1500 when asked after 1400, and
		// null when asked after 1500.
		if (executionTime > after.getTime()) {
			return new Date(executionTime);
		}
		return null;
	}
}
