/*
 * Lets a process instance wait at an event until a published service signal arrives. configure
 * must run first. It sets the quality of service and the topic, registers the correlation triggers
 * and the quality of service with the message dispatcher, and builds the subscription, the
 * business-event template and the KPI handle that later calls use. onActivate attaches an observer
 * to the enterprise service registry and resumes the topic on the queue engine. The observer turns
 * each received signal into a work-queue item. onEnter, cancel and recovery add a token to the
 * dispatcher's wait list or drop it, keyed by the event's unique name, and unInstall reverses the
 * registrations.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.process.Correlation;
import emds.epi.decl.modell.process.CorrelationContainer;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.SignalTrigger;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.esb.Abonement;
import emds.epi.decl.server.esb.AbonementObserver;
import emds.epi.decl.server.esb.EnterpriseServiceRegistry;
import emds.epi.decl.server.esb.ServiceEvent;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiService;
import emds.epi.decl.server.processengine.InstanceTriggerHandler;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.processengine.dispatcher.MessageDispatcher;
import emds.epi.decl.server.processengine.dispatcher.ProcessTrigger;
import emds.epi.decl.server.queuing.ExternalEvent;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.MessageDispatcher.ContinueProcessInstanceAction;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.processengine.PreparedCorrelation;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class TriggerCatchHandler implements InstanceTriggerHandler {
  
  // forwards received service signals as external events to the work queue
  private class ContinueAbonmentObserver implements AbonementObserver {

    public ContinueAbonmentObserver() {
      super();
    }

    /**
     * Identifies the observer by the event's unique name, the same name unInstall passes when it
     * removes the subscription or unsubscribes from the topic.
     */
    public QName getObserverHandle() {
      return target.getUniqueName();
    }

    public void registered() {
      //nothing to do
    }

    public void removed() {
      //nothing to do
    }
    
    /**
     * Reads target, qos and priority from the enclosing handler, so configure must have run before
     * onActivate creates this observer. All service-event parameters are copied into the fired
     * event, and the "Signal" variable is then set to the service signal. The event is addressed
     * to the catch event with the model reference.
     */
    public void onEventReceived(ServiceEvent serviceEvent) throws EpiBaseException {
      FiredEvent externalEvent  = new FiredEvent(target.getUniqueName(), qos,target.getProcessModell().getReference());
      externalEvent.getEventProperties().getProperties().putAll(serviceEvent.getParameters().getProperties());
      externalEvent.getEventProperties().setVariable("Signal", serviceEvent.getServiceSignal());
      WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(null);
      wQueue.addWorkItem(new ExternalEvent(priority, externalEvent.getSender(), externalEvent, externalEvent.getQualityOfService()));
      // The KPI counter is incremented only after addWorkItem returns, so a signal whose queueing
      // throws is not counted.
      kpiReceiveHandle.onEventOccured();
    }
  }

  private SignalTrigger signalTrigger;
  private QName signalReceiver;
  /**
   * Queue priority for received signals, derived in configure from the model's priority under
   * "ProcessSignal".
   */
  private int priority;
  /**
   * The trigger's own subscription if one is set, otherwise a name built from the target event;
   * used to subscribe durably and to resume or pause the queue engine topic.
   */
  private QName topic = null;
  /**
   * Keyed by the service interface's public signal name; the same object is registered in
   * onActivate and removed in unInstall.
   */
  private Abonement abonement = null;
  private QualityOfService qos;
  private Event target;    
  private BusinessEvent eventTemplate;
  private BusinessEventHandle kpiReceiveHandle;

  /**
   * Throws ConfigurationException when the trigger names no service interface. By then the
   * priority, quality of service and topic are already set, but nothing is registered with the
   * dispatcher yet.
   */
  public void configure(Event target, Trigger trigger) throws EpiBaseException{
    ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
    this.target=target;
    
    // The cast relies on TriggerFactory.createHandler, which builds this handler only for
    // non-throwing SignalTrigger instances.
    this.signalTrigger = (SignalTrigger) trigger;
    this.signalReceiver = target.getUniqueName();
    this.priority = processEngine.getPriority(target.getProcessModell().getPriority(), "ProcessSignal");   
    // Persistent models get PERSISTENT, all others VOLATILE. The choice goes to the dispatcher,
    // the continue action and each queued event.
    if (target.getProcessModell().isPersistent())
      this.qos = QualityOfService.PERSISTENT;
    else
      this.qos = QualityOfService.VOLATILE;
    
    if(signalTrigger.getSubscription()!=null){
      topic = signalTrigger.getSubscription();     
    }else{
      topic = SignalTrigger.makeTopicName(target);
    }

    //dispatcher anpassen
    PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
    // The service interface is loaded through the model's own process scenario, so the reference
    // has to resolve within that scenario.
    ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(target.getProcessModell().getProcessScenarioID());
    Reference<ServiceInterface> serviceInterfaceRef = signalTrigger.getServiceInterface();
    if (serviceInterfaceRef == null)
      throw new ConfigurationException(LocalizedStringRepository.get("exception.no_service_interface_specified_for_trigger_handler"));
    ServiceInterface serviceOperation = processScenario.load(serviceInterfaceRef);
    MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance("MessageDispatcher", MessageDispatcher.class);

    ScenarioContext context = EventHelper.createScenarioContext(target, trigger.getExternalParticipant());
    ProcessTrigger processTrigger = null;
    
    CorrelationContainer correlationContainer = null;
    // Only events that are correlation containers can carry correlations; any other event falls
    // through to the trigger without correlation.
    if (target instanceof CorrelationContainer){
      correlationContainer = (CorrelationContainer) target;
    }
    // When several correlations are defined, each loop pass registers the trigger prepared in the
    // previous pass, and the one prepared from the last correlation is registered below.
    if (correlationContainer != null && correlationContainer.getCorrelations() != null && correlationContainer.getCorrelations().size() > 0){
      // Correlations may refer to the model's properties and to the trigger's properties selected
      // by OUTPUT_FILTER, so both are joined into one list.
      List<Parameter> allProps = new ArrayList<Parameter>();
      allProps.addAll(target.getProcessModell().getProperties());
      allProps.addAll(TypeHelper.filterParameters(signalTrigger.getProperties(null, null), TypeHelper.OUTPUT_FILTER, false));
      for (Correlation correlation : correlationContainer.getCorrelations()){
        if (processTrigger != null)
          dispatcher.registerTriggger(processTrigger);
        // Sender, receiver and key name are all the event's unique name. unRegisterTrigger and the
        // wait list use that same name.
        processTrigger = PreparedCorrelation.prepareInstanceCorrelation(context, 
            target.getProcessModell(), signalReceiver, signalReceiver, allProps,  
            correlation, new ContinueProcessInstanceAction(false, qos), signalReceiver, target.getNamespaceContext());
      }    
    }
    else{
      // Without correlations, a single trigger is prepared with no correlation defined, under the
      // same unique name.
      processTrigger = PreparedCorrelation.prepareUndefinedInstanceCorrelation(context, signalReceiver, signalReceiver, new ContinueProcessInstanceAction(false, qos), signalReceiver);
    }
    // The quality of service is registered under the same name as the triggers.
    dispatcher.registerQualityOfService(target.getUniqueName(),qos);
    dispatcher.registerTriggger(processTrigger);
    
    
    abonement = new Abonement(serviceOperation.getPublicSignalName());
    
    // Template returned by getBusinessEvent, built from the service interface reference.
    eventTemplate = BusinessEventFactory.createBusinessEvent(serviceInterfaceRef, false);
    
    kpiReceiveHandle = initKpi(target.getProcessModell(), serviceOperation);
    
  }
  
  /**
   * Obtains the "SIGNAL.PROCESSED" handle with four dimensions: this node's id, the model's
   * scenario id, the model's qualified name and the signal's public name. Each catch event
   * therefore reports under its own combination of these values.
   */
  public BusinessEventHandle initKpi(ProcessModell processModel,ServiceInterface signal) throws EpiBaseException {
    KpiService eventService = (KpiService) ServiceRegistry.getServiceInstance("KpiService", KpiService.class);
    
    KpiDimensionValue dimNode = new KpiDimensionValue("NODE",BaseNodeData.getNodeId());
    KpiDimensionValue dimScenario = new KpiDimensionValue("SCENARIO", processModel.getReference().getProcessScenarioID());
    KpiDimensionValue dimReference = new KpiDimensionValue("REFERENCE", processModel.getQualifiedName().toString());
    KpiDimensionValue dimSignal = new KpiDimensionValue("SIGNAL", signal.getPublicSignalName().toString());
    
    return eventService.obtainHandle("SIGNAL.PROCESSED", new KpiDimensionValue[] {dimNode, dimScenario, dimReference, dimSignal});
  }


  public boolean wantLog() {
    return true;
  }

  public void onActivate() throws EpiBaseException {
    EnterpriseServiceRegistry serviceRegistry = (EnterpriseServiceRegistry) ServiceRegistry.getServiceInstance("EnterpriseServiceRegistry", EnterpriseServiceRegistry.class);
    // Durable triggers subscribe to the topic; others register the subscription directly.
    // unInstall checks isDurable again and takes the matching removal.
    if (signalTrigger.isDurable()){
      serviceRegistry.subscribeToTopic(abonement, topic, new ContinueAbonmentObserver());
    }
    else{
      serviceRegistry.registerAbonement(abonement, new ContinueAbonmentObserver());
    }
    QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
    // The topic is resumed in both branches; unInstall pauses it again.
    queueFactory.resumeTopic(topic, "topic");
    
    
  }

  
  public Trigger getTrigger() {
    return signalTrigger;
  }

  
  /**
   * Putting the token on the wait list under the event's unique name lets a signal matched by a
   * registered trigger continue this token.
   */
  public void onEnter(ProcessToken token, VariableContainer inputVariables) throws EpiBaseException {
    MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance("MessageDispatcher", MessageDispatcher.class);
    dispatcher.addProcessToWaitList(signalReceiver, token.getTokenReference());
  }

  
  public void onLeave(ProcessToken token, String transition) throws EpiBaseException {
    // nothing to do
  }

  
  public void suspendProcessToken(ProcessToken processtoken) throws EpiBaseException {
    // nothing to do
  }

  
  /**
   * Cancelling takes the token off the wait list that onEnter put it on.
   */
  public void cancel(ProcessToken token) throws EpiBaseException {
    MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance("MessageDispatcher", MessageDispatcher.class);
    dispatcher.removeProcessFromWaitList(signalReceiver, token.getTokenReference());
  }

  /**
   * Undoes configure and onActivate in three steps: it removes the trigger under the unique name,
   * drops the subscription or topic subscription, then pauses the topic.
   */
  public void unInstall() throws EpiBaseException {
    MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance("MessageDispatcher", MessageDispatcher.class);
    dispatcher.unRegisterTrigger(signalReceiver, signalReceiver);
    EnterpriseServiceRegistry serviceRegistry = (EnterpriseServiceRegistry) ServiceRegistry.getServiceInstance("EnterpriseServiceRegistry", EnterpriseServiceRegistry.class);
    if (!signalTrigger.isDurable()){
      serviceRegistry.removeAbonment(abonement, target.getUniqueName());
    }
    else{
      serviceRegistry.unsubscribeFromTopic(abonement,topic, target.getUniqueName());
    }
    QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
    queueFactory.pauseTopic(topic, "runtime");
      
  }

  
  /**
   * Recovery puts the token back on the wait list exactly as onEnter does.
   */
  public void recoverProcessToken(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException {
    onEnter(processToken, localVars);
  }

  
  public BusinessEvent getBusinessEvent() {
    return eventTemplate;
  }
}
