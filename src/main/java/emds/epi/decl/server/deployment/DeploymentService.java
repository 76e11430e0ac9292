package emds.epi.decl.server.deployment;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.File;

/**
 * Deploys scenarios and manages their life cycle.
 */
public interface DeploymentService {

	/**
	 * Ask this manager whether a scenario may be deployed while its jobs are pending.
	 */
	public ScenarioLifeCycleManager getScenarioLifeCycleManager();


	/**
	 * Deploys the scenario file: a new scenario is deployed, a changed one redeployed, an unchanged
	 * one left as it is.
	 *
	 * @return the identifier of the scenario
	 */
	public String deploy(File scenarioFile) throws EpiBaseException;


	/**
	 * Deploys the scenario file given as its content.
	 *
	 * @return the identifier of the scenario
	 */
	public String deploy(byte[] scenarioContent) throws EpiBaseException;


	/**
	 * Undeploys the scenario by the identifier deploy returned.
	 */
	public void undeploy(String scenarioIdentifier) throws EpiBaseException;


	/**
	 * Suspends the start triggers (timers, channels, signals) of the scenario's processes.
	 */
	public void suspend(String scenarioIdentifier) throws EpiBaseException;


	/**
	 * Resumes the start triggers that suspend suspended.
	 */
	public void resume(String scenarioIdentifier) throws EpiBaseException;
}
