/*
 * Holds the shared behavior of process handlers: it keeps the engine and its lock timeout, and
 * stops running instances when a process model is redeployed or undeployed. On a restart, each
 * active instance with a callback is marked aborted and its root token is driven to PROCESS_END
 * with an error signal. A plain undeploy does the same and then registers an undeploy life-cycle
 * job for the model and revision. assignProcessEngine must run first, because the abort loop and
 * the lease lookup use the stored engine field rather than any engine passed as a parameter.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.data.DeploymentInfo;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessHandler;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.lifecycle.LifeCycleJobUnDeployProcessEngine;
import emds.epi.impl.serverstate.DeploymentManager;

public abstract class BaseProcessHandler implements ProcessHandler
{

    protected ProcessEngine processEngine;
    protected int lockTimeout;

    /* Assign process engine to handler */
    @Override
    public void assignProcessEngine(ProcessEngine processEngine) throws EpiBaseException
    {
        this.processEngine = processEngine;
        // The cast requires the assigned engine to be a ProcessEngineImpl; any other
        // implementation fails here with a ClassCastException.
        lockTimeout = ((ProcessEngineImpl)processEngine).getLockTimeout();
    }

    /**
     * Release information about the process from the Process Store.
     *
     * @param processIdentifier The identifier of the process that should be freed.
     *
     * @throws emds.epi.decl.exceptions.EpiBaseException Failed to free persistent information
     */
    public void freePersistentProcessInformation(String processIdentifier, boolean isAborted) throws EpiBaseException 
    {
        // Freeing means releasing the instance's message lock in the MessageStore service, with a
        // lease time the engine chooses based on whether the process was aborted.
        MessageStore messageStore = (MessageStore)ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageLock messageLock = messageStore.getMessageLock();
        messageLock.unlockMessage(2, processIdentifier, processEngine.getLeaseTime(isAborted));
    }

    @Override
    public void abortRunningProcessesOnReOrUnDeploy(DeploymentManager deployment, ProcessEngine processEngine, 
                                                    ProcessModell processModell,
                                                    boolean isRestart, long updateRevision) throws EpiBaseException
    {
        // A restart only aborts the instances, while an undeploy also queues the life-cycle job;
        // the model revision is used only on the undeploy path.
        if (isRestart)
        {
            prepareProcessesForReDeploy(deployment, processEngine, processModell.getReference());
        }
        else
        {
            abortRunningProcesses(deployment, processEngine, processModell, updateRevision);
        }
    }

    /**
     * Uses the processEngine field set by assignProcessEngine to resolve each external identifier
     * returned by getActiveProcessWithCallback.
     */
    private void notifyRelevantProcessCallbacks(DeploymentManager deployment, Reference<ProcessModell> processModell) throws EpiBaseException , RuntimeException
    {
        // we need to do a real abort here before we push the process on the Deploy queue
        long counter = 0;
        for (String processID:getActiveProcessWithCallback(processModell))
        {
            try
            {
                ProcessReference reference = processEngine.createProcessReferenceFromExtID(processID);
                ProcessInstance processInstance = reference.getProcessInstance();
                // An identifier whose reference yields no instance is skipped silently and is not
                // counted.
                if (processInstance!=null)
                {
                    // this forces the process engine to abort the instance on next action.
                    processInstance.setAborted(new ErrorObject("ABORT.REDEPLOY", "Process aborted due to deActivation", null, null));
                    ProcessSignal processSignal = ProcessSignal.ERROR;
                    ProcessToken rootToken = processInstance.getRootToken();
                    // just abort the root token there's no need to cleanup the childs...
                    VariableContainer rootVar = rootToken;
                    // Without a root token, a fresh LocalVars supplies a container for the error,
                    // so signalProcessAction still receives variables.
                    if (rootVar==null)
                    {
                        rootVar = new LocalVars();
                    }
                    rootVar.setDefaultError(processInstance.getErrorObject());
                    // When the root token exists, rootVar is the same object, so the error is set
                    // twice on that one token.
                    if (rootToken!=null)
                    {
                        rootToken.setDefaultError(processInstance.getErrorObject());
                    }
                    processInstance.signalProcessAction(ProcessAction.PROCESS_END, rootVar, processSignal, true);
                    counter++;
                    // Logs progress after every thousandth abort; for 2500 instances, entries
                    // appear at 1000 and 2000 but not for the last 500.
                    if (counter>0 && (counter%1000)==0)
                    {
                        deployment.addEntry(DeploymentInfo.INFO, "Process engine", "Aborted " + counter + " processes");
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure ends the whole loop as a TechnicalException; instances handled
                // before it stay aborted.
                throw new TechnicalException( e, true);
            }
        }
    }

    public void abortRunningProcesses(DeploymentManager deployment, ProcessEngine processEngine, 
                                      ProcessModell processModell, long updateRevision) throws EpiBaseException
    {
        DeploymentService deploymentManager;
        deploymentManager = (DeploymentService)ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
        // Instances are aborted before the undeploy job is registered, so the job runs only after
        // every instance has been signalled.
        notifyRelevantProcessCallbacks(deployment, processModell.getReference());
        deploymentManager.getScenarioLifeCycleManager().registerLifeCycleJob(new LifeCycleJobUnDeployProcessEngine(processModell.getReference(), updateRevision));
    }

    public void prepareProcessesForReDeploy(DeploymentManager deployment, ProcessEngine processEngine, Reference<ProcessModell> processReference) throws EpiBaseException
    {
        notifyRelevantProcessCallbacks(deployment, processReference);
    }

    /**
     * Abort an existing process when a new process model was deployed or undeployed. <br><br>
     * This method will abort the process 
     * @param processIDentifier
     * @param processModell
     * 
     * @throws emds.epi.decl.exceptions.EpiBaseException  Abort failed.
     */
    @Override
    public void  abortProcessAfterRedeploy(String processIDentifier, Reference<ProcessModell> processModell) throws EpiBaseException 
    {
        // The message lock is released before the ON_ABORT_PROCESS error event is submitted with
        // revision 0.
        freePersistentProcessInformation(processIDentifier, true);
        ProcessEvent processEvent = new ProcessEvent(EventType.ERROR, EventSource.PROCESS_ENGINE, 
                                                     EventActionsProcess.ON_ABORT_PROCESS, processIDentifier, processModell, 0L);
        ProcessEventHelper.submitProcessEvent(processEvent);
    }
}
