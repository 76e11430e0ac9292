/*
 * Lets a process instance wait at an intermediate event for a message from a channel or a service
 * provider operation. configure derives a sender name from the participant. Under that name it
 * registers one dispatcher trigger per correlation, or one without correlation, plus the quality
 * of service. It also sets the quality of service an inbound channel must deliver. onEnter and
 * recovery put a token on the dispatcher's wait list under that name. Suspension, and leaving by
 * any edge other than the success edge, take the token off again; unInstall drops the triggers.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Correlation;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.EventIntermediate;
import emds.epi.decl.modell.process.MessageTrigger;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.ChannelInstance;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.InstanceTriggerHandler;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.MessageDispatcher;
import emds.epi.decl.server.processengine.dispatcher.ProcessTrigger;
import emds.epi.decl.server.processengine.dispatcher.TriggerAction;
import emds.epi.impl.MessageDispatcher.ContinueProcessInstanceAction;
import emds.epi.impl.processengine.PreparedCorrelation;
import emds.util.EventHelper;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class TriggerCatchIntermediateMessage implements InstanceTriggerHandler{

  private MessageTrigger trigger;
  /**
   * Key for triggers, quality of service and wait-list entries. configure sets it only for
   * participants whose type is "Channel" or "ServiceProvider".
   */
  private QName senderName;
  private BusinessEvent eventTemplate;
  
  public void configure(Event targetObject,Trigger trigger) throws EpiBaseException{
    
    this.trigger = (MessageTrigger) trigger;
    
      if(this.trigger.getParticipant().getTypeName().equals("Channel")){
        senderName = this.trigger.getParticipant().getQualifiedName();
      }
      else if(this.trigger.getParticipant().getTypeName().equals("ServiceProvider")){
        QName provider = this.trigger.getParticipant().getQualifiedName();
        // For a provider {ns}Billing and operation id 7, the name becomes {ns}Billing#Operation7
        // in the same namespace.
        senderName = new QName(provider.getNamespaceURI(), provider.getLocalPart()+"#Operation"+this.trigger.getOperation().getID());
      }
      
      eventTemplate = BusinessEventFactory.createBusinessEvent(this.trigger.getParticipant(), false);
      
      MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance("MessageDispatcher", MessageDispatcher.class);
      
      
      QualityOfService qos= null;

      if(targetObject.getProcessModell().isPersistent())
        qos = QualityOfService.PERSISTENT;
      else
        qos = QualityOfService.VOLATILE;
      
      // One action instance is shared by every trigger registered below. It is built with true,
      // where the signal catch handler passes false.
      TriggerAction action = new ContinueProcessInstanceAction(true, qos);    
      ScenarioContext context = EventHelper.createScenarioContext(targetObject, trigger.getExternalParticipant());
      // Each correlation gets its own trigger, so a message matching any one of them can continue
      // the instance.
      if (this.trigger.getCorrelations() != null && this.trigger.getCorrelations().size() > 0){
        List<Parameter> allProps = new ArrayList<Parameter>();
        allProps.addAll(targetObject.getProcessModell().getProperties());
        // The target is cast to EventIntermediate. Its parameters selected by INPUT_FILTER join
        // the model properties as names the correlations can use.
        allProps.addAll(TypeHelper.filterParameters(((EventIntermediate) targetObject).getProperties(null), TypeHelper.INPUT_FILTER, false));
        for (Correlation correlation : this.trigger.getCorrelations()){
          ProcessTrigger processTrigger = PreparedCorrelation.prepareInstanceCorrelation(context, 
                    targetObject.getProcessModell(), senderName, senderName, allProps,  
              correlation, action, senderName, targetObject.getNamespaceContext());
          dispatcher.registerTriggger(processTrigger);
        }
      }
      else{
        ProcessTrigger processTrigger = PreparedCorrelation.prepareUndefinedInstanceCorrelation(context, senderName,senderName, action, senderName );
        dispatcher.registerTriggger(processTrigger);
      }
      
      dispatcher.registerQualityOfService(senderName, qos);
      // the inbound channel of the event reads its messages with the model's quality of service, as for a receive task
      ChannelInstance channel = ((AdapterFramework) ServiceRegistry.getServiceInstance("CommunicationEngine", AdapterFramework.class)).getReference(this.trigger.getParticipant());
      // Only an inbound channel gets a required level. It carries the quality of service, the
      // mass-data flag, the "ExternalEvent" priority, and whether the model's process type is 1.
      if (channel instanceof InboundChannel) {
        ProcessModell modell = targetObject.getProcessModell();
        int priority = ((ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class)).getPriority(modell.getPriority(), "ExternalEvent");
        ((InboundChannel) channel).setRequiredQOS(new ChannelQOSLevel(null, qos, modell.isMassData(), null, priority, modell.getProcessTyp() == 1));
      }
  }

  public boolean wantLog() {
    return true;
  }

  public void onActivate() throws EpiBaseException {
    //nixda
  }

  public Trigger getTrigger() {
    return trigger;
  }

  /**
   * Registers the token as waiting under the sender name, so a matching message can continue it.
   */
  public void onEnter(ProcessToken token, VariableContainer variables) throws EpiBaseException {
    MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance("MessageDispatcher", MessageDispatcher.class);
    dispatcher.addProcessToWaitList(senderName, token.getTokenReference());
    
  }

  /**
   * Name of the success edge. onLeave keeps the wait-list entry when the token leaves by this edge
   * and removes the token from the wait list on any other transition.
   */
  final static String DEFAULT_TRANSITION = ProcessSignal.SUCCESS.getOutgoingEdge();  
  public void onLeave(ProcessToken token, String transition) throws EpiBaseException {
    if (!DEFAULT_TRANSITION.equals(transition)){
      MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance("MessageDispatcher", MessageDispatcher.class);
      dispatcher.removeProcessFromWaitList(senderName, token.getTokenReference());
    }
  }

  public void cancel(ProcessToken token) throws EpiBaseException {
  }

  /**
   * A suspended token leaves the wait list; recoverProcessToken adds it back through onEnter.
   */
  public void suspendProcessToken(ProcessToken processtoken) throws EpiBaseException {
    MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance("MessageDispatcher", MessageDispatcher.class);
    dispatcher.removeProcessFromWaitList(senderName, processtoken.getTokenReference());    
  }

  /**
   * Removes the triggers registered under the sender name, which served as both sender and
   * receiver.
   */
  public void unInstall() throws EpiBaseException {
    MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance("MessageDispatcher", MessageDispatcher.class);
    dispatcher.unRegisterTrigger(senderName, senderName);
  }

  public void recoverProcessToken(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException {
    onEnter(processToken, localVars);
  }

  public BusinessEvent getBusinessEvent() {
    return eventTemplate;
  }
}
