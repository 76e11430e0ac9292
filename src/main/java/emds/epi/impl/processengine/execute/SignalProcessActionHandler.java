package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessActionHandler;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;

/**
 * 
 * Action handler for signal send when the process is finished.
 */
public class SignalProcessActionHandler implements ProcessActionHandler {

    /** */
    private static final long serialVersionUID = 1L;

    /** The target identifier */
    private String identifier;

    /** scenario handling this signal inm the case of a explicit started signal */
    private String scenario;

    /** the node to send the signal to */
    private String targetNode;

    /**
     * Constructor
     * 
     * @param scenario
     *            process scenario to send the response to
     * @param identifier
     *            target identifier
     * @param targetNode
     *            the node to send the signal to
     */
    public SignalProcessActionHandler(final String scenario, final String identifier, final String targetNode) {
        this.scenario = scenario;
        this.identifier = identifier;
        this.targetNode = targetNode;
    }

    /**
     * Queues a finished signal for the waiting response handler.
     * 
     * @param processInstance
     *            The executed process
     * @param action
     *            process action
     * @param processResponse
     *            The variable container (optional)
     * @param signalType
     *            the signal determining the process state
     */
    @Override
    public void onProcessActionOccured(final ProcessInstance processInstance, final ProcessAction action,
            VariableContainer processResponse, ProcessSignal signalType, boolean isDeployment) throws EpiBaseException {

        // The handler keeps only strings, so it stays serializable; the queue is looked up fresh
        // each time the action fires.
        QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine",
                QueueFactory.class);

        WorkQueueClient wQueue = queueFactory.lookupQueue(null);
        // The start time of the process becomes the reference time of the signal; the error object
        // comes from the instance, not from the caller.
        wQueue.addWorkItem(new ProcessFinishedSignal(scenario, processInstance.getPriority(), processInstance.getStartTime()
                .getTime(), targetNode, identifier, processResponse, signalType, processInstance.getErrorObject()));

    }

    @Override
    public boolean isRelevantOnUnOrReDeployment() {
        // Always true, so the finished signal is still sent on undeployment or redeployment and
        // the waiter is not left blocked.
        return true;
    }
}
