/*
 * Refuses a redeploy while the active version still has running processes. The whole decision is
 * made in onBeforeReDeploy, which throws to stop the redeploy. onAfterReDeploy therefore changes
 * nothing, because reaching it means the count was zero when checked.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessHandler;
import emds.epi.decl.server.processengine.ProcessStateManager;
import emds.epi.decl.server.processengine.ReDeployStrategy;
import emds.epi.impl.processengine.core.ProcessEngineImpl;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.util.LocalizedStringRepository;

public class DenyReDeployWhenRunning implements ReDeployStrategy
{

    public void onBeforeReDeploy(ProcessModell activeVersion,
                                 ProcessModell newVersion) throws EpiBaseException,
                                                          RuntimeException
    {
        // The cast needs the registered ProcessEngine to be a ProcessEngineImpl, because
        // getProcessHandler is called on that class; any other implementation fails with
        // ClassCastException.
        ProcessEngineImpl processEngine = (ProcessEngineImpl)ServiceRegistry
                .getServiceInstance("ProcessEngine", ProcessEngine.class);
        // The handler is chosen by the version's persistence flag, so the count comes from the
        // handler for persistent or volatile processes matching this model.
        ProcessHandler processHandler = processEngine.getProcessHandler(activeVersion.isPersistent());
        
        // Any count above zero blocks: with one running instance a TechnicalException carrying the
        // localized message is thrown, and the new version is not deployed.
        if (processHandler.getActiveProcessesCount(activeVersion.getReference()) > 0)
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.you_are_not_allowed_to_redeploy_the_scenario,_since_running_processes_are_active"), false);
        }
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
        // Don't change the state, we are only allowed to deploy if there are no running processes
    }

}
