package emds.epi.decl.server.baseservices;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;

import java.util.List;

/**
 * Describes the scenarios for monitoring.
 */
public interface ScenarioInfoService {

	/**
	 * Returns the description of the scenario, or null when it is unknown.
	 */
	public MonitorScenarioInfo getScenarioInfo(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException;


	/**
	 * Returns the scenarios the user may see.
	 */
	public List<MonitorScenarioInfo> getScenarios(String userReference) throws EpiBaseException;
}
