package emds.epi.decl.server.deployment;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

/**
 * A job that a deployment operation leaves to be run after it. Persistent jobs are stored as their
 * JobDetail and restored through intintializeByJobDetail.
 */
public interface LifeCycleJob {

	/**
	 * Runs one step of the job; returns true when the job must run again.
	 */
	public boolean executeJob() throws EpiBaseException;


	/**
	 * Identifies the job among those of the ScenarioLifeCycleManager.
	 */
	public String getJobIdentifier();


	public void setJobIdentifier(String identifier);


	/**
	 * Returns the settings the job is stored with, or null for a job that is not persistent.
	 */
	public JobDetail getJobDetails();


	/**
	 * Restores a persistent job from the settings its getJobDetails returned.
	 */
	public void intintializeByJobDetail(JobDetail settings);


	/**
	 * Returns true when the job must be stored to survive a restart.
	 */
	public boolean isPersistent();


	/**
	 * Returns the node the job runs on.
	 */
	public String getTargetNode();


	/**
	 * Returns false, and adds the reason to the list, when the job forbids deploying the scenario.
	 */
	public boolean isDeploymentPossible(String scenarioIdentifier, List<String> resultReasons);
}
