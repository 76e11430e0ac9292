package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * Runs timer jobs when their timings fire; there is one service per quality of service (volatile
 * or persistent jobs).
 */
public interface TimerService {

	/**
	 * Registers a job that runs when the timing fires.
	 */
	public void registerTimerJob(TimerJob job, Timing timing) throws EpiBaseException;


	/**
	 * Registers a job that runs when the named timing fires; the job follows the pause and resume
	 * of that timing.
	 */
	public void registerTimerJob(TimerJob job, QName timingName, Timing timing, TimingDesc description)
			throws EpiBaseException;


	/**
	 * Returns true when a job with the identifier is registered.
	 */
	public boolean checkJobExistence(String jobIdentifier) throws EpiBaseException;


	/**
	 * Removes the job with the identifier.
	 */
	public void unRegisterTimerEvent(String jobIdentifier) throws EpiBaseException;
}
