/*
 * Keeps the server's settings in one concurrent map. loadConfiguration replaces the map's content
 * from the configuration element. The getters read it, with optional defaults and number parsing.
 * changeSettings writes into it and then passes a read-only copy of the changes to each listener
 * registered so far.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ConfigurationUtil;
import emds.epi.decl.server.baseservices.EnvironmentSettingListener;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.Service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Environment settings of the server: the parameters of its configuration element at start, e.g.
 * "ProcessEngine.process.log.threads" or "Housekeeping.ProcessCleanup.SUCCESS.cleanup" ("7,DAY").
 * They are changed while the server runs through changeSettings, which tells every registered
 * listener.
 */
public class EnvironmentSettingsServiceImpl implements EnvironmentSettingsService, Service {

	/**
	 * ConcurrentHashMap accepts no null values, so loading skips parameters without a value and
	 * changeSettings turns a null value into a removal; a present key therefore never maps to
	 * null.
	 */
	private final Map<String, String> parameters = new ConcurrentHashMap<String, String>();

	/**
	 * Copy-on-write, so the notification loop walks a snapshot while other threads register
	 * listeners or the service releases them.
	 */
	private final List<EnvironmentSettingListener> listeners = new CopyOnWriteArrayList<EnvironmentSettingListener>();

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) {
		// Clearing first drops settings that the new configuration no longer contains.
		parameters.clear();
		for (Map.Entry<String, String> parameter : ConfigurationUtil.getParameters(configurationElement).entrySet()) {
			if (parameter.getValue() != null) {
				parameters.put(parameter.getKey(), parameter.getValue());
			}
		}
	}

	@Override
	public String getParameterValue(String name) {
		return parameters.get(name);
	}

	@Override
	public String getParameterValueWithDefault(String name, String defaultValue) {
		return parameters.getOrDefault(name, defaultValue);
	}

	@Override
	public long getLongParameterValueWithDefault(String name, long defaultValue) {
		String value = parameters.get(name);
		// The value is trimmed first, so " 30 " gives 30; a value that is no number, such as
		// "7,DAY", throws NumberFormatException instead of yielding the default.
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}

	@Override
	public int getIntParameterValueWithDefault(String name, int defaultValue) {
		String value = parameters.get(name);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	@Override
	public void registerListener(EnvironmentSettingListener listener) {
		listeners.add(listener);
	}

	/**
	 * Changes settings (a null value removes the setting) and tells every listener which ones
	 * changed.
	 */
	public void changeSettings(Map<String, String> changed) {
		for (Map.Entry<String, String> parameter : changed.entrySet()) {
			if (parameter.getValue() == null) {
				parameters.remove(parameter.getKey());
			} else {
				parameters.put(parameter.getKey(), parameter.getValue());
			}
		}
		// The copy keeps null values, so listeners see removed settings as keys mapped to null; it
		// is detached from the caller's map and no listener can change it.
		Map<String, String> notification = Collections.unmodifiableMap(new HashMap<String, String>(changed));
		for (EnvironmentSettingListener listener : listeners) {
			// Listeners run in the calling thread after every setting is written; an exception
			// from one leaves the later listeners without the notification.
			listener.settingsChanged(notification);
		}
	}

	@Override
	public void releaseService() {
		// Settings stay readable after release; only notifications stop.
		listeners.clear();
	}
}
