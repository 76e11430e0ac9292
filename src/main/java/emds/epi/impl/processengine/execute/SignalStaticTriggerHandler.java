/*
 * Subscribes a static process event to a service signal and starts the process when that signal
 * arrives. configure resolves everything from the event and its SignalTrigger: the topic, the
 * priority, the service interface, the business event template, the abonement, the quality of
 * service and a KPI handle. activate then registers an observer, as a topic subscription for
 * durable triggers or as a plain abonement otherwise, and unInstall removes it the same way.
 * configure must run before any other method, because the observer and the uninstall logic read
 * the fields it fills in.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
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
import emds.epi.decl.server.esb.ServiceSignal;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiService;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessHelper;
import emds.epi.decl.server.processengine.StaticTriggerHandler;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.queuing.ExternalEvent;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.messagestore.MessageUtils;
import emds.epi.impl.processengine.StrategyUtil;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * This class implements a subcription to a signal in a static process declaration.
 * 
 */
public class SignalStaticTriggerHandler implements StaticTriggerHandler {

    /** Signal trigger */
    private SignalTrigger signalTrigger = null;

    /** The reliability settings. */
    private QualityOfService qos = null;

    /** The event */
    private Event event = null;

    /** Abonment */
    private Abonement abonement = null;

    /** Priority */
    private int priority = 0;

    /** Topic name */
    private QName topic = null;

    /** The signal to subscript from */
    private ServiceInterface serviceOperation = null;

    /** business event template */
    private BusinessEvent eventTemplate = null;

    /** Handle for KPI. */
    private BusinessEventHandle kpiReceiveHandle;

    /**
     * Method to configure.
     * 
     * @param event
     *            the event
     * @param trigger
     *            the instance to configure
     * @throws EpiBaseException
     *             in case of any fault
     */
    @Override
    public void configure(final Event event, final Trigger trigger) throws EpiBaseException {

        // The engine is only used here to work out the priority for events of this model.
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance(
                "ProcessEngine", ProcessEngine.class);

        this.event = event;
        this.signalTrigger = (SignalTrigger) trigger;

        // An explicit subscription on the trigger takes precedence over the topic name derived
        // from the event. The topic only matters for durable triggers in activate and unInstall.
        if (signalTrigger.getSubscription() != null) {
            topic = signalTrigger.getSubscription();
        }
        else {
            topic = SignalTrigger.makeTopicName(event);
        }

        // The priority comes from the model priority and the "ProcessSignal" category. It is
        // stored for every work item the observer creates.
        priority = processEngine.getPriority(event.getProcessModell().getPriority(), "ProcessSignal");

        PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
                "PersistenceService", PersistenceService.class);
        ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(event.getProcessModell()
                .getProcessScenarioID());

        Reference<ServiceInterface> serviceInterfaceRef = signalTrigger.getServiceInterface();

        // When this exception is thrown, event, signalTrigger, topic and priority are already set,
        // but abonement, qos and the KPI handle stay null.
        if (serviceInterfaceRef == null) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get("exception.no_service_interface_specified_for_trigger"));
        }

        // The interface is loaded through the reader of the model's own scenario. Its public
        // signal name keys both the abonement and the KPI signal dimension.
        serviceOperation = (ServiceInterface) processScenario.load(serviceInterfaceRef);

        // This template is what getBusinessEvent returns.
        eventTemplate = BusinessEventFactory.createBusinessEvent(serviceInterfaceRef, false);

        abonement = new Abonement(serviceOperation.getPublicSignalName());
        // The quality of service decides in the observer whether received parameters go through
        // MessageUtils.makePersistent.
        qos = StrategyUtil.getQualityOfServiceForStartEvent(event.getProcessModell());
        kpiReceiveHandle = initKpi(event.getProcessModell(), serviceOperation);
    }

    /**
     * @param processModel
     *            the process model
     * @param signal
     *            the signal
     * @return the BusinessEvent handle
     * @throws EpiBaseException
     *             in case of anny error
     */
    public BusinessEventHandle initKpi(final ProcessModell processModel, final ServiceInterface signal) throws EpiBaseException {

        // The handle counts "SIGNAL.PROCESSED" under four dimensions: this node, the scenario, the
        // model's qualified name and the signal name. One handle is obtained per configure call.
        KpiService eventService = (KpiService) ServiceRegistry.getServiceInstance("KpiService",
                KpiService.class);

        KpiDimensionValue dimNode = new KpiDimensionValue("NODE", BaseNodeData.getNodeId());
        KpiDimensionValue dimScenario = new KpiDimensionValue("SCENARIO", processModel.getReference().getProcessScenarioID());
        KpiDimensionValue dimReference = new KpiDimensionValue("REFERENCE", processModel.getQualifiedName().toString());
        KpiDimensionValue dimSignal = new KpiDimensionValue("SIGNAL", signal.getPublicSignalName().toString());

        return eventService.obtainHandle("SIGNAL.PROCESSED", new KpiDimensionValue[] { dimNode, dimScenario, dimReference,
                dimSignal });

    }

    /**
     * @return the parameter list
     */
    @Override
    public List<Parameter> getSourceParameters() {
        // Only the output parameters of the trigger's properties are returned, as selected by
        // TypeHelper.OUTPUT_FILTER.
        return TypeHelper.filterParameters(event.getTrigger().getProperties(null, null), TypeHelper.OUTPUT_FILTER, false);
    }

    /**
     * This is a non-static inner class. It reads event, qos, priority and kpiReceiveHandle from
     * the enclosing handler, so it sees whatever the last configure call set.
     */
    private class StartAbonmentObserver implements AbonementObserver {

        // the queue name
        private String queueName;

        /**
         * Create a new instance.
         * 
         * @param queueName
         *            the queue of the process engine
         */
        public StartAbonmentObserver(final String queueName) {
            this.queueName = queueName;
        }

        public void registered() {
            // nothing to do here
        }

        public void removed() {
            // nothing to do here
        }

        /**
         * The event's unique name identifies this observer. unInstall passes the same name when it
         * removes the abonement or unsubscribes from the topic.
         */
        public QName getObserverHandle() {
            return event.getUniqueName();
        }

        /**
         * Processing of the event.
         * 
         * @param serviceEvent
         *            event which is received
         * @throws EpiBaseException
         *             in case of error
         */
        public void onEventReceived(final ServiceEvent serviceEvent) throws EpiBaseException {

            FiredEvent externalEvent = new FiredEvent(event.getUniqueName(), qos, event.getProcessModell().getReference());
            ServiceSignal signal = serviceEvent.getServiceSignal();
            VariableContainer eventVars = serviceEvent.getParameters();

            // Only PERSISTENT quality of service converts the parameters. Any other value uses the
            // received container as it is.
            if (qos == QualityOfService.PERSISTENT) {
                eventVars = MessageUtils.makePersistent(eventVars);
            }

            // set description
            externalEvent.setOwnerDescription(signal.getOwnerDescription());
            externalEvent.setOwnerElement(signal.getSenderElement());
            // All signal parameters are copied first and the "Signal" variable is set afterwards,
            // so a parameter named "Signal" is overwritten by the ServiceSignal itself.
            externalEvent.getEventProperties().getProperties().putAll(eventVars.getProperties());
            externalEvent.getEventProperties().setVariable("Signal", serviceEvent.getServiceSignal());
            externalEvent.setGlobalSessionIdentifier(serviceEvent.getServiceSignal().getGlobalSessionIdentifier());

            // The KPI count goes up before processing, so an event counts as processed even if
            // process() below throws.
            kpiReceiveHandle.onEventOccured();

            ExternalEvent workItem = new ExternalEvent(priority, externalEvent.getSender(), externalEvent,
                    externalEvent.getQualityOfService());
            // The work item is processed at once on the thread that delivered the event, not added
            // to a queue. Its exceptions propagate to the registry that called onEventReceived.
            workItem.process();
        }
    }

    /**
     * active the implementation.
     * 
     * @throws EpiBaseException
     *             in case of any fault
     */
    @Override
    public void activate() throws EpiBaseException {

        // register ESB service call back.
        EnterpriseServiceRegistry serviceRegistry = (EnterpriseServiceRegistry) ServiceRegistry.getServiceInstance(
                "EnterpriseServiceRegistry", EnterpriseServiceRegistry.class);

        // Durable triggers subscribe to the topic. Non-durable ones register the abonement
        // directly. Each activate call creates a new observer instance.
        if (signalTrigger.isDurable()) {
            serviceRegistry.subscribeToTopic(abonement, topic,
                    new StartAbonmentObserver(ProcessHelper.getQueueName(event.getProcessModell())));
        }
        else {
            serviceRegistry.registerAbonement(abonement,
                    new StartAbonmentObserver(ProcessHelper.getQueueName(event.getProcessModell())));
        }
    }

    /**
     * Deactivate the implementation.
     * 
     * @throws EpiBaseException
     *             in case of any fault
     */
    @Override
    public void deActivate() throws EpiBaseException {
        // Deactivation removes the registration exactly as unInstall does.
        unInstall();
    }

    public Trigger getTrigger() {
        return signalTrigger;
    }

    /**
     * This methods uninstalls the Abonment.
     * 
     * @throws EpiBaseException
     */
    @Override
    public void unInstall() throws EpiBaseException {

        // remove ESB service call back.
        EnterpriseServiceRegistry serviceRegistry = (EnterpriseServiceRegistry) ServiceRegistry.getServiceInstance(
                "EnterpriseServiceRegistry", EnterpriseServiceRegistry.class);

        // This branch mirrors the one in activate and reads isDurable again. The trigger's
        // durability must not change between activate and unInstall, or the wrong removal call is
        // made.
        if (!signalTrigger.isDurable()) {
            serviceRegistry.removeAbonment(abonement, event.getUniqueName());
        }
        else {
            serviceRegistry.unsubscribeFromTopic(abonement, topic, event.getUniqueName());
        }
    }

    @Override
    public QName getSenderName() {
        return event.getUniqueName();
    }

    @Override
    public BusinessEvent getBusinessEvent() {
        return eventTemplate;
    }

    /**
     * Returning true reports that this trigger can start its process directly.
     */
    @Override
    public boolean canStartDirect() {
        return true;
    }

}
