/*
 * Dispatches an external event to the process tokens waiting for one recipient. processEvent locks
 * the recipient and walks its wait list from the MessageDispatcher service. It drops inactive
 * tokens, evaluates the trigger condition for each remaining token, and fires the action on each
 * match, removing every woken token from the list. Its boolean result tells the dispatcher whether
 * the event went unused and should be retried later. onRegisterTrigger prepares the recipient's
 * lock and runs when the dispatcher registers this trigger.
 */
package emds.epi.impl.MessageDispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.FailSafeExpression;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.processengine.dispatcher.MessageDispatcher;
import emds.epi.decl.server.processengine.dispatcher.PreCondition;
import emds.epi.decl.server.processengine.dispatcher.ProcessTrigger;
import emds.epi.decl.server.processengine.dispatcher.TokenReferenceIterator;
import emds.epi.decl.server.processengine.dispatcher.TriggerAction;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.decl.server.sync.LockingService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.LocalVars;
import emds.util.Duration;
import emds.util.TimeUnit;

import javax.xml.namespace.QName;

/**
 * Instance trigger reference to an external event
 */
public class InstanceTrigger extends ProcessTrigger {
	
	/**
	 * Names the wait list this trigger reads; its scenario ID and string form also key the lock.
	 */
	QName recipient;
		
	public InstanceTrigger(ScenarioContext context, QName identifier, QName sender,ExpressionEvaluator condition,TriggerAction action,PreCondition preCondition , QName recipient) {
		super(context, identifier,sender,condition,action,preCondition);
		this.recipient = recipient; 		
	}

		
	/**
	 * get out the process identifier information and dispatch to dispatcher.
	 */
	public boolean processEvent(FiredEvent thrownEvent) throws EpiBaseException {

		MessageDispatcher dispatcher = (MessageDispatcher)ServiceRegistry.getServiceInstance("MessageDispatcher",MessageDispatcher.class);
		boolean hasFired = false;
		TokenReferenceIterator iterator = null;
		LockingRequisition lockRequisition = (LockingRequisition)RuntimeContext.obtainContext().getContextObject(LockingRequisition.class);
		// acquire the lock of the recipient before reading its wait list
		lockRequisition.aquireLock(ReferenceFactory.extractScenarioID(recipient), recipient.toString(), new Duration(40,TimeUnit.SECOND), true, true);			
		iterator = dispatcher.getIterator(recipient);
		// With no wait list the event counts as unused, so the dispatcher schedules a round trip
		// for it.
		if(iterator == null) return true;	
		while(iterator.hasNext()){
			TokenReference tokenReference = iterator.next();
			if(!tokenReference.isStillActive()){
				// remove processes which are no longer active from the wait list
				iterator.remove();
				continue;				
			}
			// Fresh containers for each token, so one token's properties never reach another
			// token's evaluation.
			VariableContainer evaluationContext = new LocalVars();
			VariableContainer resultContext = new LocalVars();			
			// context of result
			resultContext.getProperties().putAll(thrownEvent.getEventProperties().getProperties());
			// context of evaluation ( all aviable variables in process )
			evaluationContext.getProperties().putAll(tokenReference.getToken().getProperties());
			// Event properties are put in after the token's, so on a shared key the event value
			// wins.
			evaluationContext.getProperties().putAll(thrownEvent.getEventProperties().getProperties());						
			// failsafe evaluation
			Boolean result = true;
			// With no condition, every active token matches; a null result from the evaluation
			// counts as no match.
			if(condition!=null){
				result = FailSafeExpression.executionCondition(condition, evaluationContext, EventActionsProcess.ON_DISPATCH_EXTERNAL_EVENT,scenarioContext, "Dispatching of external event to processengine failed");			
			}
			if(result != null && result.booleanValue()){			
				action.fireTrigger(thrownEvent,resultContext,tokenReference);
				// Removed right after firing, so a later walk of this wait list will not wake the
				// same token again.
				iterator.remove();
				hasFired = true;
				// Returns false at once and leaves later tokens in the list for the next event.
				if(action.consumesEvent()) return !(hasFired);
			}
		}		
		// True only when no token fired; for example, one inactive token and one whose condition
		// fails give true and cause a round trip.
		return !(hasFired);
	}

	public void onUnRegisterTrigger() throws EpiBaseException {
	
	}

	/**
	 * The dispatcher calls this before storing the trigger, so the lock is prepared before any
	 * event can reach processEvent.
	 */
	public void onRegisterTrigger() throws EpiBaseException {
		LockingService lockService = (LockingService) ServiceRegistry.getServiceInstance("LockingService", LockingService.class);
		// prepare the lock for the scenario of the recipient
		lockService.prepareLock(ReferenceFactory.extractScenarioID(recipient), recipient.toString());
	
	}

	/**
	 * @return Returns the recipient.
	 */
	public QName getRecipient() {
		return this.recipient;
	}
}
