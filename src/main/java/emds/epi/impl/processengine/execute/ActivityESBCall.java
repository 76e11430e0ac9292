/*
 * Turns a configured ESB_Call flow object into queued work. configure reads the call model and
 * loads the ServiceInterface through the persistence service's scenario reader to get the
 * operation name. It also decides whether mass-data handling is wanted. createWorkeItem later
 * packs these cached values, the retry settings and an orchestra link built from the token into an
 * EsbCallWorkItem. configure must run first, because the work item reads the fields it fills.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QOSHelper;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.ESB_Call;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.impl.baseservice.OrchestraLinkFactory;
import emds.epi.impl.processengine.queue.EsbCallWorkItem;

import javax.xml.namespace.QName;

/**
 * Implementation of an Activity that executes an esb call
 * 
 * <br>
 * Sample Log entry: <br>
 * <code>
 * &nbsp;&nbsp;&nbsp;{procinst=&lt;procinstID:Hexwert&gt;,orchestra=&lt;OrchestraID&gt;,context=&lt;flowObjectID&gt;;ps=&lt;nodePath&gt;;org=&lt;Organization&gt;;pm=&lt;Prozessschema&gt;;pp=&lt;processPriority&gt;;,
 * &nbsp;&nbsp;&nbsp; esbcall=&lt;QName&gt;}
 * </code>
 * 
 * @emds.package epi.impl.processengine.execute
 * 
 */
public class ActivityESBCall extends RecoverableActivity {

	/**
	 * Null until configure runs; createWorkeItem and getActivity read it.
	 */
	private ESB_Call esbCall = null;
	/**
	 * Holds the name of the ServiceInterface loaded from the scenario, not the operation reference
	 * stored on the ESB_Call.
	 */
	private String serviceOperation;
	private Reference<ServiceDeclaration> serviceDeclaration = null;
	/**
	 * Result of QOSHelper.wantMassData, computed from the call's message-size strategy and the
	 * process model's mass-data flag, and passed unchanged into each work item.
	 */
	private boolean optimizeForMassData = false;

	@Override
	protected WorkItem createWorkeItem(ProcessToken processToken, VariableContainer localVars) {
		// The registry is addressed by the hard-coded QName urn:emds:service /
		// EnterpriseServiceRegistry, while port, ID, user-defined flag and retry values are read
		// from esbCall on each call.
		return new EsbCallWorkItem(serviceDeclaration, serviceOperation, esbCall.getPort(),
				esbCall.getID(), processToken.getTokenReference(), localVars, new QName("urn:emds:service",
						"EnterpriseServiceRegistry"), optimizeForMassData, esbCall.isUserDefined(),
				esbCall.getRetryCount(), esbCall.getRetryDelay(),
				OrchestraLinkFactory.createOrchestraLink(processToken));
	}

	
	/**
	 * gets the ESB Call
	 * @return the esb call
	 */
	@Override
	public Activity getActivity() {
		return esbCall;
	}

	/**
	 * configure the ServiceInterfaceCall Object
	 */
	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		super.configure(configuration);
		esbCall = (ESB_Call) configuration;
		// The scenario reader is looked up on each configure call, keyed by the process model's
		// scenario ID.
		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
				"PersistenceService", PersistenceService.class);
		ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(configuration
				.getProcessModell().getProcessScenarioID());
		// This local variable shadows the field of the same name; only its getName() result is
		// kept.
		ServiceInterface serviceOperation = (ServiceInterface) processScenario.load(esbCall
				.getServiceOperation());
		this.serviceOperation = serviceOperation.getName();
		this.serviceDeclaration = esbCall.getServiceDeclaration();
		optimizeForMassData = QOSHelper.wantMassData(esbCall.getMessageSizeStrategy(), configuration
				.getProcessModell().isMassData());
		// The same scenario reader is handed to the variable mapping, so activity properties are
		// resolved against that scenario.
		initVariableMapping(configuration.getProcessModell(), processScenario);
	}

	@Override
	public void unInstall() throws EpiBaseException {

	}

}
