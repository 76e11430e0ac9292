package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * Provides a declared service of the enterprise service bus.
 */
public interface ServiceProvider extends ScenarioElement {

	/**
	 * @return the name under which the provider is published
	 */
	QName getPublicProviderName();

	/**
	 * @return the declaration of the provided service
	 */
	Reference<ServiceDeclaration> getServiceDeclaration();
}
