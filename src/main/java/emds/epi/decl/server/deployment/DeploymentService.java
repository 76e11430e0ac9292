package emds.epi.decl.server.deployment;

/**
 * Deploys scenarios and manages their life cycle.
 */
public interface DeploymentService {

	public ScenarioLifeCycleManager getScenarioLifeCycleManager();
}
