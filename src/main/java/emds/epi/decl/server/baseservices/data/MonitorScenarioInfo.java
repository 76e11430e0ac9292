package emds.epi.decl.server.baseservices.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.util.List;

/**
 * Description of a scenario for monitoring.
 */
public interface MonitorScenarioInfo {

	/**
	 * The identifier of the described scenario.
	 */
	public ScenarioIdentifier getScenarioID();


	public String getName();


	/**
	 * Returns the groups the scenario belongs to.
	 */
	public List<String> getGroups();
}
