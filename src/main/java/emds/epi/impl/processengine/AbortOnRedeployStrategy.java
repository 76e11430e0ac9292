/*
 * Handles a redeploy by retiring the running version. Before the switch it asks the active
 * version's schedule strategy to undeploy that version. Afterwards it moves every stored process
 * state of the model from state 0 to state 1 through the old state manager.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessHandler;
import emds.epi.decl.server.processengine.ProcessStateManager;
import emds.epi.decl.server.processengine.ReDeployStrategy;
import emds.epi.impl.processengine.core.ProcessEngineImpl;
import emds.epi.impl.serverstate.DeploymentManager;

public class AbortOnRedeployStrategy implements ReDeployStrategy
{
    public void onBeforeReDeploy(ProcessModell activeVersion,
                                 ProcessModell newVersion) throws EpiBaseException,
                                                          RuntimeException
    {
        // The cast needs the registered ProcessEngine to be a ProcessEngineImpl, because
        // getScheduleStrategy is called on that class.
        ProcessEngineImpl processEngine = (ProcessEngineImpl)ServiceRegistry
                .getServiceInstance("ProcessEngine", ProcessEngine.class);
        processEngine.getScheduleStrategy(activeVersion).onUndeploy(activeVersion, false);
    }

    public void onAfterReDeploy(String processname,
                                Reference<ProcessModell> modell,
                                ProcessHandler processHandler,
                                ProcessStateManager stateManager,
                                DeploymentManager deploymentManager,
                                QualityOfService qos,
                                ProcessModell oldProcessModell,
                                ProcessModell newProcessModell,
                                ProcessStateManager stateManagerNew) throws EpiBaseException,
                                                                    RuntimeException
    {
        
        // Long.MAX_VALUE fills the slot where EmptyRecoveryStrategy passes the current revision
        // counter; stateManagerNew and the other parameters are not used.
        stateManager.changeStateAll(modell, 0, 1, Long.MAX_VALUE);
    }

}
