package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.Map;

/**
 * The cluster-wide face of a managed service: it creates the service of this node
 * (createLocalService, a ManagedService), hands it the configuration and every life cycle step,
 * and offers it to cluster commands through getLocalService. Subclasses forward the calls of the
 * service interface, to other nodes where needed through the ClusterService.
 */
public abstract class ManagedClusterService<T> implements ManagedService, LocalClusterService<T> {

	/**
	 * Null until loadConfiguration runs. Every forwarding call before it fails with a
	 * NullPointerException, so loadConfiguration must come first.
	 */
	private T localService;

	/**
	 * Creates the service of this node.
	 */
	protected abstract T createLocalService();

	public T getLocalService() {
		return localService;
	}

	/**
	 * The service of this node as managed service.
	 */
	private ManagedService local() {
		// createLocalService must return a ManagedService; T does not enforce it, and any other
		// object fails here with a ClassCastException.
		return (ManagedService) localService;
	}

	public String getName() {
		return local().getName();
	}

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		// Each call creates a new local service that replaces the one before, so the configuration
		// always reaches a fresh instance.
		localService = createLocalService();
		local().loadConfiguration(configurationElement);
	}

	public void releaseService() {
		local().releaseService();
	}

	public void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException {
		local().startupContainer(deploymentManager);
	}

	public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
		local().startup(deploymentManager);
	}

	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {
		local().shutdown(deploymentManager);
	}

	public void shutdownContainer(DeploymentManager deploymentManager) throws EpiBaseException {
		local().shutdownContainer(deploymentManager);
	}

	public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
		local().onDeploy(scenario, deploymentManager);
	}

	public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
		local().onReDeploy(scenario, deploymentManager);
	}

	public void onUnDeploy(String scenarioIdentifier, DeploymentManager deploymentManager) throws EpiBaseException {
		local().onUnDeploy(scenarioIdentifier, deploymentManager);
	}

	public void activateScenario(String scenarioIdentifier, DeploymentManager deploymentManager)
			throws EpiBaseException {
		local().activateScenario(scenarioIdentifier, deploymentManager);
	}

	public void onExtendedCommand(String action, Map<String, Object> details, DeploymentManager deploymentManager)
			throws EpiBaseException {
		local().onExtendedCommand(action, details, deploymentManager);
	}
}
