/*
 * A queued work item that carries one outbound call to a partner system and, when processed, hands
 * all of its stored call data to the EnterpriseServiceRegistry service through sendToPartner. Its
 * queue priority and reference timestamp come from the process token it was created for, and it is
 * always addressed to one fixed recipient name. Notifications are published as process token
 * events for that token and activity. Errors are additionally reported to the owning
 * OrchestraLink, and a failure propagated to the initiator reaches the completion handler as an
 * ErrorObject. The request variables double as the variable lock while the item is queued.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.esb.EnterpriseServiceRegistry;
import emds.epi.decl.server.esb.PartnerSendData;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.epi.impl.baseservice.OrchestraLinkService;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.util.EventHelper;
import emds.util.LogHelper;

import javax.xml.namespace.QName;

/**
 * Implementation of an outbound event.
 * 
 */
public class PartnerSendOperation extends AbstractWorkItem {
  private static final long serialVersionUID = 1L;
  private QName serviceDeclaration;
  private String serviceOperation;
  private QName serviceProvider;
  private VariableContainer requestVariables;
  private EndOfOperationHandler remoteHandler;
  private String targetNode;
  private TokenReference tokenReference;
  private int activity;
  private OrchestraLink ownerElement;
  /**
   * Shared recipient passed to the base class by every instance; its local part is the same name
   * that process uses to look up the registry service.
   */
  private static final QName RECIPIENT = new QName("urn:emds:service", "EnterpriseServiceRegistry");

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.event.Event#getContext()
   */
  @Override
  public ScenarioContext getContext() {
    // Builds the context from the token's process model and this item's activity number;
    // tokenReference has already been dereferenced in the constructor, so it is set for any
    // constructed instance.
    return EventHelper.createScenarioContext(this.getClass().getSimpleName(), tokenReference.getProcessModell()
        .getProcessScenarioID(), EventHelper.createElementContext(tokenReference.getProcessModell(),
        activity),
        null);
  }

  public String getScenario() {
    return tokenReference.getProcessModell().getProcessScenarioID();
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.common.Describable#getDescription()
   */
  public String getDescription() {
    StringBuilder text = new StringBuilder();
    text.append("ExternalEvent: \n");
    text.append("  serviceDeclaration : ").append(serviceDeclaration).append("\n");
    text.append("  serviceOperation   : ").append(serviceOperation).append("\n");
    text.append("  serviceProvider    : ").append(serviceProvider).append("\n");
    text.append("  targetNode         : ").append(targetNode).append("\n");
    // Only the token identifier is printed, not the whole token reference.
    text.append("  tokenReference     : ").append(tokenReference.getTokenIdentifier());
    return text.toString();
  }

  /**
   * The implicit constructor that create the implementation of a <tt>ExternalEvent</tt> impelementation.
   * 
   * @param tokenReference
   *          the callback reference for analytics.
   * @param targetNode
   *          the target node to dispatch the event. The target node is usually the configuration node local node.
   * @param serviceDeclaration
   *          the service declaration.
   * @param serviceOperation
   *          the service operation to process.
   * @param serviceProvider
   *          the service provider.
   * @param requestVariables
   *          the input variables.
   * @param remoteHandler
   *          the completion handler.
   */
  public PartnerSendOperation(TokenReference tokenReference, String targetNode, QName serviceDeclaration,
      String serviceOperation, QName serviceProvider, VariableContainer requestVariables,
      EndOfOperationHandler remoteHandler, int activity, OrchestraLink ownerElement) {
    // Taking priority and timestamp from the token lets this item be ordered in the queue together
    // with the rest of that token's work.
    super(tokenReference.getPriority(), tokenReference.getReferenceTimestamp(), EventSource.PARTNER_SYSTEM,
        RECIPIENT);
    this.serviceDeclaration = serviceDeclaration;
    this.serviceOperation = serviceOperation;
    this.serviceProvider = serviceProvider;
    this.requestVariables = requestVariables;
    this.remoteHandler = remoteHandler;
    this.targetNode = targetNode;
    this.tokenReference = tokenReference;
    this.activity = activity;
    this.ownerElement = ownerElement;
  }

  @Override
  public void sendNotification(EventType type, EventAction action, String message) {
    // With a token, the event is published against the token and activity, and the caller's action
    // is replaced by EventAction.UNDEFINED. A publish failure is only logged, so a notification
    // can never abort the caller.
    if (tokenReference != null) {
      try {
        ProcessEventHelper.publishProcessTokenEvent(type, eventSource, EventAction.UNDEFINED,
            tokenReference, activity,
            message, null);
      } catch (EpiBaseException e) {
        LogHelper.logError("Failed to sendNotification.", e);
      }
    } else {
      super.sendNotification(type, action, message);
    }
  }

  /**
   * if error occured -> process ownerElement with ownerElementEventSource and fire an ERROR event on the
   * subscriptionNode
   */
  @Override
  public int onErrorOccured(Exception e, boolean isFirstTime) throws EpiBaseException {
    // The base handling runs first and its result is returned unchanged. If sending the ERROR
    // event to the owner element throws, that exception propagates and the result is lost.
    int result = super.onErrorOccured(e, isFirstTime);
    OrchestraLinkService.sendEvent(ownerElement, EventType.ERROR, eventSource, EventAction.UNDEFINED, e
        .getMessage(),
        null);
    return result;
  }

  protected void onPropagateErrorToInitiator(Exception e, String description) throws EpiBaseException {
    // The error code is "ERR_" followed by the event source text. The message appends the
    // exception text in brackets, so description "send failed" with exception message "refused"
    // gives "send failed[refused]".
    ErrorObject error = new ErrorObject("ERR_" + eventSource.toString(), description + "["
        + e.getLocalizedMessage() + "]",
        getContext(), EventHelper.createFromThrowable(PartnerSendOperation.class.getSimpleName(), e));
    // A fresh container holding only the default error is passed, so the handler does not receive
    // the request variables as its failure data.
    LocalVars vars = new LocalVars();
    vars.setDefaultError(error);
    remoteHandler.operationFailed(vars);
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.queuing.AbstractQueuingElement#getQualityOfService()
   */
  public QualityOfService getQualityOfService() {
    // Fixed volatile quality of service, whatever the token's process settings are.
    return QualityOfService.VOLATILE;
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
   * @see emds.epi.decl.server.queuing.AbstractWorkItem#process()
   */
  @Override
  public void process() throws EpiBaseException {
    // The base processing must run before the call is dispatched.
    super.process();
    EnterpriseServiceRegistry serviceRegistry =
        (EnterpriseServiceRegistry) ServiceRegistry.getServiceInstance("EnterpriseServiceRegistry",
            EnterpriseServiceRegistry.class);
    // The actual delivery happens inside the registry. This item only repackages its fields
    // together with the current queue priority.
    serviceRegistry.sendToPartner(
        new PartnerSendData(tokenReference, targetNode, serviceDeclaration, serviceOperation, serviceProvider,
            requestVariables, remoteHandler, activity, ownerElement, super.getPriority())
        );
  }

  /**
   * {@inheritDoc}
   * 
   * @see emds.epi.decl.server.processengine.VariableLock#getVariablesLock()
   */
  @Override
  public VariableContainer getVariablesLock() {
    // The request variables are locked while this item is queued or processed.
    return requestVariables;
  }

  /**
   * {@inheritDoc}
   */
  public boolean wantCooperativeScheduling() {
    return false;
  }
}
