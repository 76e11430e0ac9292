package emds.epi.decl.modell;

/**
 * Short description of a deployed scenario element, as listed without loading the element.
 *
 * @param <T> type of the element
 */
public interface ScenarioElementInfo<T extends ScenarioElement> {

	/**
	 * @return the reference to the element
	 */
	Reference<T> getReference();

	/**
	 * @return the name of the element
	 */
	String getName();
}
