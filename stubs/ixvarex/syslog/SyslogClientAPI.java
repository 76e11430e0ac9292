// Stand-in for the syslog client (outside code that cannot be had): its interface.
package ixvarex.syslog;

import java.util.List;

/**
 * Sends structured (RFC 5424) messages to the syslogs the client is configured with.
 */
public interface SyslogClientAPI {

	/**
	 * Returns the names of the configured syslogs.
	 */
	List<String> getSyslogNames();


	/**
	 * Sends the message to the named syslogs (all of them when the list is null or empty) and
	 * returns one result per syslog.
	 */
	List<SyslogInvocationResult> log(List<String> syslogNames, SyslogLevel level, String procId, String msgId, String message);


	/**
	 * Sends the message to the named syslog.
	 * 
	 * @throws RuntimeException when the syslog is unknown or sending fails
	 */
	void log(String syslogName, SyslogLevel level, String procId, String msgId, String message);
}
