package emds.epi.impl.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.esb.ExternalService;
import emds.epi.decl.server.esb.ExternalServiceRegistry;

/**
 * Service "ExternalServiceRegistry": the client of a service that a service task calls, a service
 * provider or a service declaration of a deployed scenario (ServiceClient).
 */
public class ExternalServiceRegistryImpl implements ExternalServiceRegistry, Service {

	public ExternalService getServiceClient(Reference<? extends ScenarioElement> service) throws EpiBaseException {
		// Each call gets a new client, and no port name means any provider port
		// (ServiceClient.ANONYMOUS).
		return new ServiceClient(service, null);
	}

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
	}

	public void releaseService() {
	}
}
