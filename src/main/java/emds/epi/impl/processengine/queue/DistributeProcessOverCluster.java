/*
 * Queued work item that decides on which cluster node a process token should run, and ends by
 * handing the token to a queue as an ExecuteSignal or to the process engine for transfer. The
 * constructor captures the token reference, variables, activity, target node, originating node and
 * FIFO flag. process() compares targetNode and originalNode with the current node id, then either
 * enqueues locally through executeProcessOnLocalNode or asks the process engine to move the token.
 * When that transfer is not scheduled, it falls back to local execution. Errors for volatile
 * tokens are made non-retryable before the base class sees them, and errors passed to the
 * initiator abort the process instance unless the process engine handles them.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.processengine.core.ProcessEngineImpl;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.util.EventHelper;
import emds.util.LogHelper;

import javax.xml.namespace.QName;

/**
 * Work item which executes a process token on its targeted cluster node,
 * or on the local node if no remote node is targeted or the transfer
 * could not be scheduled.
 */
public class DistributeProcessOverCluster extends AbstractWorkItem
{
	
	private static final long serialVersionUID = 1L;

    /**
     * Fixed recipient name passed to the base work item by every instance.
     */
    public final static QName RECIPIENT = new QName("urn:processengine", "default");

    private TokenReference tokenRef = null;
    private VariableContainer data = null;
    private int activity;
    private String originalNode;
    private String targetNode;
    /**
     * Not used for routing here; only passed on to the transfer call in process().
     */
    private boolean isFifoProcess;

    public DistributeProcessOverCluster(TokenReference tokenRef, VariableContainer data, int activity, String targetNode, String originalNode, boolean isFifoProcess)
    {
        super(
        // Use execution priority + 1 for distribution
        tokenRef.getPriority() + 1,
        // Use Reference timestamp
        tokenRef.getReferenceTimestamp(), EventSource.PROCESS_ENGINE, RECIPIENT);
        this.tokenRef = tokenRef;
        this.data = data;
        this.activity = activity;
        this.targetNode = targetNode;
        this.originalNode = originalNode;
        this.isFifoProcess = isFifoProcess;
    }

    /**
     * Writes the field inherited from the base work item; the targetNode declared in this class,
     * which process() reads, keeps its constructor value.
     */
    public void setTargetNode(String node)
    {
        super.targetNode = node;
    }

    @Override
    public ScenarioContext getContext()
    {
        // Context is built from this class's simple name, the token's process scenario ID and an
        // element context for the stored activity.
        return EventHelper.createScenarioContext(this.getClass().getSimpleName(), this.tokenRef.getProcessModell().getProcessScenarioID(), EventHelper.createElementContext(tokenRef.getProcessModell(), activity), null);
    }

    public String getScenario()
    {
        return this.tokenRef.getProcessModell().getProcessScenarioID();
    }

    public String getDescription()
    {
        StringBuffer buffer = new StringBuffer("DistributeProcessOverCluster: \n");
        buffer.append("  tokenRef      : " + tokenRef.getTokenIdentifier() + "\n");
        return buffer.toString();
    }

    @Override
    public void sendNotification(EventType type, EventAction action, String message)
    {
        try
        {
            // Always publishes with EventAction.UNDEFINED whatever action is passed; publish
            // failures are only logged, so this method never throws them.
            ProcessEventHelper.publishProcessTokenEvent(type, eventSource, EventAction.UNDEFINED, tokenRef, activity, message, null);
        }
        catch (EpiBaseException e)
        {
            LogHelper.logError("Failed to sendNotification.", e);
        }
    }

    public boolean supportGlobalTransaction()
    {
        return true;
    }

    public void setCreationTime(long millis)
    {
        this.creationDate = millis;
    }

    public Object getDiscriminator()
    {
        // The process identifier is the discriminator, so every work item for the same process
        // yields the same value.
        return tokenRef.getProcessReference().getProcessIdentifier();
    }
    
    /**
     * Enqueues an ExecuteSignal with activity -1 on the queue returned for a null name, flagged as
     * the first signal with cache invalidation and with this node as its original node.
     */
    private void executeProcessOnLocalNode (TokenReference rootToken, VariableContainer processVariables) throws EpiBaseException
    {
        QueueFactory queueFactory = (QueueFactory)ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
        WorkQueueClient wQueue = queueFactory.lookupQueue(null);
        ExecuteSignal executeSignal = new ExecuteSignal(rootToken, processVariables, -1);
        executeSignal.setFirstSignal(true);
        executeSignal.setInvalidateCache(true);
        executeSignal.setOriginalNode(BaseNodeData.getNodeId());
        wQueue.addWorkItem(executeSignal);
    }

    @Override
    public void process() throws EpiBaseException
    {
        // Base processing runs before any routing decision.
        super.process();
        
        // no remote node targeted? then process here
        if ((this.targetNode == null || this.targetNode.equals(BaseNodeData.getNodeId())))
        {
            executeProcessOnLocalNode(tokenRef, data);
        }
        else // redirect the process to the targeted remote
        {
            // the process was already redirected? then process here
            if (this.originalNode != null  && !this.originalNode.equals(BaseNodeData.getNodeId()))
            {
                // Worked example: targetNode "B", originalNode "A". On node "A" the token is
                // transferred to "B"; on "B" the first branch runs it locally; on any other node
                // this branch runs it locally instead of transferring a second time.
                executeProcessOnLocalNode(tokenRef, data);
            }
            else
            {
                ProcessEngineImpl processEngine = (ProcessEngineImpl)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngineImpl.class);
                // A false result means the transfer was not scheduled, and the token then runs
                // here so it is not dropped.
                boolean scheduled = processEngine.intTransferProcessToNodeAndExecute(tokenRef, data, targetNode, isFifoProcess);
                if (!scheduled)
                {
                    executeProcessOnLocalNode(tokenRef, data);
                }
            }
        }
    }

    /**
     * For volatile tokens an existing TechnicalException is changed in place to forbid retry, and
     * any other exception is wrapped in a TechnicalException with retry set to false; the base
     * class then decides what to do.
     */
    @Override
    public int onErrorOccured(Exception e, boolean isFirstTime) throws EpiBaseException
    {
        // For short lived process, do not retry queuing in case of error!
        if (this.tokenRef.isVolatile())
        {
            if (e instanceof TechnicalException)
            {
                TechnicalException te = (TechnicalException) e;
                te.setCanRetry(false);
            }
            else
            {
                e = new TechnicalException(e, false);
            }
        }
        return super.onErrorOccured(e, isFirstTime);
    }

    /**
     * Only when the process engine reports it did not handle the error, the token's process
     * instance is aborted with an ErrorObject coded "ERR_" plus the PROCESS_ENGINE source name,
     * the exception message, this item's context and event details labelled with ExecuteSignal's
     * name.
     */
    protected void onPropagateErrorToInitiator(Exception e, String description) throws EpiBaseException
    {
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
        // Abort the process when the error has not been handled by the process engine
        if (!processEngine.onErrorOccured("ProcessEngine", this.tokenRef, e, this.data))
        {
            ProcessToken processToken = tokenRef.getToken();
            ProcessInstance processInstance = processToken.getProcessInstance();
            processInstance.abortProcess(new ErrorObject("ERR_" + EventSource.PROCESS_ENGINE.toString(), e.getLocalizedMessage(), getContext(), EventHelper.createFromThrowable(ExecuteSignal.class.getSimpleName(), e)));
        }
    }

    public QualityOfService getQualityOfService()
    {
        // Quality of service comes from the token's process reference.
        return this.tokenRef.getProcessReference().getQualityOfService();
    }

    @Override
    public VariableContainer getVariablesLock()
    {
        // The carried variable container is what the queue receives as the lock object.
        return data;
    }

    public boolean wantCooperativeScheduling()
    {
        return false;
    }

    public TokenReference getTokenReference()
    {
        return tokenRef;
    }

}
