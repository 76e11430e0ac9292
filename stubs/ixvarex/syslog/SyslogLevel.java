// Stand-in for the syslog client (outside code that cannot be had): severity of a syslog message.
package ixvarex.syslog;

import org.productivity.java.syslog4j.SyslogConstants;

/**
 * Severity of a syslog message.
 */
public enum SyslogLevel {
	ERROR(SyslogConstants.LEVEL_ERROR),
	WARN(SyslogConstants.LEVEL_WARN),
	NOTICE(SyslogConstants.LEVEL_NOTICE);

	private final int level;


	private SyslogLevel(int level) {
		this.level = level;
	}


	/**
	 * Returns the syslog severity code.
	 */
	public int getLevel() {
		return level;
	}
}
