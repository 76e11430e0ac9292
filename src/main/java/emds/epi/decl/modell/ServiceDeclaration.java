package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * Declares a service of the enterprise service bus.
 */
public interface ServiceDeclaration extends ScenarioElement {

	/**
	 * @return the name under which the service interface is published
	 */
	QName getPublicInterfaceName();
}
