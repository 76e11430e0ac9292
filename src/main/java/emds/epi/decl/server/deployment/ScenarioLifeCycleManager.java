package emds.epi.decl.server.deployment;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;
import java.util.Set;

/**
 * Runs the life cycle jobs that deployment operations leave behind (for example aborting the
 * processes of an undeployed model page by page) and decides whether a scenario may be deployed
 * while such jobs are pending.
 */
public interface ScenarioLifeCycleManager {

	/**
	 * Registers a job; it is run until its executeJob returns false.
	 */
	public void registerLifeCycleJob(LifeCycleJob job) throws EpiBaseException;


	/**
	 * Returns false, and adds the reasons to the list, while a pending job forbids deploying the
	 * scenario.
	 */
	public boolean isDeploymentPossible(String scenarioIdentifier, List<String> resultReasons);


	/**
	 * Returns the identifiers of the scenarios with jobs pending on the node.
	 */
	public Set<String> getScenarioPendingOnNode(String node) throws EpiBaseException;


	/**
	 * Reloads the persistent jobs from the database.
	 */
	public void aquireReloadFromDatabase() throws EpiBaseException;


	/**
	 * Sets the operation mode of the deployment operation in progress.
	 */
	public void setOperationMode(int operationMode);


	/**
	 * Ends the operation mode set by setOperationMode. Call it when the deployment operation is
	 * over.
	 */
	public void resetOperationMode();
}
