/*
 * End-of-operation callback that EsbCallWorkItem attaches to each service call so the waiting
 * token resumes. It stores the token reference, the activity and the node that created it.
 * Completion or failure looks up the queue for the process's quality of service and enqueues an
 * ExecuteSignal for the token. Success carries the result variables, and failure carries the
 * variables with ProcessSignal.ERROR. Both signals force a check of the owner node in the cluster.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.baseservice.BaseNodeData;

/**
 * Resumes the calling process token when a service call has completed or failed
 */
public class EsbCallEOPHandler implements EndOfOperationHandler
{
    private static final long serialVersionUID = 1L;
    private TokenReference tokenRef;
    private int activity;
    private String originatorNode;

    public EsbCallEOPHandler(int activity, TokenReference tokenRef)
    {
        this.tokenRef = tokenRef;
        this.activity = activity;
        // Recorded on whichever node builds the handler, normally the node running the service
        // call item.
        this.originatorNode = BaseNodeData.getNodeId();
    }

    @Override
    public void operationCompleted(VariableContainer result) throws EpiBaseException
    {
        WorkQueueClient wQueue = ((QueueFactory)ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(null, tokenRef.getProcessReference().getQualityOfService());
        ExecuteSignal signal = new ExecuteSignal(tokenRef, result, activity);
        signal.forceCheckOfOwnerNodeInCluster();
        // Only the success signal locks its variables; the failure signal is enqueued without
        // lockVariables.
        signal.lockVariables();
        wQueue.addWorkItem(signal);
    }

    @Override
    public void operationFailed(VariableContainer vars) throws EpiBaseException
    {
        WorkQueueClient wQueue = ((QueueFactory)ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(null, tokenRef.getProcessReference().getQualityOfService());
        ExecuteSignal signal = new ExecuteSignal(tokenRef, vars, ProcessSignal.ERROR, activity);
        signal.forceCheckOfOwnerNodeInCluster();
        wQueue.addWorkItem(signal);
    }

    public String getResponseNode()
    {
        // No fixed response node is given.
        return null;
    }
    
    public boolean isBoundtoOriginator()
    {
        // Bound to the originator for every quality of service except PERSISTENT.
        return this.tokenRef.getProcessReference().getQualityOfService() != QualityOfService.PERSISTENT;
    }
}
