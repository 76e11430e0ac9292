package emds.epi.decl.server.baseservices;

/**
 * Environment settings of the server: named parameters that may change while the server runs.
 */
public interface EnvironmentSettingsService {

	/**
	 * Returns the value of the parameter, or null when it is not set.
	 */
	public String getParameterValue(String name);


	/**
	 * Returns the value, or the default value when the parameter is not set.
	 */
	public String getParameterValueWithDefault(String name, String defaultValue);


	/**
	 * Like getParameterValueWithDefault, with the value read as a long.
	 */
	public long getLongParameterValueWithDefault(String name, long defaultValue);


	/**
	 * Like getParameterValueWithDefault, with the value read as an int.
	 */
	public int getIntParameterValueWithDefault(String name, int defaultValue);


	/**
	 * Registers a listener that is told of every change of the settings.
	 */
	public void registerListener(EnvironmentSettingListener listener);
}
