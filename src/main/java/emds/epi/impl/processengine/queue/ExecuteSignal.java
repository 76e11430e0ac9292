/*
 * Queued work item that delivers a process signal and its variable container to one process token.
 * process() resolves the ProcessEngine, enforces the instance access policy, and may invalidate
 * the cached instance and report arrival from another node. In a cluster it may hand the item to
 * the node that owns the instance. It then signals the token, or publishes a warning if the token
 * is missing, ended, finished or stale. PartnerSendEOPHandler calls lockVariables() before
 * queuing, so getVariablesLock() then returns null while the signal still carries the data.
 * Failures are routed through onPropagateErrorToInitiator and overwriteRetyWhenPersistent.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.epi.decl.server.queuing.ProcessBasedWorkItem;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.util.EventHelper;
import emds.util.LogHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Work item that signals a process token.
 */
public class ExecuteSignal extends AbstractWorkItem implements ProcessBasedWorkItem {
  static private Logger logger = Logger.getLogger("emds.runtime");

  private static final long serialVersionUID = 1L;
  /**
   * Passed to the superclass as the recipient of every ExecuteSignal.
   */
  public static final QName RECIPIENT = new QName("urn:processengine", "default"); 
  private TokenReference tokenRef = null;
  private VariableContainer data = null;
  /**
   * Starts as the same container as data. lockVariables() sets it to null once the variables are
   * locked, and data is still kept for token.signal.
   */
  private VariableContainer dataToLock = null;
  private ProcessSignal processSignal = null;
  /**
   * Activity number used for the event context, the notifications and an owner-node transfer.
   */
  private int activity;
  /**
   * When true, process() publishes START_EXECUTION and wantCooperativeScheduling() returns false.
   */
  private boolean isFirstSignal = false;
  private boolean invalidateCache = false;
  /**
   * When set to an id other than the local node's, process() publishes RECV_PROCESS_FROM_NODE.
   */
  private String originalNode;
  /**
   * Set only through forceCheckOfOwnerNodeInCluster(), and only while the cluster is active.
   */
  private boolean checkForOwnership = false; 
  
  public ExecuteSignal(TokenReference tokenRef, VariableContainer data, ProcessSignal processSignal, int activity) {
    // Priority and timestamp come from the token reference, so tokenRef must not be null.
    super(tokenRef.getPriority(), tokenRef.getReferenceTimestamp(), EventSource.PROCESS_ENGINE, ExecuteSignal.RECIPIENT);
    this.tokenRef = tokenRef;
    this.data = data;
    this.dataToLock = data;
    this.processSignal = processSignal;
    this.activity = activity;
  }

  public ExecuteSignal( ProcessToken tokenRef, VariableContainer data, int activity ) throws EpiBaseException {
    // Resolves the live token to its reference. getTokenReference may throw EpiBaseException.
    this( tokenRef.getTokenReference(), data, activity);
  }

  
  public ExecuteSignal(TokenReference tokenRef, VariableContainer data, int activity) {
    // Defaults the signal to ProcessSignal.SUCCESS.
    this(tokenRef, data, ProcessSignal.SUCCESS, activity);
  }

  public void setTargetNode(String node) {
    super.targetNode = node;
  }

  public void forceCheckOfOwnerNodeInCluster() {
    // process() will then hand the work item over to the node owning the process instance
    if( BaseNodeData.isClusterActive() ) {
      // Outside a cluster this is a no-op, so process() never attempts a transfer.
      checkForOwnership = true;
    }
  }

  
  /**
   * If set, a invalidate on the process instance will be executed
   */
  public void setInvalidateCache(boolean invalidateCache) {
    this.invalidateCache = invalidateCache;
  }
  
  /**
   * The first signal which is emitted by the process engine when signaling the
   * first process token
   */
  public boolean isFirstSignal() {
    return isFirstSignal;
  }

  public void setFirstSignal(boolean isFirstSignal) {
    this.isFirstSignal = isFirstSignal;
  }

  @Override
  public ScenarioContext getContext() {
    // Combines the class's simple name, the model's scenario id and an element context for this
    // activity.
    return EventHelper.createScenarioContext(getClass().getSimpleName(), tokenRef.getProcessModell().getProcessScenarioID(),
        EventHelper.createElementContext(tokenRef.getProcessModell(), activity), null);
  }

  public String getScenario() {
    return tokenRef.getProcessModell().getProcessScenarioID();
  }

  public String getDescription() {
    StringBuilder builder = new StringBuilder();
    builder.append("ExecuteSignal: \n  tokenRef      : ")
        .append(tokenRef.getTokenIdentifier()).append("\n")
        .append("  processSignal : ").append(processSignal);
    return builder.toString();
  }

  @Override
  public void sendNotification(EventType type, EventAction action, String message) {
    try {
      // The action argument is not forwarded; EventAction.UNDEFINED is published. An
      // EpiBaseException from publishing is logged, not rethrown.
      ProcessEventHelper.publishProcessTokenEvent(type, eventSource, EventAction.UNDEFINED, tokenRef, activity, message, null);
    } catch (EpiBaseException e) {
      LogHelper.logError("Failed to sendNotification.", e);
    }
  }

  public boolean supportGlobalTransaction() {
    return true;
  }

  public void setCreationTime(long millis) {
    super.creationDate = millis;
  }

  public Object getDiscriminator() {
    // The process identifier, so all signals for the same process share one discriminator.
    return tokenRef.getProcessReference().getProcessIdentifier();
  }

  @Override
  public void process() throws EpiBaseException
  {
    super.process();
    ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
    // Runs before any access to the token or instance below.
    processEngine.onEnsureAccessPolicyProcessInstance(tokenRef.getProcessReference());
    if (invalidateCache) {
      // Done before tokenRef.getToken() so the lookup follows the invalidation.
      processEngine.invalidate(tokenRef.getProcessReference().getProcessIdentifier());
    }
    if (originalNode != null && !originalNode.equals(BaseNodeData.getNodeId())) {
      ProcessEventHelper.submitProcessEvent(new ProcessEvent(
          EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.RECV_PROCESS_FROM_NODE,
          tokenRef.getProcessReference().getProcessIdentifier(), tokenRef.getProcessModell().getQualifiedName().toString(),
          BaseNodeData.getNodeId()));
    } 
    ProcessToken token = tokenRef.getToken();
    // Transfers only when ownership checking is on, the token exists and its instance is owned by
    // a different node id.
    if( checkForOwnership && token != null && !token.getProcessInstance().getOwnerNode().equals(BaseNodeData.getNodeId()) ){
      boolean isTransferred = processEngine.transferAndExecuteOnOwner(token.getProcessInstance().getOwnerNode(), 
          getTokenReference(), getVariablesLock(), getProcessSignal(), getActivity());
      // If the transfer returns false, execution falls through and the token is handled locally.
      if( isTransferred ) {
        // Transferred. 
        return;
      }
    }
    // Three cases count as invalid: no token, an ended token, or an instance already finished or
    // aborted. Each gets an enforced warning event instead of a signal.
    if (token == null 
        || token.isEnded()
        || token.getProcessInstance().isProcessFinishedOrAborted()) {
      EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
      EventClient eventClient = eventService.getEventClient();
      String infoText = null;
      if( token == null ) {
        infoText=tokenRef.getProcessModell().toString() + " Process token " + tokenRef.getTokenIdentifier() 
            + " for process "+tokenRef.getProcessReference().getProcessIdentifier() +" not found in the processlist";
      }
      else {
        infoText=tokenRef.getProcessModell().toString() 
            + "Process token " + tokenRef.getTokenIdentifier() + " for process "+tokenRef.getProcessReference().getProcessIdentifier() +" already ended.";
      }
      SystemEvent tokenEvent = new SystemEvent(EventType.WARNING, EventSource.PROCESS_ENGINE, EventActionsProcess.INVALID_TOKEN_STATE, infoText, null, null);
      eventClient.publishEventEnforced(tokenEvent);
    }
    else if( ! token.isStateConsistent(tokenRef) ) {
      // The token has moved on since this reference was taken, for example because it was already
      // signaled. The stale reference is logged against the current one.
      TokenReference currentReference = token.getTokenReference();
      logger.warning("inconsistent tokenstate. Process: "+tokenRef.getUniqueIdentifier()+" != "+currentReference.getUniqueIdentifier());
      EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
      EventClient eventClient = eventService.getEventClient();
      SystemEvent tokenEvent = new SystemEvent(EventType.WARNING, EventSource.PROCESS_ENGINE, EventAction.UNDEFINED,
          "Process token " + tokenRef.getUniqueIdentifier() + " already signaled."
              +tokenRef.getUniqueIdentifier() + " != " + currentReference.getUniqueIdentifier(), null, null);
      eventClient.publishEventEnforced(tokenEvent);
    }
    else {

      
      // Only the first signal of a process announces the start of execution, and it does so before
      // the token is signaled.
      if (isFirstSignal) {
        // Announce the start of the execution
        EventClient eventClient = ((EventService) ServiceRegistry
            .getServiceInstance("EventEngine", EventService.class)).getEventClient();
        eventClient.publishEvent(new ProcessEvent(EventType.INFO, EventSource.PROCESS_ENGINE,
            EventActionsProcess.START_EXECUTION, tokenRef.getProcessReference().getProcessIdentifier(), tokenRef
                .getProcessModell().getQualifiedName().toString(), tokenRef.getTokenIdentifier()));
      }
      // Uses data, not dataToLock, because lockVariables() may already have set dataToLock to
      // null.
      token.signal(processSignal, data);
    }
  }
  
  protected void onPropagateErrorToInitiator(Exception e, String description) throws EpiBaseException
  {
    ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
    ProcessInstance instance = tokenRef.getProcessReference().getProcessInstance();
    // A volatile reference whose instance already finished in memory is aborted directly, without
    // asking the engine's error handler.
    if( tokenRef.isVolatile() && instance != null && instance.isInMemoryFinished() ) {
      // No error propagation on finished processes
      instance.abortProcess(new ErrorObject("ERR_"+EventSource.PROCESS_ENGINE.toString(), e.getLocalizedMessage(), 
          getContext(), EventHelper.createFromThrowable("ExecuteSignal", e)));                        
    }
    else if( ! processEngine.onErrorOccured("ProcessEngine", tokenRef, e, data) ){      
      // Reached only when the engine's onErrorOccured returns false. The token's process instance
      // is then aborted with an ERR_ error built from the exception.
      ProcessToken processToken = tokenRef.getToken();
      ProcessInstance processInstance = processToken.getProcessInstance();
      processInstance.abortProcess(new ErrorObject("ERR_"+EventSource.PROCESS_ENGINE.toString(), e.getLocalizedMessage(), 
          getContext(), EventHelper.createFromThrowable("ExecuteSignal", e)));                        
    }

  }
  
  public QualityOfService getQualityOfService()
  {
    return tokenRef.getProcessReference().getQualityOfService();
  }

  @Override
  public VariableContainer getVariablesLock()
  {
    // Null after lockVariables() has locked against an existing process instance. Otherwise it is
    // the original data container.
    return dataToLock;
  }
  
  public boolean wantCooperativeScheduling()
  {
    // The first signal asks for non-cooperative scheduling, and every later signal for cooperative
    // scheduling.
    return ! isFirstSignal;
  }
  
  public void setOriginalNode(String originalNode) {
    this.originalNode = originalNode;
  }
  
  public String getOriginalNode() {
    return originalNode;
  }

  public TokenReference getTokenReference() {
    return tokenRef;
  }

  /**
   * Returns true at once for a TechnicalException whose action can be repeated. Otherwise it
   * examines the cause, unwrapping an InvocationTargetException to its target. A RuntimeException
   * yields false and anything else, including a null cause, yields true. For example, a
   * non-repeatable TechnicalException wrapping InvocationTargetException(IllegalStateException)
   * gives false, and a plain checked exception gives true.
   */
  public boolean overwriteRetyWhenPersistent(Exception e) throws EpiBaseException
  {
    Throwable exceptToAnalyze = e;
    if( e instanceof TechnicalException ) {
      TechnicalException except = (TechnicalException) e;
      if( except.canRepeatAction() ) {
        return true;
      }
      exceptToAnalyze = e.getCause();
      if( exceptToAnalyze instanceof InvocationTargetException ) {
        exceptToAnalyze = ((InvocationTargetException)exceptToAnalyze).getTargetException();
      }
      
    }
    if( exceptToAnalyze instanceof RuntimeException ) {
      return false;
    }
    return true;
  }

  public ProcessSignal getProcessSignal() {
    return processSignal;
  }

  public int getActivity() {
    return activity;
  }

  public ExecuteSignal lockVariables() throws EpiBaseException {
    // If the reference no longer resolves to an instance, nothing is locked and dataToLock keeps
    // the container.
    ProcessInstance processInstance = tokenRef.getProcessReference().getProcessInstance();
    MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
    MessageLock messageLock = messageStore.getMessageLock();
    if( processInstance!=null ) {
      // lock the variablecontainer as member the referenced messages
      messageLock.lockVariableContainer(processInstance.getProcessIdentifier(), 2, dataToLock, processInstance.getReferencedMessages());
      // Clearing it makes getVariablesLock() return null once the lock is held by the message
      // lock.
      dataToLock = null;
    }
    // Returns this so callers can pass the result straight to WorkQueueClient.addWorkItem.
    return this;
  }
  
}
