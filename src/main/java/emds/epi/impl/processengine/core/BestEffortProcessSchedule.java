package emds.epi.impl.processengine.core;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.processengine.ProcessScheduleStrategy;
import emds.epi.impl.processengine.queue.ExecuteSignal;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The best effort process scheduler uses the configured scheduling strategy of the process engine schedule.
 *
 */
public class BestEffortProcessSchedule implements ProcessScheduleStrategy
{
    private static Logger logger = Logger.getLogger("emds.epi");

    @Override
    public void initialize(Reference<ProcessModell> processModell) throws EpiBaseException
    {
        // Nothing to do
    }

    @Override
    public void prepareSchedule(Reference<ProcessModell> processModell, boolean executeImmediately)
    {
        // Nothing to do
    }

    @Override
    public void preAquireScheduleOnCreation(Reference<ProcessModell> processModell, String processIdentifier, String group) throws EpiBaseException
    {
        // Nothing to do
    }

    @Override
    public void preAquireScheduleOnRestart(Reference<ProcessModell> processModell, String processIdentifier, String groupName) throws EpiBaseException
    {
        // Nothing to do
    }

    @Override
    public void releasePreparedSchedule(Reference<ProcessModell> processModell, String processReference) throws EpiBaseException
    {
        // Nothing to do
    }

    /**
     * Decide whether to distribute the process over the cluster or to enqueue it locally.
     *
     * @param processInstance The process instance that should now be scheduled for execution.
     * @param processVariables The variable container to be used for scheduling.
     * @param clusterMode Defines if the process should be distributed over the cluster
     * @param canDistribute Defines if the process can be transfered to another node.
     * @param isClusterRestart Flag to indicate a cluster restart; the process is then not distributed.
     * @param isSchedulingPrepared Flag to indicate that the process as already been prepare for scheduliing
     *
     * @throws emds.epi.decl.exceptions.EpiBaseException Schedule failed.
     */
    @Override
    public void scheduleOnCreation(ProcessInstance processInstance, VariableContainer processVariables, int clusterMode, boolean canDistribute,  boolean isClusterRestart, boolean isSchedulingPrepared) throws EpiBaseException
    {
        logger.log(Level.INFO,"Scheduling process instance (best_effort): {0}",processInstance.getProcessIdentifier());
        // The process is distributed only when this is not a cluster restart, load balancing is
        // active, the caller allows it and the process is PERSISTENT. Every other case runs on a
        // local work queue. clusterMode is not consulted.
        if (!isClusterRestart && BaseNodeData.isLoadBalancingActive() && canDistribute && (processInstance.getQualityOfService()==QualityOfService.PERSISTENT))
        {
            // Distribution goes through the engine from the registry, which needs a root token
            // reference.
            ProcessEngine processEngine = (ProcessEngine)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
            processEngine.distributeProcessOverClusterAsynchron(processInstance.getRootToken().getTokenReference(), processVariables, false);
        }
        else
        {
            QueueFactory queueFactory = (QueueFactory)ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
            WorkQueueClient workQueue = queueFactory.lookupQueue(null);
            ExecuteSignal executeSignal = new ExecuteSignal(processInstance.getRootToken(), processVariables, -1);
            executeSignal.setFirstSignal(true);
            // The variables are locked and the first-signal flag is set before enqueueing, because
            // a worker may take the item as soon as addWorkItem returns.
            executeSignal.lockVariables();
            workQueue.addWorkItem(executeSignal);
        }
    }

    /**
     * Notification that a process instance has finished execution and can be removed from the scheduler.
     *
     * @param processInstance The process instance to be removed from the scheduler
     *
     * @throws emds.epi.decl.exceptions.EpiBaseException  Remove failed.
     */
    @Override
    public void scheduleOnFinish(ProcessInstance processInstance) throws EpiBaseException
    {
        // Nothing to do
    }

    /**
     * Called during startup of the node
     */
    @Override
    public void onStartup()
    {
        // Nothing to do
    }

    /**
     * Called when the process engine is stopped.
     */
    @Override
    public void onShutdown()
    {
        // Nothing to do
    }

    /**
     * Return the number of blocked processes by the scheduler.
     *
     * @return The number of blocked processes.
     */
    @Override
    public int getBlockedSize() throws EpiBaseException
    {
        // No process is ever held back by this strategy.
        return 0;
    }

    @Override
    public void onUndeploy(ProcessModell reference, boolean isReDeploy) throws EpiBaseException
    {
        // Nothing to do
    }

    @Override
    public void onScenarioStateChange(String operation, Reference<ProcessModell> processModell) throws EpiBaseException
    {
        // Nothing to do
    }

    @Override
    public void onClusterSwitch(String fromNode)
    {
        // Nothing to do
    }

    @Override
    public void onLocalClusterSwitch() throws EpiBaseException
    {
        // Nothing to do
    }

    @Override
    public void receivedProcessFromOtherNode(ProcessInstance processInstance) throws EpiBaseException
    {
        // Nothing to do
    }

    public boolean supportsIntelligendRestart(ProcessModell processModell)
    {
        // Intelligent restart is reported as supported for every model.
        return true;
    }

    @Override
    public void reInitAndResetAll(Reference<ProcessModell> processModell) throws  TechnicalException
    {
        // nothing to do here.
    }
}
