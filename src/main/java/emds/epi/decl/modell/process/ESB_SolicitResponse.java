package emds.epi.decl.modell.process;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;

/**
 * Calls a service provider of the enterprise service bus and waits for its response.
 */
public interface ESB_SolicitResponse extends Activity {

	/**
	 * @return the service provider
	 */
	Reference<ServiceProvider> getServiceProvider();

	/**
	 * @return the operation called
	 */
	Reference<ServiceInterface> getServiceOperation();
}
