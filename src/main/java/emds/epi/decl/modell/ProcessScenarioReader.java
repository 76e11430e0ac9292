package emds.epi.decl.modell;

import java.util.List;

/**
 * Read access to the elements of one process scenario; the PersistenceService hands it out per
 * scenario identifier.
 */
public interface ProcessScenarioReader {

	/**
	 * @return the name of the scenario
	 */
	String getName();

	/**
	 * @param type type of the elements
	 * @return references to the elements of the given type that the scenario deploys
	 */
	<T extends ScenarioElement> List<Reference<T>> getElements(Class<T> type);

	/**
	 * Resolves a reference.
	 *
	 * @param reference reference to an element of this scenario
	 * @return the element, or null if the scenario holds no such element
	 */
	<T extends ScenarioElement> T load(Reference<T> reference);
}
