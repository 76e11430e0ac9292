/*
 * Wakes a waiting process token when a matching event fires. fireTrigger queues an ExecuteSignal
 * for the token on a work queue chosen by the configured quality of service, with the topic taken
 * from the token's process model. When the event asks for a reply, it also registers an
 * end-of-process action that signals the sender's channel, and stores the response under the
 * sender's name. InstanceTrigger calls fireTrigger for each matching waiting token and stops after
 * the first one when consumesEvent, which returns onlyOneConsumer, is true.
 */
package emds.epi.impl.MessageDispatcher;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.processengine.dispatcher.TriggerAction;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.processengine.SingalChannelAtEnd;
import emds.epi.impl.processengine.execute.TargetNodeResponse;
import emds.epi.impl.processengine.queue.ExecuteSignal;

import javax.xml.namespace.QName;

/**
 * action class wich is used to wakeup processes deliberately
 */

public class ContinueProcessInstanceAction implements TriggerAction {
	
	/**
	 * Returned by consumesEvent; when true, the dispatching InstanceTrigger stops after the first
	 * token it wakes.
	 */
	boolean onlyOneConsumer;
		
	/**
	 * Selects the work queue that carries the wake-up signal.
	 */
	QualityOfService requiredQualityOfService;
	
	public ContinueProcessInstanceAction(boolean onlyOneConsumer, QualityOfService requiredQualityOfService)throws EpiBaseException{				
		this.onlyOneConsumer = onlyOneConsumer;
		this.requiredQualityOfService = requiredQualityOfService;
	}
	

	public void fireTrigger(FiredEvent firedEvent, VariableContainer eventContext, Object receiver) throws EpiBaseException {
		// The receiver must be a TokenReference, or this cast throws ClassCastException.
		ProcessToken token = ((TokenReference)receiver).getToken();
		QName sender = firedEvent.getSender();
		QueueFactory queueFactory = (QueueFactory)ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		WorkQueueClient wQueue = queueFactory.lookupQueue(null,requiredQualityOfService);
		// invalidate the change set so all write dependencies of the context are reevaluated
		eventContext.invalidateChangeSet();
		ExecuteSignal signal = new ExecuteSignal(token,eventContext, -1);
		// force check if target node is processed in cluster
		signal.forceCheckOfOwnerNodeInCluster();
		// The topic is derived from the process model reference of the woken token.
		wQueue.addWorkItem(signal,QueueConstants.getTopicForReference(token.getProcessModellReference()));		
		if(firedEvent.wantResponse()){
			ProcessInstance processInstance = token.getProcessInstance();
			// Registered on the process instance for PROCESS_END, so the reply to the sender's
			// channel waits until the process ends; the sender QName is turned into a Channel
			// reference.
			processInstance.registerProcessAction(ProcessAction.PROCESS_END, new SingalChannelAtEnd(ReferenceFactory.createReferenceFromQName(sender, Channel.class)));
			// Pairs the event's target node ID with the response object the event carries.
			TargetNodeResponse responseData = new TargetNodeResponse(firedEvent.getNodeID(),firedEvent.getResonseObject());
			// store the response data of the target node internally under the sender's name
			token.setInternalVariable(sender.toString(),responseData);
		}
	}
		
	public void onFilterRejected(FiredEvent firedEvent, VariableContainer context) throws EpiBaseException {
	}
	
	public boolean consumesEvent() {
		return onlyOneConsumer;
	}

	
}
