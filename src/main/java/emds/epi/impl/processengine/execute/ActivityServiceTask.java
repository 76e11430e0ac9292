/*
 * Runs a service activity that calls a participant service. configure captures the participant
 * reference, the transaction flag and an event template, and sets the topic. It also loads the
 * operation name from the participant's own process scenario and builds the variable mapping with
 * that scenario. createWorkeItem chooses the item by participant type. A Channel participant gets
 * a WorkItemServiceTask wrapped by TAHelper, and any other participant gets an unwrapped
 * WorkItemServiceCall.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QOSHelper;
import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ServiceTask;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.impl.processengine.queue.WorkItemServiceCall;
import emds.epi.impl.processengine.queue.WorkItemServiceTask;

/**
 * Process engine object for a service activity.
 */
public class ActivityServiceTask extends RecoverableActivity implements ProcessObject {
	private ServiceTask serviceTask;
	/**
	 * Participant of any scenario element type; its type name decides which work item is created.
	 */
	private Reference<? extends ScenarioElement> serviceRef;
	/**
	 * Stays null when the task names no operation or when the scenario cannot load it.
	 */
	private String operation;
	private boolean optimizeForMassData;
	/**
	 * True only for ACTIVITY_LOCAL_TA; it is applied on the channel path alone.
	 */
	private boolean wantLocalTA;
	private BusinessEvent eventTemplate;
	
	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		super.configure(configuration);
		serviceTask = (ServiceTask) configuration;
		serviceRef = serviceTask.getParticipant();
		wantLocalTA =
			serviceTask.getTransactionMode() == TransactionQOS.TransactionMode.ACTIVITY_LOCAL_TA;
		eventTemplate = BusinessEventFactory.createBusinessEvent(
			serviceTask.getParticipant(), true);
		
		// The topic comes from the participant reference.
		setTopic(QueueConstants.getTopicForReference(this.serviceRef));
		
		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		// The scenario is the one that owns the participant, not necessarily the process model's.
		// It is used both for the operation lookup and for the variable mapping.
		ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(serviceRef.getProcessScenarioID());
		
		if (serviceTask.getOperation() != null) {
			// The loaded element is cast to ServiceInterface, and its name becomes the operation
			// passed to work items.
			ServiceInterface msgInterface = (ServiceInterface) processScenario.load(serviceTask.getOperation());
			if (msgInterface != null) {
				operation = msgInterface.getName();
			}
		}
		
		// Check which protocol should be used based on system defaults, if no 
		// specific information provided.
		optimizeForMassData = QOSHelper.wantMassData(serviceTask.getMessageSizeStrategy(), configuration.getProcessModell().isMassData());
		
		initVariableMapping(configuration.getProcessModell(), processScenario);
	}

	@Override
	public void unInstall() throws EpiBaseException {
	}
	
	@Override
	public Activity getActivity() {
		return serviceTask;
	}

	@Override	
	protected WorkItem createWorkeItem(ProcessToken processToken, VariableContainer localVars) {
		// Only a participant whose type name is "Channel" takes this path; the unchecked cast
		// below depends on that check.
		if ("Channel".equals(serviceRef.getTypeName())) {
			@SuppressWarnings("unchecked")
			Reference<Channel> channelRef = (Reference<Channel>) (Reference) serviceRef;
		
			return TAHelper.decorateWorkItem(
				processToken, 
				wantLocalTA, 
				new WorkItemServiceTask(
					serviceTask.getID(), 
					processToken, 
					localVars, 
					channelRef, 
					operation, 
					serviceTask.isUserDefined(), 
					serviceTask.getRetryCount(), 
					serviceTask.getRetryDelay(),
					optimizeForMassData));
		} else {
			// Non-channel participants get a direct service call that is not wrapped by TAHelper,
			// so wantLocalTA has no effect here.
			return new WorkItemServiceCall(serviceTask.getID(), processToken, localVars, serviceRef, operation, serviceTask.isUserDefined(), serviceTask.getRetryCount(), serviceTask.getRetryDelay(), optimizeForMassData);
		}
	}

	@Override
	public BusinessEvent getBusinessEvent() {
		return eventTemplate;
	}

}
