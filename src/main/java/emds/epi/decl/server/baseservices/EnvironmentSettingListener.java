package emds.epi.decl.server.baseservices;

import java.util.Map;

/**
 * Is told when environment settings change.
 */
public interface EnvironmentSettingListener {

	/**
	 * Called with the changed parameters, by name, and their new values.
	 */
	public void settingsChanged(Map<String, String> parameters);
}
