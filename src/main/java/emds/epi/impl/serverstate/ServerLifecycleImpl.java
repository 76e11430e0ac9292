package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.state.ServerLifecycle;

/**
 * The run state of the server. The shutdown is in progress from the call of shutdown on this
 * service (configured as the last service, that is the first shutdown of the server) until the
 * service is released, when the server is stopped.
 */
public class ServerLifecycleImpl extends ManagedServiceBase implements ServerLifecycle {

	/**
	 * Volatile because other threads poll the state while the shutdown runs on the stopping
	 * thread.
	 */
	private volatile boolean shutdownInProgress = false;

	private volatile boolean stopped = false;

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) {
	}

	@Override
	public void shutdown(DeploymentManager deploymentManager) {
		shutdownInProgress = true;
	}

	@Override
	public void releaseService() {
		// Stopped is set before the flag is cleared. A thread that reads shutdownInProgress as
		// false after the shutdown began then reads stopped as true.
		stopped = true;
		shutdownInProgress = false;
	}

	@Override
	public boolean isShutdownInProgress() {
		return shutdownInProgress;
	}

	@Override
	public boolean isStopped() {
		return stopped;
	}

	@Override
	public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	@Override
	public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	@Override
	public void onUnDeploy(String scenarioIdentifier, DeploymentManager deploymentManager) throws EpiBaseException {
	}
}
