package emds.epi.decl.modell.process;

import emds.epi.decl.server.timer.Timing;

/**
 * A timer.
 */
public interface TimerTrigger extends Trigger {

	/**
	 * @return when the timer fires
	 */
	Timing getTiming();

	/**
	 * @return whether fired events survive a restart (persistent timer)
	 */
	boolean isPreserveEvents();
}
