package emds.epi.decl.server.processengine;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.List;

/**
 * Creates, keeps and releases the process instances of one quality of service (volatile or
 * persistent) for the process engine.
 */
public interface ProcessHandler {

	/**
	 * Gives the handler the engine it works for; there is one handler for each quality of service.
	 */
	void assignProcessEngine(ProcessEngine processEngine) throws EpiBaseException;

	void onStartup() throws EpiBaseException;

	void onShutdown();

	/** Reserves the identifier of a process that is created later. */
	String preCreateProcessIdentifier(ProcessModell processModell) throws EpiBaseException;

	/**
	 * @param processReference identifier to use, or null for a new one
	 */
	ProcessInstance createProcessInstance(String creator, ProcessModell processModell, int startEvent,
			OrchestraLink processOwner, String processReference, boolean isStandalone, String versionTag)
			throws EpiBaseException;

	/**
	 * Called with the identifier and the instance together, so the handler can keep the instance
	 * under that identifier.
	 */
	void onProcessStart(String processIdentifier, ProcessInstance processInstance) throws TechnicalException;

	/**
	 * firstTime marks the first save of the instance, as in ProcessEngine.saveProcessInstance.
	 */
	void onProcessSave(ProcessInstance processInstance, boolean firstTime) throws EpiBaseException;

	void onProcessFinish(String processIdentifier, ProcessInstance processInstance, ProcessModell processModell)
			throws EpiBaseException;

	ProcessInstance getProcessInstanceByExtID(String externalIdentifier) throws EpiBaseException;

	/** Makes sure the referenced instance may be accessed on this node. */
	void onEnsureAccessPolicyProcessInstance(ProcessReference reference) throws EpiBaseException;

	/** Drops a cached copy of the instance. */
	void invalidate(String processIdentifier);

	/**
	 * Same call as on ProcessEngine, applied only to the instances this handler keeps.
	 */
	void freeProcessInformationForRestart(String processIdentifier) throws EpiBaseException;

	/**
	 * Installing receives the whole model, while uninstalling below receives only a reference to
	 * it.
	 */
	void onInstallProcessModell(ProcessModell processModell) throws EpiBaseException;

	void onUnInstallProcessModell(Reference<ProcessModell> processModell) throws EpiBaseException;

	/**
	 * Activate and deactivate also receive the engine and the deployment manager, so the handler
	 * can reach both while it switches the model.
	 */
	void onActivate(ProcessEngine processEngine, DeploymentManager deploymentManager, ProcessModell processModell)
			throws EpiBaseException;

	void onDeActivate(ProcessEngine processEngine, DeploymentManager deploymentManager, ProcessModell processModell)
			throws EpiBaseException;

	void onCleanupInteralStructures(ProcessModell processModell, DeploymentManager deploymentManager)
			throws EpiBaseException;

	/**
	 * Counts only the processes of the model that this handler holds.
	 */
	int getActiveProcessesCount(Reference<ProcessModell> processModell) throws EpiBaseException;

	/** @return identifiers of the running processes that have callbacks for a redeploy */
	List<String> getActiveProcessWithCallback(Reference<ProcessModell> processModell)
			throws EpiBaseException, RuntimeException;

	/**
	 * Aborts or (on restart) prepares the running processes of a model that is redeployed or
	 * undeployed.
	 */
	void abortRunningProcessesOnReOrUnDeploy(DeploymentManager deployment, ProcessEngine processEngine,
			ProcessModell processModell, boolean isRestart, long updateRevision) throws EpiBaseException;

	/**
	 * Same call as on ProcessEngine for one process; the model reference names the version the
	 * process ran on.
	 */
	void abortProcessAfterRedeploy(String processIdentifier, Reference<ProcessModell> processModell)
			throws EpiBaseException;

	/** A cluster node failed and its processes are taken over. */
	void onClusterSwitchOccured(String clusterNode) throws EpiBaseException;

	/** The network of the local cluster node switched; only cluster-aware handlers act on it. */
	default void onLocalClusterSwitchOccured() {
	}
}
