/*
 * Performs a request-reply exchange over an outbound channel. It sends the token's local
 * variables, merges any map the channel returns into a copy of those variables, and queues an
 * ExecuteSignal with the merged result for the waiting activity. An optional operation name is
 * first written into localVars under OPERATION_NAME. The channel is held exclusively for the call
 * and released, together with the persistence context, in a finally block.
 * supportGlobalTransaction defers to whatever channel is registered for senderChannel.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.processengine.LocalVars;
import emds.util.Duration;
import emds.util.EventHelper;

import java.util.Map;

/**
 * Workitem for signal generation to external endpoint using sender channel.<br>
 * 
 * Used tracing parameters of work item:<br>
 * <ul>
 *  <li>activityID:  Activity to be notified with the result object.
 *  <li>tokenID:     Token currently being waited for at the activity
 *                   identified by activityID.
 *  <li>localVars   Result data in local variable representation.
 */
public class WorkItemServiceTask
    extends WorkItemExternalCommunication
{
    private static final long serialVersionUID = 1L;

    /**
     * Optional. When non-null it is stored as the OPERATION_NAME variable before the call.
     */
    String  operation;
    /**
     * Passed unchanged to serveMethod.
     */
    boolean optimizeForMassData;

    public WorkItemServiceTask(int               activity,
                               ProcessToken                token,
                               VariableContainer           localVars,
                               Reference<Channel> recipient,
                               String                      operation,
                               boolean                     userDefined,
                               int                         retries,
                               Duration                    errorDuration,
                               boolean                     optimizeForMassData)
    {
        // The channel reference is both the recipient and, through its qualified name, the name
        // argument. The token must be non-null because its reference is read here.
        super(recipient,activity,token.getTokenReference(),localVars,recipient.getQualifiedName(),userDefined,retries,errorDuration);
        this.operation = operation;
        this.optimizeForMassData = optimizeForMassData;
    }

    @Override
    public ScenarioContext getContext()
    {
        return EventHelper.createScenarioContext(getClass().getSimpleName(), senderChannel.getProcessScenarioID(), EventHelper.createElementContext(senderChannel), EventHelper.createElementContext(tokenRef.getProcessModell(), activity));
    }

    public String getDescription()
    {
        // The text lists the channel, the operation and the mass-data flag.
        return new StringBuilder().append("WorkItemServiceTask: \n")
                                  .append("  senderChannel       : ").append(senderChannel)       .append("\n")
                                  .append("  operation           : ").append(operation)           .append("\n")
                                  .append("  optimizeForMassData : ").append(optimizeForMassData).toString();
    }


    public boolean supportGlobalTransaction()
    {
        AdapterFramework        cm  = (AdapterFramework)ServiceRegistry.getServiceInstance("CommunicationEngine", AdapterFramework.class);
        OutboundChannel out = (OutboundChannel)cm.getReference(senderChannel);
        // If no channel resolves for the reference, the method falls through and returns false.
        if (out!=null)
        {
            return out.supportsGlobalTransaction();
        }
        return false;
    }

    /**
     * Send message using the channel.
     *
     * @see emds.epi.decl.server.queuing.WorkItem#process()
     */
    @Override
    public void process()
        throws EpiBaseException
    {
        // Written into localVars itself, before the copy below, so both the original container and
        // the outgoing data carry the operation name.
        if (operation!=null)
        {
            localVars.setVariable("OPERATION_NAME", operation);
        }

        AdapterFramework        cm  = (AdapterFramework)ServiceRegistry.getServiceInstance("CommunicationEngine", AdapterFramework.class);
        // Acquired outside the try block, so if this lookup throws, nothing is released.
        OutboundChannel out = (OutboundChannel)cm.getExclusiveReference(senderChannel);
        LocalVars                resultVars = new LocalVars();

        resultVars.append(localVars);
        try
        {
            super.process();

            super.preparePersistenceContext();

            // The channel may return a map of reply data; null means there is no payload to merge.
            Map<String,Object> result = out.serveMethod(resultVars.getProperties(),optimizeForMassData);
            // Reply entries overwrite same-named outgoing variables. For example, sending
            // status=NEW and receiving status=OK leaves status=OK in the signal data.
            if (result!=null)
            {
                // Add payload data
                resultVars.getProperties().putAll(result);
                // The reply was written straight into the property map, so the change set is
                // invalidated afterwards.
                resultVars.invalidateChangeSet();
            }

            // Signal the waiting activity with the result
            WorkQueueClient wQueue = ((QueueFactory)ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(null);
            // The merged variables, not the original localVars, reach the activity. The signal is
            // locked before it is queued.
            wQueue.addWorkItem((new ExecuteSignal(tokenRef,
                                                  resultVars,
                                                  activity)).lockVariables());
        }
        finally
        {
            // Runs after success and failure alike.
            cm.releaseChannel(senderChannel,out);

            super.freePersistenceContext();
        }
    }
}
