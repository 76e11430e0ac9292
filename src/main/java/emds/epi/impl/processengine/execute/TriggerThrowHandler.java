/*
 * Publishes a signal to the ESB when a token reaches a throw event. configure resolves the
 * trigger's service interface, the business event template and a KPI handle once. onEnter then
 * builds a ServiceSignal with a fresh correlation identifier, publishes it at once through an
 * EsbPublishlWorkItem, counts the KPI and moves the token along the SUCCESS edge. Recovery runs
 * onEnter again, so the signal is published anew.
 */
package emds.epi.impl.processengine.execute;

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
import emds.epi.decl.server.esb.ServiceEvent;
import emds.epi.decl.server.esb.ServiceSignal;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiService;
import emds.epi.decl.server.processengine.InstanceTriggerHandler;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.baseservice.OrchestraLinkFactory;
import emds.epi.impl.processengine.queue.EsbPublishlWorkItem;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;

import javax.xml.namespace.QName;

/**
 * implements the handler for publishing a signal to the ESB.
 * 
 */
public class TriggerThrowHandler implements InstanceTriggerHandler
{
    private SignalTrigger signalTrigger;
    private int eventID;
    /**
     * Element context of the throw event, set as the owner description of every signal this
     * handler sends.
     */
    private ElementContext initiator;
    private ServiceInterface serviceOperation;
    private BusinessEvent eventTemplate;
    /**
     * KPI handle for SIGNAL.PUBLISH, counted once per completed publish in onEnter.
     */
    private BusinessEventHandle kpiSendHandle;

	@Override
	public void configure(Event target, Trigger trigger) throws EpiBaseException
	{
		this.signalTrigger = (SignalTrigger) trigger;
		this.eventID = target.getID();
		this.initiator = EventHelper.createElementContext(target);

		PersistenceService persistenceService = ServiceRegistry
				.getServiceInstance("PersistenceService",
						PersistenceService.class);

		ProcessScenarioReader processScenario = persistenceService
				.getProcessScenarioReader(target.getProcessModell().getProcessScenarioID());

        Reference<ServiceInterface> serviceInterfaceRef = signalTrigger.getServiceInterface();
        // A trigger without a service interface is rejected while configuring, before any token
        // reaches the event.
        if (serviceInterfaceRef == null) {
            throw new ConfigurationException(
					LocalizedStringRepository.get("exception.no_service_interface_specified_for_trigger_handler"));

        }
        // Loaded from the process scenario of the event's model. It supplies the public signal
        // name for each signal and for the KPI dimension.
        this.serviceOperation = processScenario
                .load(serviceInterfaceRef);

        // The template built here is what getBusinessEvent returns.
        this.eventTemplate = BusinessEventFactory.createBusinessEvent(serviceInterfaceRef, true);

		this.kpiSendHandle = initKpi(target.getProcessModell(), this.serviceOperation);
	}

	public Trigger getTrigger()
	{
            return this.signalTrigger;
	}

	@Override
	public boolean wantLog()
	{
		return true;
	}

	@Override
	public void onActivate() throws EpiBaseException
	{
		// nothing to do
	}

	/**
	 * Publishes the signal to the ESB and leaves the event successfully.
	 * 
	 * @param processToken
	 * @param requestVariables
	 * @throws EpiBaseException
	 */
	@Override
	public void onEnter(ProcessToken processToken,
			VariableContainer requestVariables) throws EpiBaseException
	{
		ServiceSignal serviceSignal = new ServiceSignal();
		ServiceEvent serviceEvent = null;

		IdentityService identityService = ServiceRegistry.getServiceInstance(
                                "IdentityService", IdentityService.class);

		IdentifierStrategy identityStrategy = identityService
                                .getStrategy("LOCALIDENT");

        serviceSignal.setGlobalSessionIdentifier(processToken.getProcessInstance()
                                .getGlobalSessionIdentifier());
		// A new correlation identifier is drawn from the LOCALIDENT strategy on every call, so a
		// recovered token publishes under a different identifier than its first attempt.
		serviceSignal.setCorrelationIdentifier(identityStrategy
                                .getStringIdentifier("ServiceEvent",
                                "SEVT"));
		serviceSignal.setServiceOperation(this.serviceOperation.getPublicSignalName()); 
		serviceSignal.setSenderElement(OrchestraLinkFactory.createOrchestraLink(processToken));
		serviceSignal.setOwnerDescription(this.initiator);
		// The token's request variables are passed along with the signal in the service event.
		serviceEvent = new ServiceEvent(serviceSignal, requestVariables);

		// The work item is processed directly in this thread rather than added to a queue. A
		// publishing failure therefore throws out of onEnter before the KPI is counted and before
		// the token leaves.
		new EsbPublishlWorkItem(serviceEvent,
				this.eventID, processToken.getTokenReference(),
				null, new QName("urn:emds:service", "EnterpriseServiceRegistry"), false, false,
				0, null, false).process();

		this.kpiSendHandle.onEventOccured();
		processToken.getCurrentState().leave(processToken, ProcessSignal.SUCCESS.getOutgoingEdge());
	}

	public BusinessEventHandle initKpi(ProcessModell processModell, ServiceInterface signal) throws EpiBaseException {
		KpiService eventService = ServiceRegistry.getServiceInstance("KpiService", KpiService.class);
		// The handle is keyed by node, qualified process model name and public signal name, giving
		// one counter per model and signal on each node.
		KpiDimensionValue dimNode = new KpiDimensionValue("NODE", BaseNodeData.getNodeId());
		KpiDimensionValue dimReference = new KpiDimensionValue("REFERENCE", processModell.getQualifiedName().toString());
		KpiDimensionValue dimSignal = new KpiDimensionValue("SIGNAL", signal.getPublicSignalName().toString());
		return eventService.obtainHandle("SIGNAL.PUBLISH", dimNode, dimReference, dimSignal);
	}

	@Override
	public void onLeave(ProcessToken token, String transition) throws EpiBaseException {

	}

	@Override
	public void suspendProcessToken(ProcessToken processtoken)
			throws EpiBaseException
	{
		// nothing to do
	}

	@Override
	public void cancel(ProcessToken token) throws EpiBaseException
	{
		// nothing to do
	}

	public void unInstall() throws EpiBaseException
	{
		// nothing to do
	}

	@Override
	public void recoverProcessToken(ProcessToken processToken,
			VariableContainer localVars) throws EpiBaseException
	{
		// Recovery publishes the signal again, with a new correlation identifier.
		onEnter(processToken, localVars);
	}

	/**
	 * 
	 * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#getBusinessEvent()
	 */
	@Override
	public BusinessEvent getBusinessEvent() {
		return this.eventTemplate;
	}
}
