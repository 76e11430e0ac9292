package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * An element of a process scenario (process model, channel, service interface, message type, ...).
 */
public interface ScenarioElement {

	/**
	 * @return the reference to this element; the element types narrow it to a reference of their
	 *         own type
	 */
	@SuppressWarnings("rawtypes")
	Reference getReference();

	/**
	 * @return the qualified name of this element (see {@link Reference})
	 */
	QName getQualifiedName();

	/**
	 * @return the identifier of the scenario that holds this element
	 */
	String getProcessScenarioID();

	/**
	 * @return the name of this element
	 */
	String getName();
}
