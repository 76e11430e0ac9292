// Stand-in for the syslog client (outside code that cannot be had): outcome of sending a message to one syslog.
package ixvarex.syslog;

/**
 * Outcome of sending a message to one syslog.
 */
public interface SyslogInvocationResult {

	/**
	 * Returns the reason when the syslog is not known or not usable, else null.
	 */
	String getErrorMessage();


	/**
	 * Returns the failure of sending, else null.
	 */
	Throwable getThrowable();


	/**
	 * Returns a text describing the outcome, for the log.
	 */
	String getLogMessage();
}
