package emds.epi.impl.serverstate;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Companion of one deployment or server operation: carries the parameters the operation was
 * started with and logs the report entries the services write while they carry it out.
 */
public class DeploymentManager {

	private static final Logger logger = Logger.getLogger("emds.epi");

	private final Map<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * Sets a parameter of the operation (e.g. "TIMING" for a suspend that includes the timers).
	 */
	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/**
	 * Returns the parameter of the operation, or the default value when it was not given.
	 */
	public <T> T getParameter(String name, Class<T> type, T defaultValue) {
		Object value = parameters.get(name);
		// A value stored as null counts as absent and yields the default. A value of another type
		// fails here with a ClassCastException.
		return value == null ? defaultValue : type.cast(value);
	}

	/**
	 * Adds an entry to the report of the operation, which is the log.
	 *
	 * @param level  the level of the entry, e.g. DeploymentInfo.INFO (the only level)
	 * @param source the component that writes the entry
	 */
	public void addEntry(int level, String source, String text) {
		// The level is not used: every entry is logged at INFO, prefixed with its source.
		logger.info(source + ": " + text);
	}
}
