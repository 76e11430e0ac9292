package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.RecoverableObject;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.epi.impl.processengine.queue.ExecuteSignal;

import javax.xml.namespace.QName;

/**
 * Queues the real work as a work item instead of running it inline, so execution can be recovered,
 * suspended or skipped per token.
 */
public abstract class RecoverableActivity extends BaseActivity implements RecoverableObject {

    /** Topic for the queuing */
    private QName topic = QueueConstants.DEFAULT_TOPIC;

    /**
     * @return the topic
     */
    public QName getTopic() {
        return topic;
    }

    /**
     * @param topic the topic to set
     */
    public void setTopic(final QName topic) {
        this.topic = topic;
    }

    /**
     * Method will be called at implementation part. In case
     * some special configuration is required.
     * 
     * @param configuration the flow object
     * @throws EpiBaseException in case of faults.
     */
    @Override
    public void configure(final FlowObject configuration) throws EpiBaseException {
        
        // Routes this activity's items to the global topic of its process scenario instead of the
        // default topic; configure must run before any token enters.
        setTopic(QueueConstants.getGlobalTopic(configuration.getProcessModell().getProcessScenarioID()));
    }

    /**
     * Method is invoked as the token enters the activity. The implementation needs to be
     * configured at the component by the method configure before this call!
     * 
     * @param token the start token
     * @throws EpiBaseException any possible fault
     */
    @Override
    public void onEnterActivity(final ProcessToken token) throws EpiBaseException {
        
        VariableContainer local = computeLocalVars(token);
        // Entry handling runs before the item is queued, so the queued work sees the state it sets
        // up.
        super.onEnterActivity(token, local);
        WorkQueueClient wQueue = ((QueueFactory)ServiceRegistry.getServiceInstance(
                "QueueEngine", QueueFactory.class)).lookupQueue(null);
        // Uses the queue's default lookup with the configured topic.
        wQueue.addWorkItem(createWorkeItem(token, local), getTopic());
    }

    /**
     * Creates the work item for this activity for the queue.
     * @param token the process token
     * @param local the local variables
     * @return the work item
     */
    protected abstract WorkItem createWorkeItem(ProcessToken token, VariableContainer local);

    /**
     * Method is invoked as the token leaves the activity. 
     * 
     * @param token the start token
     * @param transition the triggered transition
     * @throws EpiBaseException any possible fault
     */
    @Override
    public void onLeaveActivity(final ProcessToken token, String transition) throws EpiBaseException {
        
        // Output is computed only on the default transition; any other transition leaves with the
        // token variables unchanged.
        if (DEFAULT_TRANSITION.equals(transition)) {
            computeOutput(token, token.getVariables());
        }
        super.onLeaveActivity(token, token.getVariables(), transition);
    }

    /**
     * When a token is recoverd from suspend, this method contains the code to do that.
     * @param processToken
     * @throws EpiBaseException 
     */
    @Override
    public void recoverProcessToken(final ProcessToken processToken, VariableContainer localVars) throws EpiBaseException {

        // Intermediate events are registered again first, since suspendProcessToken removed them.
        registerIntermediateEvents(processToken);
        if (localVars == null) {
            // Local variables are recomputed only when none were kept at suspend time.
            localVars = computeLocalVars(processToken);
        }
        ProcessEventHelper.publishProcessTokenEvent(EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.ON_RECOVER,
            processToken, getActivity().getID(), localVars, null);
        WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine",
                QueueFactory.class)).lookupQueue(null);
        wQueue.addWorkItem(createWorkeItem(processToken, localVars), getTopic());
    }

    /**
     * When token should be suspended, i.e token is is interrupted for a long time (for example waiting for new change of business data)
     * @param processToken
     * @throws EpiBaseException
     */
    @Override
    public void suspendProcessToken(final ProcessToken processToken) throws EpiBaseException {
        // Only the intermediate events are removed; no work item is withdrawn from the queue.
        removeIntermediateEvents(processToken);
    }

    /**
     * The handler is invoked on skipping path.
     * @param processToken the token
     * @param localVars 
     * @throws EpiBaseException 
     */
    @Override
    public void skipProcessToken(final ProcessToken processToken, final VariableContainer localVars) throws EpiBaseException {

        ProcessEventHelper.publishProcessTokenEvent(EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.ON_SKIP,
                processToken, getActivity().getID(), localVars, null);
        WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine",
                QueueFactory.class)).lookupQueue(null);
        // A skipped token is queued as an execute signal without a topic, rather than through
        // createWorkeItem with this activity's topic.
        wQueue.addWorkItem(new ExecuteSignal(processToken, localVars, getActivity().getID()));
    }

}
