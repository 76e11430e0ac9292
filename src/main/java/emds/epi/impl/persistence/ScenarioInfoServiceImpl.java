package emds.epi.impl.persistence;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ScenarioInfoService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The ScenarioInfoService (service "ScenarioInfoService"): describes the scenarios of the
 * PersistenceService for monitoring. The server knows no scenario rights of users, so every user
 * sees every deployed scenario.
 */
public class ScenarioInfoServiceImpl implements ScenarioInfoService, Service {

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
	}

	public void releaseService() {
	}

	/**
	 * @return the description of the deployed (else the last stored) version of the scenario, null
	 *         when it is unknown
	 */
	public MonitorScenarioInfo getScenarioInfo(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException {
		ScenarioInfo info = getPersistenceService().getScenarioInfo(scenarioIdentifier.getScenario());
		// An unknown scenario gives null rather than an exception.
		return info != null ? new Info(info) : null;
	}

	/**
	 * @return the deployed scenarios
	 */
	public List<MonitorScenarioInfo> getScenarios(String userReference) throws EpiBaseException {
		List<MonitorScenarioInfo> result = new ArrayList<MonitorScenarioInfo>();
		// The list is the same for every user, as the class comment states, and is empty when
		// nothing is deployed.
		for (ScenarioInfo info : getPersistenceService().getScenarios()) {
			result.add(new Info(info));
		}
		return result;
	}

	/**
	 * Looked up on every call rather than kept in a field, so this service holds no state of its
	 * own.
	 */
	private static PersistenceService getPersistenceService() {
		return ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
	}

	/**
	 * A snapshot taken when it is built: later changes to the ScenarioInfo's name are not seen.
	 */
	private static class Info implements MonitorScenarioInfo {
		private final ScenarioIdentifier scenarioID;

		private final String name;

		private final List<String> groups;

		Info(ScenarioInfo info) {
			scenarioID = new ScenarioIdentifier(info.getScenarioIdentifier());
			name = info.getName();
			// Kept as getGroups() returned it; this class makes no copy.
			groups = info.getGroups();
		}

		public ScenarioIdentifier getScenarioID() {
			return scenarioID;
		}

		public String getName() {
			return name;
		}

		public List<String> getGroups() {
			return groups;
		}
	}
}
