package emds.epi.decl.modell.process;

import java.util.List;

/**
 * Writes a log entry.
 */
public interface LogTrigger extends Trigger {

	/**
	 * @return the text of the entry, with parameter placeholders
	 */
	String getLogFormat();

	/**
	 * @return "SEVERE", "WARNING" or "INFO"
	 */
	String getLogLevel();

	/**
	 * @return whether the entry goes to the process log
	 */
	boolean isProcessLog();

	/**
	 * @return whether the entry goes to the scenario log
	 */
	boolean isScenarioLog();

	/**
	 * @return whether the entry is published as an event
	 */
	boolean isEventLog();

	/**
	 * @return whether the entry goes to the server log
	 */
	boolean isOrchestraLog();

	/**
	 * @return whether the entry goes to syslog
	 */
	boolean isSysLog();

	/**
	 * @return whether syslog entries are queued instead of sent at once
	 */
	boolean isEnqueueSysLog();

	/**
	 * @return the names of the syslog targets
	 */
	List<String> getSysLogTargets();
}
