/*
 * End-of-operation handler that gathers the responses of a partner send into the shared message
 * list keyed by messageIdentifier, until size responses have arrived. Each operationCompleted or
 * operationFailed call builds a result or error message and tags it with a STATE property of OK or
 * ERROR. It adds the message to the list, publishes RESULT_FROM_PARTNER and calls checkForFinish.
 * When the count reaches size, the messages are copied into an anonymous list with the handler's
 * quality of service and the keyed list is freed. An ExecuteSignal with locked variables is then
 * queued to wake the waiting token, with an ERROR signal only if throwErrorOnFailure is set and
 * any response failed.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.partner.EventActionsPartner;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * End of operation handler for a sendPartner-Activity
 */
public class PartnerSendEOPHandler implements EndOfOperationHandler
{
  static private Logger logger = Logger.getLogger("emds.runtime");

  private static final long serialVersionUID = 1L;
  
  private TokenReference tokenRef;
  /**
   * Number of responses expected. checkForFinish acts only when the list size equals it exactly.
   */
  private int size;
  /**
   * Key of the message list that all callbacks for this send share through the MessageListFactory.
   */
  private QName messageIdentifier;
  private String partner;
  private String abonment;
  private String businessObject;
  private QualityOfService qos;
  private EventSource eventSource;
  private int activity;
  /**
   * When true, any failed response makes the parent token receive ProcessSignal.ERROR instead of
   * SUCCESS.
   */
  private boolean throwErrorOnFailure;
  

  public PartnerSendEOPHandler(EventSource eventSource, int activity, QualityOfService qos, int size, QName messageIdentifier, 
      TokenReference tokenRef, String partner, String abonement, String businessObject, boolean throwErrorOnFailure)
  {
    super();
    this.tokenRef = tokenRef;
    this.size = size;
    this.messageIdentifier = messageIdentifier;
    this.partner = partner;
    this.abonment = abonement;
    this.businessObject = businessObject;
    this.qos = qos;
    this.activity = activity;
    this.eventSource = eventSource;
    this.throwErrorOnFailure = throwErrorOnFailure;
  }

  private void addProp(MessageConstructor builder, String name, VariableContainer result) throws EpiBaseException
  {
    // A missing container or variable still produces the element with an empty string, so the
    // RESULT block always contains all five children.
    if( result != null && result.getVariable(name) != null )
    {    
      builder.addSimpleElement(new QName("urn:emds:partner", name), result.getVariable(name));
    }
    else
    {
      builder.addSimpleElement(new QName("urn:emds:partner", name), "");
    }
  }
  
  /**
   * Builds a new error message with CODE=ERROR and the partner, subscription and business-object
   * headers. It then nests the error's code and message inside an ERROR element.
   */
  public Message createErrorMessage(ErrorObject error) throws EpiBaseException
  {
    MessageStore msgStore = (MessageStore)ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
    MessageConstructor builder = null;
    try
    {
      // Generate a *new* error message
      builder = 
          (MessageConstructor)msgStore.getMessageBuilder(new QName("urn:emds:error","error"),
                                                         null,
                                                         MessageConstructor.class,false);
      BasicNamespaceContext ctxt = new BasicNamespaceContext();
      ctxt.addNamespace("err", "urn:emds:error");
      ctxt.addNamespace("prn", "urn:emds:partner");
      builder.setNamespaceContext(ctxt);
      
      // write header information
      builder.addSimpleElement(new QName("urn:emds:partner", "CODE"), "ERROR");
      builder.addSimpleElement(new QName("urn:emds:partner", "PARTNER"), partner);
      builder.addSimpleElement(new QName("urn:emds:partner", "ABONEMENT"), abonment);
      builder.addSimpleElement(new QName("urn:emds:partner", "BO"), businessObject);
      // Opens the nested ERROR element that the two following elements go into, and closeElement
      // ends it.
      builder.createElement(new QName("urn:emds:partner", "ERROR"), null);
      builder.addSimpleElement(new QName("urn:emds:partner", "CODE"), error.getErrorCode());
      builder.addSimpleElement(new QName("urn:emds:partner", "MESSAGE"), error.getErrorMessage());
      builder.closeElement();
      
      return builder.getMessage();
    }
    finally
    {
      builder.close();
    }
  }

  
  /**
   * Builds a new result message. CODE is taken from the result when present and defaults to OK.
   * result must not be null here, because its CODE variable is read without a check.
   */
  public Message createResultMessage(VariableContainer result) throws EpiBaseException
  {
    MessageStore msgStore = (MessageStore)ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
    MessageConstructor builder = null;
    try
    {
      // Generate a *new* result message
      builder = 
          (MessageConstructor)msgStore.getMessageBuilder(new QName("urn:emds:partner","result"),
                                                         null,
                                                         MessageConstructor.class,false);
      BasicNamespaceContext ctxt = new BasicNamespaceContext();
      ctxt.addNamespace("err", "urn:emds:error");
      ctxt.addNamespace("prn", "urn:emds:partner");
      builder.setNamespaceContext(ctxt);
      
      // write header information
      if( result.getVariable("CODE") != null ) 
      {
        builder.addSimpleElement(new QName("urn:emds:partner", "CODE"), result.getVariable("CODE"));
      }
      else
      {
        builder.addSimpleElement(new QName("urn:emds:partner", "CODE"), "OK");
      }
      builder.addSimpleElement(new QName("urn:emds:partner", "PARTNER"), partner);
      builder.addSimpleElement(new QName("urn:emds:partner", "ABONEMENT"), abonment);
      builder.addSimpleElement(new QName("urn:emds:partner", "BO"), businessObject);
      builder.createElement(new QName("urn:emds:partner", "RESULT"), null);
      // STATE and RESULT1 to RESULT4 are copied from the container, each defaulting to an empty
      // string.
      addProp(builder, "STATE", result);
      addProp(builder, "RESULT1", result);
      addProp(builder, "RESULT2", result);
      addProp(builder, "RESULT3", result);
      addProp(builder, "RESULT4", result);
      builder.closeElement();
      
      return builder.getMessage();
    }
    finally
    {
      builder.close();
    }
    
  }

  private void writeNotification(boolean isError) throws EpiBaseException
  {
    // One RESULT_FROM_PARTNER event per response, at ERROR level for a failure and at INFO
    // otherwise.
    ProcessEventHelper.publishProcessTokenEvent(
        (isError ? EventType.ERROR : EventType.INFO), 
        eventSource, 
        EventActionsPartner.RESULT_FROM_PARTNER, 
        tokenRef, activity,
        "["+partner+"], Subscription ["+abonment+"]",
        null);
    
  }
  
  @Override
  public void operationCompleted(VariableContainer result) throws EpiBaseException
  {
    LogHelper.logVars(Level.INFO, "Executing Partner callback, operationComplete", result);
    MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
    MessageListFactory factory =  messageStore.getMessageListFactory();
    // Fetches the shared list for this send. The first argument is the same one passed to free()
    // in checkForFinish.
    MessageList messageList = factory.getMessageList(true, messageIdentifier);
    
    // Generate a *new* result message
    Message resMsg = createResultMessage(result);
    Map<String,String> props = new HashMap<String,String>();
    // Storing STATE as a list property lets checkForFinish detect failures with indexOf instead of
    // parsing messages.
    props.put("STATE", "OK");
    writeNotification(false);
    
    // Now add it to the message list
    // The STATE property will be set to OK that I don't have to parse the message
    // again later. This information is used by the checkForFinish method to 
    // decide if the calling process must be notified and how
    messageList.add(resMsg, props);
    checkForFinish(factory, messageList);
  }


  
  
  private void checkForFinish(MessageListFactory factory, MessageList messageList) throws EpiBaseException
  {
    if( messageList.size() == size )
    {
      logger.log(Level.INFO, "PartnerSendFinish: Sending notification to parent process. All results received");
      LocalVars result = new LocalVars();
          
      // True if any collected response was tagged STATE=ERROR.
      boolean hasError = messageList.indexOf("STATE", "ERROR") >= 0;
      // The result list is created anonymously with the handler's quality of service, because the
      // keyed list is freed below.
      MessageList messageListResult = factory.createAnonymousMessageList(qos);

      if( hasError )
      {
        // The ERROR variable is set whenever a failure occurred, even when throwErrorOnFailure is
        // false and the token receives SUCCESS.
        result.setVariable("ERROR", new ErrorObject("ERR_PUBLISH", "Error in partner scenario", null, null));
      }

      // Copies the first size messages, which is every message at this point because the list size
      // equals size.
      for( int i = 0; i < size; i++ )
      {
        messageListResult.add(messageList.get(i));
      }
      
      // We could use a reference here, but the local message list will be deleted
      // so we have so send a *real* copy
      result.setVariable("RESULT", messageListResult);
      
      // Frees the keyed list only after its messages were copied into messageListResult.
      factory.free(true, messageIdentifier);
      
      // The default queue, looked up with a null name.
      WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(null);
      
      if( throwErrorOnFailure && hasError )
      {
        result.setDefaultError(new ErrorObject("ERR_"+eventSource.toString(), "Error in partner scenario", null, null));
        // Signals ERROR with a default error set, and locks the variables before queuing.
        wQueue.addWorkItem(new ExecuteSignal(tokenRef, result, ProcessSignal.ERROR, activity).lockVariables());

        ProcessEventHelper.publishProcessTokenEvent(EventType.ERROR, eventSource, EventAction.UNDEFINED,
            tokenRef, activity, "Error in partner scenario", null);
      }
      else
      {
        // Signals SUCCESS through the three-argument ExecuteSignal constructor, then publishes
        // PUBLISH_COMPLETE.
        wQueue.addWorkItem(new ExecuteSignal(tokenRef, result, activity).lockVariables());
        
        ProcessEventHelper.publishProcessTokenEvent(EventType.INFO, eventSource, EventActionsPartner.PUBLISH_COMPLETE,
            tokenRef, activity, "Completed", null);
      }
    }
    else
    {
      logger.log(Level.INFO, "PartnerSendFinish: Going to sleep. Not all results received");
    }
  }
  
  @Override
  public void operationFailed(VariableContainer vars) throws EpiBaseException
  {
    // The failed operation must supply a default error, because its code and message are read
    // directly.
    ErrorObject error = vars.getDefaultError();
    
    logger.log(Level.INFO, "Executing Partner callback, operationFailed {0}, {1}, {2}",
        new Object[]{error.getErrorCode(), error.getErrorMessage()});
    
    MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
    MessageListFactory factory =  messageStore.getMessageListFactory();
    MessageList messageList = factory.getMessageList(true, messageIdentifier);

    Map<String,String> props = new HashMap<String,String>();
    props.put("STATE", "ERROR");
    // The error message is tagged STATE=ERROR, which makes checkForFinish report the whole send as
    // failed.
    messageList.add(createErrorMessage(error), props);
    writeNotification(true);
    
    checkForFinish(factory, messageList);
  }

  public String getResponseNode()
  {
    // Always returns null, so no response node is named.
    return null;
  }
  
}
