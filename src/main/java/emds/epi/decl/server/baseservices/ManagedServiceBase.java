package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.Map;

/**
 * Base of managed services: the life cycle steps a service does not take part in do nothing.
 */
public abstract class ManagedServiceBase implements ManagedService {

	/**
	 * Returns the simple class name of the service.
	 */
	public String getName() {
		// Services of classes with the same simple name in different packages get the same name.
		return getClass().getSimpleName();
	}


	/**
	 * Empty defaults. Each subclass must still implement onDeploy, onReDeploy, onUnDeploy,
	 * releaseService and loadConfiguration.
	 */
	public void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException {
	}


	public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
	}


	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {
	}


	public void shutdownContainer(DeploymentManager deploymentManager) throws EpiBaseException {
	}


	public void activateScenario(String scenarioIdentifier, DeploymentManager deploymentManager)
			throws EpiBaseException {
	}


	public void onExtendedCommand(String action, Map<String, Object> details, DeploymentManager deploymentManager)
			throws EpiBaseException {
	}
}
