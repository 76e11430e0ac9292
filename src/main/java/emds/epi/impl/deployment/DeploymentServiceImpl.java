package emds.epi.impl.deployment;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ConfigurationUtil;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.ScenarioLifeCycleManager;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.persistence.PersistenceServiceImpl;
import emds.epi.impl.serverstate.DeploymentManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DeploymentService (service "DeploymentService"). A scenario file is handed to the
 * PersistenceService, which stores it as a new version; then every ManagedService, in start order,
 * is told onDeploy (new scenario) or onReDeploy (changed scenario) in the same unit of work, and
 * after its commit activateScenario. When a service fails, the unit of work is rolled back (the old
 * version stays deployed) and the services that had taken the new version are given the old one
 * back. Undeploy tells each service onUnDeploy in reverse order and marks the scenario undeployed;
 * suspend and resume are extended commands to every service. While life cycle jobs forbid an
 * operation on a scenario, the operation waits for them up to the configured time.
 * <p>
 * When it starts, it deploys each scenario file (*.xml) of its deployment folder and watches the
 * folder: a file put there or changed is deployed, the scenario of a file removed is undeployed. It
 * must come after the services that take part in a deployment in the configuration, since it deploys
 * when it starts.
 */
public class DeploymentServiceImpl extends ManagedServiceBase implements DeploymentService {
	private static Logger logger = Logger.getLogger("emds.epi");

	/** parameter: the deployment folder */
	static final String PARAMETER_FOLDER = "deployment.folder";

	/** parameter: milliseconds between two looks at the deployment folder */
	static final String PARAMETER_SCAN_INTERVAL = "deployment.scan.interval";

	/** parameter: seconds an operation waits for the life cycle jobs that forbid it */
	static final String PARAMETER_WAIT = "deployment.wait";

	/** milliseconds between two checks whether pending life cycle jobs still forbid an operation */
	private static final long POLL_INTERVAL = 200;

	private final ScenarioLifeCycleManagerImpl lifeCycleManager = new ScenarioLifeCycleManagerImpl();

	/** deployment operations run one at a time */
	private final Object operationLock = new Object();

	private File folder;

	private long scanInterval;

	private long waitMillis;

	private DeploymentFolderWatcher watcher;


	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		folder = new File(ConfigurationUtil.getParameterValue(configurationElement, PARAMETER_FOLDER, "./data/deploy"));
		scanInterval = Long.parseLong(ConfigurationUtil.getParameterValue(configurationElement,
				PARAMETER_SCAN_INTERVAL, "1000"));
		// Configured in seconds: the default 60 gives 60000 milliseconds, about 300 polls of 200
		// milliseconds.
		waitMillis = 1000 * Long.parseLong(ConfigurationUtil.getParameterValue(configurationElement,
				PARAMETER_WAIT, "60"));
	}


	public void releaseService() {
	}


	public ScenarioLifeCycleManager getScenarioLifeCycleManager() {
		return lifeCycleManager;
	}


	/**
	 * Reloads the stored life cycle jobs and starts running them, deploys the scenario files of the
	 * deployment folder and starts watching it.
	 */
	@Override
	public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
		// Jobs are reloaded and running before any file is deployed, so their refusals already
		// apply to the first deployments.
		lifeCycleManager.aquireReloadFromDatabase();
		lifeCycleManager.start();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new TechnicalException("Cannot create the deployment folder " + folder.getAbsolutePath(), false);
		}
		watcher = new DeploymentFolderWatcher(this, folder, scanInterval);
		watcher.deployAll();
		watcher.start();
		logger.info("Deployment folder " + folder.getAbsolutePath() + " is watched");
	}


	@Override
	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {
		if (watcher != null) {
			// The watcher stops first, so no deployment starts while the job thread is stopping.
			watcher.stop();
			watcher = null;
		}
		lifeCycleManager.stop();
	}


	public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) {
	}


	public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) {
	}


	public void onUnDeploy(String scenarioIdentifier, DeploymentManager deploymentManager) {
	}


	public String deploy(File scenarioFile) throws EpiBaseException {
		try {
			return deploy(Files.readAllBytes(scenarioFile.toPath()));
		} catch (IOException e) {
			throw new TechnicalException("Cannot read the scenario file " + scenarioFile, e, true);
		}
	}


	public String deploy(byte[] scenarioContent) throws EpiBaseException {
		// The lock is held while waiting too, so other deployment operations and extended commands
		// wait behind this one. The deadline covers all retries together.
		synchronized (operationLock) {
			long deadline = System.currentTimeMillis() + waitMillis;
			while (true) {
				try {
					return deployOnce(scenarioContent);
				} catch (PendingJobsException e) {
					waitBeforeRetry(deadline, e);
				}
			}
		}
	}


	public void undeploy(String scenarioIdentifier) throws EpiBaseException {
		synchronized (operationLock) {
			long deadline = System.currentTimeMillis() + waitMillis;
			while (true) {
				try {
					undeployOnce(scenarioIdentifier);
					return;
				} catch (PendingJobsException e) {
					waitBeforeRetry(deadline, e);
				}
			}
		}
	}


	public void suspend(String scenarioIdentifier) throws EpiBaseException {
		extendedCommand("SUSPEND", scenarioIdentifier);
	}


	public void resume(String scenarioIdentifier) throws EpiBaseException {
		extendedCommand("RESUME", scenarioIdentifier);
	}


	/**
	 * Stores the scenario and tells every service; the scenario is activated after the commit.
	 */
	private String deployOnce(byte[] scenarioContent) throws EpiBaseException {
		DeploymentManager deploymentManager = new DeploymentManager();
		List<ManagedService> done = new ArrayList<ManagedService>();
		PersistenceServiceImpl.StoredScenario stored = null;
		RuntimeContextHandle handle = RuntimeContext.createContext(false);
		try {
			stored = getPersistenceService().storeScenario(scenarioContent);
			// An unchanged scenario commits what the store did and returns without telling the
			// services or activating anything.
			if (stored.getResult() == PersistenceServiceImpl.StoreResult.UNCHANGED) {
				handle.commit();
				logger.fine("Scenario " + stored.getScenario().getUnqiueID() + " is unchanged");
				return stored.getScenario().getUnqiueID();
			}
			// Checked after storing, inside the unit of work. A refusal rolls back the new version
			// before any service has been told, so nothing needs restoring.
			checkDeploymentPossible(stored.getScenario().getUnqiueID());
			boolean isNew = stored.getResult() == PersistenceServiceImpl.StoreResult.NEW;
			for (ManagedService service : getManagedServices()) {
				if (isNew) {
					service.onDeploy(stored.getScenario(), deploymentManager);
				}
				else {
					service.onReDeploy(stored.getScenario(), deploymentManager);
				}
				// Only services that returned normally are restored after a failure.
				done.add(service);
			}
			handle.commit();
		} catch (EpiBaseException | RuntimeException e) {
			handle.rollback();
			handle.close();
			if (!done.isEmpty()) {
				// Runs after the rollback, so getProcessScenario reads the version that stays
				// deployed.
				restore(stored, done);
			}
			if (e instanceof EpiBaseException) {
				throw (EpiBaseException) e;
			}
			throw new TechnicalException("Failed to deploy the scenario", e, false);
		} finally {
			handle.close();
		}
		final String scenarioIdentifier = stored.getScenario().getUnqiueID();
		// Activation runs in a unit of work of its own after the commit, so services only activate
		// a version that is stored.
		RuntimeContext.executeWithStandardException(() -> {
			for (ManagedService service : getManagedServices()) {
				service.activateScenario(scenarioIdentifier, deploymentManager);
			}
		});
		logger.info("Scenario " + scenarioIdentifier + (stored.getResult() == PersistenceServiceImpl.StoreResult.NEW
				? " deployed" : " redeployed"));
		return scenarioIdentifier;
	}


	/**
	 * Gives the services that took the new version of a failed deployment the deployed state back:
	 * a new scenario is undeployed from them, a changed one redeployed in its old version. Each in a
	 * unit of work of its own, in reverse order; failures are logged.
	 */
	private void restore(final PersistenceServiceImpl.StoredScenario stored, List<ManagedService> done) {
		final String scenarioIdentifier = stored.getScenario().getUnqiueID();
		final DeploymentManager deploymentManager = new DeploymentManager();
		// Reverse order undoes the last service first, mirroring the deployment order.
		Collections.reverse(done);
		for (final ManagedService service : done) {
			// Each service gets its own unit of work, so one failed restore does not undo another.
			Exception failure = RuntimeContext.executeWithoutException(() -> {
				if (stored.getResult() == PersistenceServiceImpl.StoreResult.NEW) {
					service.onUnDeploy(scenarioIdentifier, deploymentManager);
				}
				else {
					service.onReDeploy(getPersistenceService().getProcessScenario(scenarioIdentifier),
							deploymentManager);
				}
			});
			if (failure != null) {
				logger.log(Level.SEVERE, service.getName() + ": failed to restore scenario " + scenarioIdentifier
						+ " after the failed deployment", failure);
			}
		}
	}


	private void undeployOnce(String scenarioIdentifier) throws EpiBaseException {
		DeploymentManager deploymentManager = new DeploymentManager();
		RuntimeContextHandle handle = RuntimeContext.createContext(false);
		try {
			boolean deployed = false;
			// The identifier must be among the scenarios the persistence service lists. Otherwise
			// the undeploy is refused without telling any service.
			for (ScenarioInfo info : getPersistenceService().getScenarios()) {
				deployed |= info.getScenarioIdentifier().equals(scenarioIdentifier);
			}
			if (!deployed) {
				throw new TechnicalException("Scenario " + scenarioIdentifier + " is not deployed", false);
			}
			checkDeploymentPossible(scenarioIdentifier);
			List<ManagedService> services = getManagedServices();
			// Reversing the fresh list from getManagedServices leaves the registry order
			// untouched. The last started service is told first.
			Collections.reverse(services);
			for (ManagedService service : services) {
				service.onUnDeploy(scenarioIdentifier, deploymentManager);
			}
			// Marked in the same unit of work as the onUnDeploy calls, so a failure rolls back
			// both.
			getPersistenceService().markUndeployed(scenarioIdentifier);
			handle.commit();
		} catch (EpiBaseException | RuntimeException e) {
			// Unlike a deployment, a failed undeploy is only rolled back; the services are not
			// told again.
			handle.rollback();
			throw e;
		} finally {
			handle.close();
		}
		logger.info("Scenario " + scenarioIdentifier + " undeployed");
	}


	/**
	 * Hands the command with every trigger kind (TIMING, CHANNEL, SIGNAL, PERSISTENTSUBSCRIPTION) to
	 * every service.
	 */
	private void extendedCommand(final String action, String scenarioIdentifier) throws EpiBaseException {
		final DeploymentManager deploymentManager = new DeploymentManager();
		// Every trigger kind is set, so suspend and resume reach all of a scenario's triggers.
		deploymentManager.setParameter("TIMING", Boolean.TRUE);
		deploymentManager.setParameter("CHANNEL", Boolean.TRUE);
		deploymentManager.setParameter("SIGNAL", Boolean.TRUE);
		deploymentManager.setParameter("PERSISTENTSUBSCRIPTION", Boolean.TRUE);
		final Map<String, Object> details = new HashMap<String, Object>();
		details.put("ProcessScenarioName", scenarioIdentifier);
		extendedCommand(action, details, deploymentManager);
		logger.info("Scenario " + scenarioIdentifier + ": " + action);
	}


	/**
	 * Hands the command to every service in one unit of work, not while a deployment operation
	 * runs.
	 */
	public void extendedCommand(final String action, final Map<String, Object> details,
			final DeploymentManager deploymentManager) throws EpiBaseException {
		// Shares the lock with deploy and undeploy, so a command never runs between the store and
		// the activation of a scenario.
		synchronized (operationLock) {
			RuntimeContext.executeWithStandardException(() -> {
				for (ManagedService service : getManagedServices()) {
					service.onExtendedCommand(action, details, deploymentManager);
				}
			});
		}
	}


	private void checkDeploymentPossible(String scenarioIdentifier) throws PendingJobsException {
		List<String> reasons = new ArrayList<String>();
		if (!lifeCycleManager.isDeploymentPossible(scenarioIdentifier, reasons)) {
			throw new PendingJobsException("Scenario " + scenarioIdentifier + " cannot be deployed now: " + reasons);
		}
	}


	/**
	 * Waits a little before the operation is tried again, or throws the refusal when the time is up.
	 */
	private static void waitBeforeRetry(long deadline, PendingJobsException refusal) throws PendingJobsException {
		// A retry can still start up to one poll interval after the deadline.
		if (System.currentTimeMillis() >= deadline) {
			throw refusal;
		}
		try {
			Thread.sleep(POLL_INTERVAL);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and gives up at once with the refusal.
			Thread.currentThread().interrupt();
			throw refusal;
		}
	}


	/**
	 * Returns the registered managed services in start order.
	 */
	private static List<ManagedService> getManagedServices() {
		List<ManagedService> result = new ArrayList<ManagedService>();
		// Services that are not a ManagedService take no part in deployments.
		for (Object service : ServiceRegistry.getServices()) {
			if (service instanceof ManagedService) {
				result.add((ManagedService) service);
			}
		}
		return result;
	}


	private static PersistenceServiceImpl getPersistenceService() {
		return (PersistenceServiceImpl) ServiceRegistry.getServiceInstance("PersistenceService",
				PersistenceService.class);
	}


	/**
	 * Pending life cycle jobs forbid the operation on the scenario for now.
	 */
	private static class PendingJobsException extends TechnicalException {
		private static final long serialVersionUID = 1L;


		PendingJobsException(String message) {
			super(message, true);
		}
	}
}
