package emds.epi.decl.server.timer;

import java.io.Serializable;
import java.util.Date;

/**
 * When a timer fires.
 */
public interface Timing extends Serializable {

	/**
	 * Returns the first point in time after the given one at which the timer fires, or null when
	 * it fires no more.
	 */
	public Date getNextExecution(Date after);
}
