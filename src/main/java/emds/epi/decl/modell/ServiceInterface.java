package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * An operation (message interface) of a service; signals are published under its public name.
 */
public interface ServiceInterface extends ScenarioElement {

	/**
	 * @return the name under which signals of this interface are published
	 */
	QName getPublicSignalName();
}
