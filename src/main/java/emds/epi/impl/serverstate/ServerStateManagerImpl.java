package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.ServerStateManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells the registered listeners about the actions of the server. When the container shuts down
 * (shutdownContainer) they are told "CONTAINER.SHUTDOWN"; configured early, this comes after the
 * services configured later have shut down, while the database is still open.
 */
public class ServerStateManagerImpl extends ManagedServiceBase implements ServerStateManager {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	private static final String CONTAINER_SHUTDOWN = "CONTAINER.SHUTDOWN";

	/**
	 * Copy on write, so a listener may register while a notification runs. The loop goes over the
	 * listeners as they were when it began.
	 */
	private final List<ServerActionListener> listeners = new CopyOnWriteArrayList<ServerActionListener>();

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) {
	}

	@Override
	public void registerGeneralStateListener(ServerActionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Tells every listener about the action; a listener that fails is logged and the others are
	 * still told.
	 */
	private void notifyServerAction(String action, Map<String, Object> details, DeploymentManager deploymentManager) {
		for (ServerActionListener listener : listeners) {
			try {
				listener.notifyServerAction(action, details, deploymentManager);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Listener " + listener + " failed on the server action " + action, e);
			}
		}
	}

	@Override
	public void shutdownContainer(DeploymentManager deploymentManager) {
		// Runs when the server calls shutdownContainer. By then every service has run shutdown,
		// and the services configured later have run shutdownContainer.
		notifyServerAction(CONTAINER_SHUTDOWN, Collections.<String, Object>emptyMap(), deploymentManager);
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

	@Override
	public void releaseService() {
		// After the release no listener is told anything.
		listeners.clear();
	}
}
