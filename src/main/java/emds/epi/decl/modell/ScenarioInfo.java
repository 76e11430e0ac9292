package emds.epi.decl.modell;

import java.util.List;

/**
 * Describes a deployed process scenario.
 */
public interface ScenarioInfo {

	/**
	 * @return the identifier of the scenario
	 */
	String getScenarioIdentifier();

	/**
	 * @return the name of the scenario
	 */
	String getName();

	/**
	 * @return the version tag of the deployed scenario
	 */
	String getVersion();

	/**
	 * @return the names of the groups the scenario belongs to
	 */
	List<String> getGroups();
}
