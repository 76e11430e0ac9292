/*
 * Sends a token's local variables through an outbound sender channel, then queues an ExecuteSignal
 * carrying those same variables back to the waiting activity. process() takes an exclusive channel
 * reference from the communication engine, runs superclass processing, prepares the persistence
 * context, calls the channel and enqueues the signal. Its finally block releases the channel and
 * frees the persistence context whether or not sending succeeded. supportGlobalTransaction asks
 * the channel, through a non-exclusive reference, whether it can join a global transaction.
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

import java.io.Serializable;

/**
 * Workitem for signal generation to external endpoint using sender channel.<br>
 *
 * Used tracing parameters of work item:<br>
 * <ul>
 *  <li>activityID: Activity to be notified with the result object.
 *  <li>tokenID:    Token currently being waited for at the activity
 *                  identified by activityID.
 *  <li>result      Result data in local variable representation.
 *       
 */
public class WorkItemSendMessage
    extends WorkItemExternalCommunication
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Passed unchanged to the channel's serveMethod on every send.
     */
    boolean optimizeForMassData;

    public WorkItemSendMessage(int                      activity,
                               ProcessToken             token,
                               VariableContainer        localVars,
                               Reference<Channel> recipient,
                               boolean                  userDefined,
                               int                      retries,
                               Duration                 errorDuration,
                               boolean                  optimizeForMassData)
    {
        // The channel reference is both the superclass recipient and, through its qualified name,
        // the name argument. The token must be non-null because its reference is read here.
        super(recipient,activity,token.getTokenReference(),localVars,recipient.getQualifiedName(),userDefined,retries,errorDuration);
        // Stores the channel in the inherited senderChannel field, which process(), getContext and
        // supportGlobalTransaction all read.
        this.senderChannel = recipient;
        this.optimizeForMassData = optimizeForMassData;
    }

    @Override
    public ScenarioContext getContext()
    {
        // The context pairs the channel as element with the activity node of the token's process
        // model.
        return EventHelper.createScenarioContext(getClass().getSimpleName(), senderChannel.getProcessScenarioID(), EventHelper.createElementContext(senderChannel), EventHelper.createElementContext(tokenRef.getProcessModell(), activity));
    }

    public boolean supportGlobalTransaction()
    {
        AdapterFramework      cm  = (AdapterFramework)ServiceRegistry.getServiceInstance("CommunicationEngine", AdapterFramework.class);
        OutboundChannel out = (OutboundChannel)cm.getReference(senderChannel);
        // If no channel resolves for the reference, global transactions are reported as
        // unsupported.
        if (out!=null)
        {
            return out.supportsGlobalTransaction();
        }
        else
        {
            return false;
        }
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
        AdapterFramework        cm  = (AdapterFramework)ServiceRegistry.getServiceInstance("CommunicationEngine", AdapterFramework.class);
        // Acquired before the try block, so if this lookup throws, the finally block is not
        // reached and nothing is released.
        OutboundChannel out = (OutboundChannel)cm.getExclusiveReference(senderChannel);
        // The outgoing data is a new LocalVars filled from localVars by append. The same object is
        // later handed to the signal as its result.
        LocalVars                result = new LocalVars();

        result.append(localVars);
        try
        {
            super.process();

            super.preparePersistenceContext();

            // The value returned by serveMethod is not used here, so the activity is signalled
            // with exactly the data that was sent.
            out.serveMethod(result.getProperties(),optimizeForMassData);

            // Signal the waiting activity with the result
            WorkQueueClient wQueue = ((QueueFactory)ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(null);
            // lookupQueue(null) selects the target queue, and lockVariables() is applied to the
            // signal before it is added.
            wQueue.addWorkItem((new ExecuteSignal(tokenRef,
                                                  result,
                                                  activity)).lockVariables());
        }
        finally
        {
            // Runs after success and failure alike, so the exclusive channel reference is always
            // given back once acquired.
            cm.releaseChannel(senderChannel,out);

            super.freePersistenceContext();
        }
    }
}
