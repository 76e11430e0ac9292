package emds.epi.decl.modell;

import java.util.List;

/**
 * One version of a process scenario.
 */
public interface ProcessScenario extends ProcessScenarioReader {

	/**
	 * @return the identifier of the scenario, the one its references carry
	 */
	String getUnqiueID();

	/**
	 * @param type type of the elements
	 * @return references to all elements of the given type in the scenario, also those that are
	 *         not deployed on their own
	 */
	<T extends ScenarioElement> List<Reference<T>> getAllElements(Class<T> type);
}
