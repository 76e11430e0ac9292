package emds.epi.impl.serverstate;

import emds.epi.decl.server.deployment.data.DeploymentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Companion of one deployment or server operation: carries the parameters the operation was
 * started with and collects the report entries the services write while they carry it out.
 */
public class DeploymentManager {

	private final Map<String, Object> parameters = new HashMap<String, Object>();

	private final List<DeploymentInfo> entries = new ArrayList<DeploymentInfo>();

	public DeploymentManager() {
	}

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
		return value == null ? defaultValue : type.cast(value);
	}

	/**
	 * Adds an entry to the report of the operation.
	 *
	 * @param level  the level of the entry, e.g. DeploymentInfo.INFO
	 * @param source the component that writes the entry
	 */
	public synchronized void addEntry(int level, String source, String text) {
		entries.add(new DeploymentInfo(level, source, text));
	}

	/**
	 * Returns the report of the operation in the order it was written.
	 */
	public synchronized List<DeploymentInfo> getEntries() {
		return Collections.unmodifiableList(new ArrayList<DeploymentInfo>(entries));
	}
}
