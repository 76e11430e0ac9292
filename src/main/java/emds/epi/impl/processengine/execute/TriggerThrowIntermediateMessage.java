package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.MessageTrigger;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.processengine.InstanceTriggerHandler;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.baseservice.OrchestraLinkFactory;
import emds.epi.impl.processengine.queue.EsbCallWorkItem;
import emds.epi.impl.processengine.queue.WorkItemSendMessage;

import javax.xml.namespace.QName;

/**
 * triggers a message to a participant
 */
public class TriggerThrowIntermediateMessage implements InstanceTriggerHandler {

    private MessageTrigger trigger;
    private Event target;
    private String serviceOperation;
    private String portName;
    private boolean wantLocal;
    private BusinessEvent eventTemplate;

    /**
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#configure(emds.epi.decl.modell.process.Event,
     *      emds.epi.decl.modell.process.Trigger)
     */
    @Override
    public void configure(Event target, Trigger trigger) throws EpiBaseException {
        // The cast fails with a ClassCastException for any trigger that is not a MessageTrigger,
        // so this handler may only be configured for message triggers.
        this.trigger = (MessageTrigger) trigger;
        this.target = target;
        PersistenceService persistence = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService",
                PersistenceService.class);
        // The service operation name is resolved once here at configure time; changes to the
        // scenario after configuration are not seen by later onEnter calls.
        ProcessScenario scenario = persistence.getProcessScenario(target.getProcessModell().getProcessScenarioID());
        ServiceInterface si = (ServiceInterface) scenario.load(this.trigger.getOperation());
        this.serviceOperation = si.getName();
        this.portName = this.trigger.getPort();
        // Only ACTIVITY_LOCAL_TA requests a local transaction for the queued send work item; every
        // other transaction mode yields false.
        this.wantLocal = this.trigger.getTransactionMode() == TransactionQOS.TransactionMode.ACTIVITY_LOCAL_TA;
        // The event template is built once per configured handler and the same instance is
        // returned for every token by getBusinessEvent.
        this.eventTemplate = BusinessEventFactory.createBusinessEvent(this.trigger.getParticipant(), true);
    }

    /**
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#wantLog()
     */
    @Override
    public boolean wantLog() {
        // Returning true means every message throw is logged in process context.
        return true;
    }

    /**
     * a new class has been deployed with this trigger requirement
     *
     * @throws EpiBaseException
     *             any internal error
     */
    @Override
    public void onActivate() throws EpiBaseException {
    }

    public Trigger getTrigger() {
        return this.trigger;
    }

    private void throwSendTask(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException {
        // TODO: locking and exclusive section !!!
        QueueFactory factory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
        WorkQueueClient wQueue = factory.lookupQueue(null);
        // The send work item goes to the topic derived from the participant reference, so all
        // sends to one channel share a topic; only this path is decorated with the transaction
        // mode.
        wQueue.addWorkItem(TAHelper.decorateWorkItem(processToken, this.wantLocal, new WorkItemSendMessage(this.target
                .getID(), processToken, localVars, this.trigger.getParticipant(), false, 0, null, false)),
                QueueConstants.getTopicForReference(this.trigger.getParticipant()));
    }

    private void throwEsbCall(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException {
        // TODO: locking and process state !!!
        // TODO: until now we have no possibility to create a REFERENCE call, beside -- the
        // ServiceDeclaration only has a binding-reference, can't
        // be resolved, if we also have the ServiceInterface selected !!!!!!!!!!
        QueueFactory factory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
        WorkQueueClient wQueue = factory.lookupQueue(null);
        // Unlike the send path, the ESB call item is queued without TAHelper decoration, so
        // wantLocal has no effect on service calls.
        wQueue.addWorkItem(new EsbCallWorkItem(this.trigger.getParticipant(), this.serviceOperation, this.portName,
                this.target.getID(), processToken.getTokenReference(), localVars, new QName("urn:emds:service",
                        "EnterpriseServiceRegistry"), false, false, 0, null, OrchestraLinkFactory
                        .createOrchestraLink(processToken)));
    }

    /**
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#onEnter(emds.epi.decl.server.processengine.ProcessToken,
     *      emds.epi.decl.server.processengine.VariableContainer)
     */
    @Override
    public void onEnter(ProcessToken token, VariableContainer localVars) throws EpiBaseException {
        if (this.trigger.getParticipant().getTypeName().equals("Channel")) {
            // this is (typically) a bridge to another process
            throwSendTask(token, localVars);
        } else if (this.trigger.getParticipant().getTypeName().equals("ServiceDeclaration")) {
            // this is a bridge to a service
            throwEsbCall(token, localVars);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#onLeave(emds.epi.decl.server.processengine.ProcessToken,
     *      java.lang.String)
     */
    @Override
    public void onLeave(ProcessToken token, String transition) throws EpiBaseException {
    }

    /**
     * process is cancelled, do NOT generate message !
     *
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#cancel
     *      (emds.epi.decl.server.processengine.ProcessToken)
     */
    @Override
    public void cancel(ProcessToken token) throws EpiBaseException {
        // NOOP
    }

    /**
     * {@inheritDoc}
     *
     * @param processtoken
     *            {@inheritDoc}
     * @throws EpiBaseException
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#suspendProcessToken(emds.epi.decl.server.processengine.ProcessToken)
     */
    @Override
    public void suspendProcessToken(ProcessToken processtoken) throws EpiBaseException {
        // NOOP
    }

    /**
     * de-initialize a deployed trigger, unregister all timers etc
     *
     * @throws EpiBaseException
     *             any internal error
     */
    public void unInstall() throws EpiBaseException {
    }

    /**
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#recoverProcessToken(emds.epi.decl.server.processengine.ProcessToken,
     *      emds.epi.decl.server.processengine.VariableContainer)
     */
    @Override
    public void recoverProcessToken(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException {
        // just recall enter and trigger the message
        this.onEnter(processToken, localVars);
    }

    /**
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#getBusinessEvent()
     */
    @Override
    public BusinessEvent getBusinessEvent() {
        return this.eventTemplate;
    }

}
