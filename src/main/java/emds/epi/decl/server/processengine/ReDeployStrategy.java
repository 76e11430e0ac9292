package emds.epi.decl.server.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.impl.serverstate.DeploymentManager;

/**
 * Decides what happens to the running processes of a model when a new version is deployed.
 */
public interface ReDeployStrategy {

	/** Called before the active version is replaced; may refuse the redeploy. */
	void onBeforeReDeploy(ProcessModell activeVersion, ProcessModell newVersion)
			throws EpiBaseException, RuntimeException;

	/** Called after the new version is deployed. */
	void onAfterReDeploy(String processname, Reference<ProcessModell> modellReference, ProcessHandler processHandler,
			ProcessStateManager stateManager, DeploymentManager deploymentManager, QualityOfService qosNewEvents,
			ProcessModell oldProcessModell, ProcessModell newProcessModell, ProcessStateManager stateManagerNew)
			throws EpiBaseException, RuntimeException;
}
