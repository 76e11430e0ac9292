package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;

import java.util.List;

/**
 * Loads the stored scenario elements of one type.
 */
public interface PersistenceProvider<T extends ScenarioElement> {

	/**
	 * Loads the element in the deployed version of its scenario.
	 */
	public T loadElementByID(Reference<? extends ScenarioElement> reference) throws EpiBaseException;


	/**
	 * Loads the element in the given version of its scenario.
	 */
	public T loadElementByID(Reference<? extends ScenarioElement> reference, String version) throws EpiBaseException;


	/**
	 * Loads the element in the last stored version of its scenario, also after it was undeployed.
	 */
	public T loadLastElementByID(Reference<? extends ScenarioElement> reference) throws EpiBaseException;


	/**
	 * Loads all elements of this type in the given version of the scenario.
	 */
	public List<T> loadScenarioElements(String scenarioIdentifier, String version) throws EpiBaseException;


	/**
	 * Lists the elements of this type in the deployed version of the scenario.
	 */
	public List<ScenarioElementInfo<T>> listDeployedScenarioElementsWithInfo(String scenarioIdentifier)
			throws EpiBaseException;
}
