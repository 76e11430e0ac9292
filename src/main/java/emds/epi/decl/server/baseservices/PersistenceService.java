package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioInfo;

import java.util.List;

/**
 * Stores the deployed scenarios and gives access to them and their elements.
 */
public interface PersistenceService {

	/**
	 * Returns the provider that loads the stored elements of the given type.
	 */
	public <T extends ScenarioElement> PersistenceProvider<T> getPersistenceProvider(Class<T> type);


	/**
	 * Returns the deployed version of the scenario.
	 */
	public ProcessScenario getProcessScenario(String scenarioIdentifier) throws EpiBaseException;


	/**
	 * Returns a reader on the deployed version of the scenario.
	 */
	public ProcessScenarioReader getProcessScenarioReader(String scenarioIdentifier) throws EpiBaseException;


	/**
	 * Returns the deployed scenarios.
	 */
	public List<ScenarioInfo> getScenarios() throws EpiBaseException;


	/**
	 * Returns the information of one scenario. getScenarioHistory gives every stored version.
	 */
	public ScenarioInfo getScenarioInfo(String scenarioIdentifier) throws EpiBaseException;


	/**
	 * Returns every stored version of the scenario.
	 */
	public List<ScenarioInfo> getScenarioHistory(String scenarioIdentifier) throws EpiBaseException;
}
