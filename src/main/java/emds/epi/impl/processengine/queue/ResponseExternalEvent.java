package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.util.EventHelper;

import java.io.Serializable;

/**
 * Response event to forward the response to the external instance.
 * 
 */
public class ResponseExternalEvent extends WorkItemTask implements Serializable {
  private static final long serialVersionUID = 1L;
  private ProcessSignal processSignal;
  private Reference<?> senderChannel;
  private Serializable contextObject;
  private boolean wantSignal;

  /**
   * Default constructor.
   * 
   * @param wantSignal
   *          want signal to process instance.
   * @param recipient
   *          the receipient of this message is a reference to the entry point channel.
   * @param activity
   *          the activity number.
   * @param messageResponse
   *          the response parameter.
   * @param processSignal
   *          signal to forward to the caller of this inbound event.
   * @param contextObject
   *          an object or instance for context purpose.
   * @param tokenReference
   *          token reference associated with the activity number.
   */
  public ResponseExternalEvent(boolean wantSignal, Reference<?> recipient, int activity,
      VariableContainer messageResponse, ProcessSignal processSignal, Serializable contextObject,
      TokenReference tokenReference) {
    // Without a node ID, null is passed on to the full constructor.
    this(wantSignal, recipient, activity, messageResponse, processSignal, contextObject, tokenReference, null);
  }

  /**
   * Default constructor.
   * 
   * @param wantSignal
   *          want signal to process instance.
   * @param recipient
   *          the receipient of this message is a reference to the entry point channel.
   * @param activity
   *          the activity number.
   * @param messageResponse
   *          the response parameter.
   * @param processSignal
   *          signal to forward to the caller of this inbound event.
   * @param contextObject
   *          an object or instance for context purpose.
   * @param tokenReference
   *          token reference associated with the activity number.
   * @param nodeID
   *          the target node of this event.
   */
  public ResponseExternalEvent(boolean wantSignal, Reference<?> recipient, int activity,
      VariableContainer messageResponse, ProcessSignal processSignal, Serializable contextObject,
      TokenReference tokenReference, String nodeID) {
    // The recipient's qualified name is the queue recipient; the reference itself is kept for
    // routing the response.
    super(EventSource.PROCESS_ENGINE, activity, tokenReference, messageResponse, recipient.getQualifiedName(),
        nodeID);
    this.wantSignal = wantSignal;
    this.processSignal = processSignal;
    this.senderChannel = recipient;
    this.contextObject = contextObject;
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.event.Event#getContext()
   */
  @Override
  public ScenarioContext getContext() {
    return EventHelper.createScenarioContext(this.getClass().getSimpleName(), senderChannel
        .getProcessScenarioID(), EventHelper.createElementContext(senderChannel),
        EventHelper.createElementContext(tokenRef.getProcessModell(), activity));
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.common.Describable#getDescription()
   */
  public String getDescription() {
    StringBuilder text = new StringBuilder();
    text.append("ResponseExternalEvent: \n");
    text.append("  processSignal : ").append(processSignal).append("\n");
    text.append("  senderChannel : ").append(senderChannel);
    return text.toString();
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.event.Event#supportGlobalTransaction()
   */
  public boolean supportGlobalTransaction() {
    return true;
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.queuing.AbstractQueuingElement#getQualityOfService()
   */
  @Override
  public QualityOfService getQualityOfService() {
    // Follows the process's own quality of service.
    return tokenRef.getProcessReference().getQualityOfService();
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.impl.processengine.queue.WorkItemTask#process()
   */
  @Override
  public void process() throws EpiBaseException {
    super.process();

    // processing responce
    if (senderChannel.getTypeName().equals("Channel")) {
      InboundChannel inboundChannel =
      (InboundChannel) ((AdapterFramework) ServiceRegistry.getServiceInstance(
          "CommunicationEngine",
          AdapterFramework.class))
          .getReference(senderChannel);
      inboundChannel.onResponseMessage(processSignal, localVars, contextObject);
    } else if (contextObject instanceof EndOfOperationHandler) {
      EndOfOperationHandler handler = (EndOfOperationHandler) contextObject;
      // Any signal type other than SUCESS is reported as a failure.
      if (processSignal.getSignalType() == ProcessSignalType.SUCESS) {
        handler.operationCompleted(this.localVars);
      } else {
        handler.operationFailed(this.localVars);
      }
    }
    // sending signal to process instance
    if (tokenRef != null && wantSignal) {
      WorkQueueClient wQueue =
          ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class))
              .lookupQueue(null);
      wQueue.addWorkItem(new ExecuteSignal(tokenRef, null, activity).lockVariables());
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.processengine.VariableLock#getVariablesLock()
   */
  @Override
  public VariableContainer getVariablesLock() {
    // Locks no variables.
    return null;
  }
}
