/*
 * Handles the end of a subprocess by signalling its parent. It queues an ExecuteSignal for the
 * parent token on a volatile or persistent queue, matching that token. It then publishes an
 * ON_SUBPROCESS_FINISHED info event that names the parent token, the activity and the subprocess
 * identifier.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessActionHandler;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.epi.impl.processengine.queue.ExecuteSignal;

public class SignalParentProcess implements ProcessActionHandler {
	private static final long serialVersionUID = 1L;

	/**
	 * Target of the signal; its volatility also decides which queue receives it.
	 */
	private TokenReference parentProcessToken;
	/**
	 * Activity number passed unchanged to both the signal and the published event.
	 */
	private int activity;

	public SignalParentProcess(int activity, TokenReference parentProcessToken) {
		this.parentProcessToken = parentProcessToken;
		this.activity = activity;

	}

	public void onProcessActionOccured(ProcessInstance processInstance,ProcessAction action, VariableContainer context, ProcessSignal signalType, boolean isDeploymentOP)
		throws EpiBaseException {
		
		// During deployment operations neither the signal nor the event is produced.
		if (isDeploymentOP) return; // Parent Process wurde oder muss redeployed werden //
		WorkQueueClient wQueue = ((QueueFactory)ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).
								lookupQueue(null, parentProcessToken.isVolatile() ? QualityOfService.VOLATILE : QualityOfService.PERSISTENT);
		// Variables are locked on the signal before it is queued.
		wQueue.addWorkItem(
				new ExecuteSignal(parentProcessToken, context,signalType,activity).lockVariables() 	
				);
			
		// Published only after the signal has been queued, so a failure while queuing leaves the
		// event unpublished.
		ProcessEventHelper.publishProcessTokenEvent(EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.ON_SUBPROCESS_FINISHED,
					parentProcessToken, activity, processInstance.getProcessIdentifier(), null);
		
		
	}
	public boolean isRelevantOnUnOrReDeployment() {
		return false;
	}

}
