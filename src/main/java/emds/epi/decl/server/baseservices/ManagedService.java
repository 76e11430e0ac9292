package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.Map;

/**
 * A service whose life cycle the server drives: it is started and stopped with the container and
 * the server, and told of each scenario that is deployed, redeployed or undeployed.
 */
public interface ManagedService extends Service {

	/**
	 * The name the service is known by. ManagedServiceBase returns the simple class name.
	 */
	public String getName();


	/**
	 * Called once when the container starts, before startup.
	 */
	public void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException;


	/**
	 * Called when the server starts, after startupContainer.
	 */
	public void startup(DeploymentManager deploymentManager) throws EpiBaseException;


	/**
	 * Called when the server stops, before shutdownContainer.
	 */
	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException;


	/**
	 * Called once when the container stops, after shutdown.
	 */
	public void shutdownContainer(DeploymentManager deploymentManager) throws EpiBaseException;


	/**
	 * Called with a scenario deployed for the first time. A scenario deployed already goes to
	 * onReDeploy instead.
	 */
	public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException;


	/**
	 * Called with the new version of a scenario that is deployed already.
	 */
	public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException;


	/**
	 * Gets only the identifier of the undeployed scenario, not the scenario itself.
	 */
	public void onUnDeploy(String scenarioIdentifier, DeploymentManager deploymentManager) throws EpiBaseException;


	/**
	 * Called when a deployed scenario has become active, after its deployment or redeployment.
	 */
	public void activateScenario(String scenarioIdentifier, DeploymentManager deploymentManager)
			throws EpiBaseException;


	/**
	 * Handles a command of the server that is not part of the standard life cycle (for example
	 * "SUSPEND" or "RESUME" of a scenario).
	 */
	public void onExtendedCommand(String action, Map<String, Object> details, DeploymentManager deploymentManager)
			throws EpiBaseException;
}
