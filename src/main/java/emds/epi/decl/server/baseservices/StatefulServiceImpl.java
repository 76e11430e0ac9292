package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of services that keep state per deployed scenario element of the types they manage (the
 * process engine manages process models). It remembers the deployed version of each scenario and
 * breaks each step of the scenario life cycle down into steps per managed element:
 * <ul>
 * <li>deploy: onDeployScenarioElement, then onInstall, then onActivate of every element;</li>
 * <li>redeploy: the elements of the old version are deactivated; elements in both versions are
 * redeployed, elements only in the old version undeployed, elements only in the new version
 * deployed; then every element of the new version is installed and activated; when the elements
 * cannot be redeployed, the elements of the old version are activated again;</li>
 * <li>undeploy: onDeActivate, then onUnDeployScenarioElement of every element;</li>
 * <li>startup: every stored scenario is taken up again, onInstall then onStartup of every element;</li>
 * <li>shutdown: onDeActivate, then onUnInstall of every element of every deployed scenario.</li>
 * </ul>
 */
public abstract class StatefulServiceImpl extends ManagedServiceBase {
	/**
	 * One logger for all services; each message starts with getName() to tell the services apart.
	 */
	private static Logger logger = Logger.getLogger("emds.epi");

	/**
	 * getManagedElements lists the elements type by type in this order, so the order fixes the
	 * order of the calls in every life cycle step. An empty array makes every step a no-op.
	 */
	private final Class<? extends ScenarioElement>[] managedTypes;

	/** the deployed version of each scenario, by scenario identifier */
	private final Map<String, ProcessScenario> deployedScenarios = new ConcurrentHashMap<String, ProcessScenario>();


	/**
	 * @param managedTypes the types of scenario elements this service manages
	 */
	protected StatefulServiceImpl(Class<? extends ScenarioElement>[] managedTypes) {
		this.managedTypes = managedTypes;
	}


	/**
	 * Deploys the element: called once when its scenario is deployed, before it is installed.
	 */
	public abstract void onDeployScenarioElement(Reference<? extends ScenarioElement> element,
			DeploymentManager deploymentManager) throws EpiBaseException;


	/**
	 * Replaces the old version of the element by the new one; called after the old version was
	 * deactivated and before the new one is installed.
	 */
	public abstract void onReDeployScenarioElement(ScenarioElement newVersion, DeploymentManager deploymentManager,
			ScenarioElement oldVersion) throws EpiBaseException;


	/**
	 * Removes the element for good; called after it was deactivated.
	 */
	public abstract void onUnDeployScenarioElement(Reference<? extends ScenarioElement> element,
			DeploymentManager deploymentManager) throws EpiBaseException;


	/**
	 * Prepares the deployed element for execution.
	 */
	public abstract void onInstall(ScenarioElement element, DeploymentManager deploymentManager)
			throws EpiBaseException;


	/**
	 * Releases what onInstall prepared.
	 */
	public abstract void onUnInstall(Reference<? extends ScenarioElement> element, DeploymentManager deploymentManager)
			throws EpiBaseException;


	/**
	 * Activates the installed element after its deployment.
	 */
	public abstract void onActivate(Reference<? extends ScenarioElement> element, DeploymentManager deploymentManager)
			throws EpiBaseException;


	/**
	 * Deactivates the element. It runs before the element is undeployed, uninstalled or
	 * redeployed. When a redeploy is refused, onActivate is called on the element again.
	 */
	public abstract void onDeActivate(Reference<? extends ScenarioElement> element,
			DeploymentManager deploymentManager) throws EpiBaseException;


	/**
	 * Activates the installed element of a scenario that was deployed before the server started.
	 */
	public abstract void onStartup(Reference<? extends ScenarioElement> element, DeploymentManager deploymentManager)
			throws EpiBaseException;


	/**
	 * Takes up every scenario the PersistenceService holds.
	 */
	@Override
	public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
				PersistenceService.class);
		// A scenario whose element throws is not recorded as deployed, and the scenarios after it
		// are not started.
		for (ScenarioInfo info : persistenceService.getScenarios()) {
			ProcessScenario scenario = persistenceService.getProcessScenario(info.getScenarioIdentifier());
			List<Reference<? extends ScenarioElement>> elements = getManagedElements(scenario);
			// Every element is installed before any is started, so onStartup may rely on the other
			// installed elements of the scenario.
			for (Reference<? extends ScenarioElement> element : elements) {
				onInstall(scenario.load(element), deploymentManager);
			}
			for (Reference<? extends ScenarioElement> element : elements) {
				onStartup(element, deploymentManager);
			}
			// The scenario is recorded only after all its elements started, so shutdown covers
			// only fully started scenarios.
			deployedScenarios.put(scenario.getUnqiueID(), scenario);
			logger.info(getName() + ": started scenario " + scenario.getUnqiueID());
		}
	}


	/**
	 * Deactivates and uninstalls every element; a failing element is logged and the others are
	 * still shut down.
	 */
	@Override
	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {
		for (ProcessScenario scenario : deployedScenarios.values()) {
			for (Reference<? extends ScenarioElement> element : getManagedElements(scenario)) {
				try {
					// Both calls share one try, so an element whose deactivation fails is not
					// uninstalled.
					onDeActivate(element, deploymentManager);
					onUnInstall(element, deploymentManager);
				}
				catch (EpiBaseException e) {
					logger.log(Level.SEVERE, getName() + ": failed to shut down " + element, e);
				}
			}
		}
		// The map is cleared even when elements failed, so a later startup begins from an empty
		// map.
		deployedScenarios.clear();
	}


	/**
	 * Deploys, installs and activates every managed element and records the scenario. An entry for
	 * the same identifier is replaced.
	 */
	@Override
	public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
		deploy(scenario, getManagedElements(scenario), deploymentManager);
	}


	/**
	 * A scenario that is not deployed yet is deployed.
	 */
	@Override
	public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
		ProcessScenario activeVersion = deployedScenarios.get(scenario.getUnqiueID());
		List<Reference<? extends ScenarioElement>> newElements = getManagedElements(scenario);
		if (activeVersion == null) {
			deploy(scenario, newElements, deploymentManager);
			return;
		}
		// Elements of the two versions are matched by Reference.equals, through contains.
		List<Reference<? extends ScenarioElement>> oldElements = getManagedElements(activeVersion);
		// Every old element is deactivated before any is changed, so no element runs while it is
		// replaced.
		for (Reference<? extends ScenarioElement> element : oldElements) {
			onDeActivate(element, deploymentManager);
		}
		try {
			// An element in both versions gets its new and old content; one only in the old
			// version is undeployed.
			for (Reference<? extends ScenarioElement> element : oldElements) {
				if (newElements.contains(element)) {
					onReDeployScenarioElement(scenario.load(element), deploymentManager, activeVersion.load(element));
				}
				else {
					onUnDeployScenarioElement(element, deploymentManager);
				}
			}
			// Elements only in the new version are deployed after the old ones are handled.
			for (Reference<? extends ScenarioElement> element : newElements) {
				if (!oldElements.contains(element)) {
					onDeployScenarioElement(element, deploymentManager);
				}
			}
		}
		catch (EpiBaseException | RuntimeException e) {
			// the redeploy is refused (e.g. by DenyReDeployWhenRunning): the old version stays active
			for (Reference<? extends ScenarioElement> element : oldElements) {
				// A failing reactivation is only logged, so every old element gets its try and the
				// first error is the one rethrown.
				try {
					onActivate(element, deploymentManager);
				}
				catch (EpiBaseException | RuntimeException activateFailure) {
					logger.log(Level.SEVERE, getName() + ": failed to reactivate " + element, activateFailure);
				}
			}
			throw e;
		}
		// Reached only when every element was redeployed. It records the new version in place of
		// the old one.
		install(scenario, newElements, deploymentManager);
	}


	/**
	 * An unknown identifier only logs a warning. The entry is removed before the callbacks, so a
	 * second undeploy of it only warns.
	 */
	@Override
	public void onUnDeploy(String scenarioIdentifier, DeploymentManager deploymentManager) throws EpiBaseException {
		ProcessScenario activeVersion = deployedScenarios.remove(scenarioIdentifier);
		if (activeVersion == null) {
			logger.warning(getName() + ": scenario " + scenarioIdentifier + " is not deployed");
			return;
		}
		List<Reference<? extends ScenarioElement>> elements = getManagedElements(activeVersion);
		// Every element is deactivated before any is undeployed.
		for (Reference<? extends ScenarioElement> element : elements) {
			onDeActivate(element, deploymentManager);
		}
		for (Reference<? extends ScenarioElement> element : elements) {
			onUnDeployScenarioElement(element, deploymentManager);
		}
	}


	/**
	 * Every element is deployed before any is installed.
	 */
	private void deploy(ProcessScenario scenario, List<Reference<? extends ScenarioElement>> elements,
			DeploymentManager deploymentManager) throws EpiBaseException {
		for (Reference<? extends ScenarioElement> element : elements) {
			onDeployScenarioElement(element, deploymentManager);
		}
		install(scenario, elements, deploymentManager);
	}


	/**
	 * Installs and activates the elements and remembers the scenario as deployed.
	 */
	private void install(ProcessScenario scenario, List<Reference<? extends ScenarioElement>> elements,
			DeploymentManager deploymentManager) throws EpiBaseException {
		// Every element is installed before any is activated.
		for (Reference<? extends ScenarioElement> element : elements) {
			onInstall(scenario.load(element), deploymentManager);
		}
		for (Reference<? extends ScenarioElement> element : elements) {
			onActivate(element, deploymentManager);
		}
		// The scenario is recorded only when every step succeeded. If any callback throws, the map
		// keeps its former entry.
		deployedScenarios.put(scenario.getUnqiueID(), scenario);
	}


	/**
	 * Returns the references of the scenario's elements of the managed types.
	 */
	private List<Reference<? extends ScenarioElement>> getManagedElements(ProcessScenario scenario) {
		List<Reference<? extends ScenarioElement>> result = new ArrayList<Reference<? extends ScenarioElement>>();
		for (Class<? extends ScenarioElement> type : managedTypes) {
			result.addAll(scenario.getElements(type));
		}
		return result;
	}
}
