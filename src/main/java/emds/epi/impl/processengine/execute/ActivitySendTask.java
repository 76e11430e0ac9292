/*
 * Runs a send activity that posts a message to a channel. configure captures the recipient
 * channel, the transaction mode, a business-event template and the mass-data choice, and sets the
 * queue topic from the recipient. Each work item is a WorkItemSendMessage wrapped by TAHelper
 * according to the activity-local transaction flag. On leaving, the default transition passes no
 * variables, while any other transition passes all of the token's variables.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QOSHelper;
import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.SendTask;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.impl.processengine.queue.WorkItemSendMessage;

/**
 * Process engine object for a send activity.
 */
public class ActivitySendTask extends RecoverableActivity implements ProcessObject {
	SendTask sendTask;
	/**
	 * Channel reference from the task's participant; it sets the topic and is the message target.
	 */
	Reference <Channel> recipient;
	boolean optimizeForMassData;
	/**
	 * True only when the task's transaction mode is ACTIVITY_LOCAL_TA.
	 */
	boolean wantLocalTA;
	/**
	 * Built once in configure and returned on every call to getBusinessEvent.
	 */
	BusinessEvent eventTemplate;
	
	@Override
	public void configure (FlowObject configuration) throws EpiBaseException {
		super.configure(configuration);
		sendTask = (SendTask) configuration;
		recipient = sendTask.getParticipant();
		wantLocalTA =
			sendTask.getTransactionMode() == TransactionQOS.TransactionMode.ACTIVITY_LOCAL_TA;
		eventTemplate = BusinessEventFactory.createBusinessEvent(
				sendTask.getParticipant(), true);
		
		// Check which protocol should be used based on system defaults, if no 
		// specific information provided.
		optimizeForMassData = QOSHelper.wantMassData(
			sendTask.getMessageSizeStrategy(), 
			configuration.getProcessModell().isMassData());
		initVariableMapping(configuration.getProcessModell());
		
		// The topic is derived from the recipient reference, so it depends on recipient being
		// assigned first.
		setTopic(QueueConstants.getTopicForReference(this.recipient));
	}

	@Override
	public void unInstall() throws EpiBaseException {
	}
	
	@Override
	public Activity getActivity() {
		return sendTask;
	}

	@Override
	public void onLeaveActivity(ProcessToken token, String transition ) throws EpiBaseException {
		if(DEFAULT_TRANSITION.equals(transition)) {
			// Don't send out any data
			super.onLeaveActivity(token, null, transition);
		} else {
			// Any transition other than the default passes the token's full variable set on
			// leaving.
			super.onLeaveActivity(token, token.getVariables(), transition);
		}
	}

	
	@Override
	protected WorkItem createWorkeItem(ProcessToken processToken, VariableContainer localVars) {
		
		// The transaction flag decides how TAHelper wraps the send item. The item carries task ID,
		// token, local variables, recipient, user-defined flag, retry settings and mass-data
		// choice.
		return TAHelper.decorateWorkItem(
			processToken, 
			wantLocalTA, 
			new WorkItemSendMessage(
				sendTask.getID(),
				processToken, 
				localVars, 
				recipient, 
				sendTask.isUserDefined(),
				sendTask.getRetryCount(),
				sendTask.getRetryDelay(),
				optimizeForMassData));
	}

	@Override
	public BusinessEvent getBusinessEvent() {
		return eventTemplate;
	}

}
