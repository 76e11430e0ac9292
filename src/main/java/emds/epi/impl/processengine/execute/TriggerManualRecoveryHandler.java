/*
 * Parks a process token at an intermediate event for manual recovery. onEnter records the token
 * and its local variables with the engine's recovery manager, marks the token warned and publishes
 * error events, but does not move the token on. When recovery is later requested,
 * recoverProcessToken queues an execute signal for the same event instead of running onEnter
 * again.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.EventIntermediate;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.InstanceTriggerHandler;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.RecoveryManager;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.epi.impl.processengine.queue.ExecuteSignal;

/**
 * implements the handler for suspending a process execution
 * 
 */
public class TriggerManualRecoveryHandler implements InstanceTriggerHandler
{
	private EventIntermediate intermediateEvent;
	private Trigger trigger;


	@Override
	public void configure(Event targetObject, Trigger trigger)
			throws EpiBaseException {
		// The cast requires the target to be an intermediate event. Its ID is used both for the
		// token event and for the later execute signal.
		this.intermediateEvent = (EventIntermediate) targetObject;
		this.trigger = trigger;
	}

	@Override
	public boolean wantLog() {
		return true;
	}

	public Trigger getTrigger() {
		return this.trigger;
	}

	/**
	 * Registers the token for manual recovery and publishes the error events.
	 * 
	 * @param token
	 * @param localVars
	 * @throws EpiBaseException
	 */
	@Override
	public void onEnter(ProcessToken token, VariableContainer localVars)
			throws EpiBaseException {
		ProcessInstance processInstance = token.getProcessInstance();

		ProcessEngine engine = ServiceRegistry.getServiceInstance(
				"ProcessEngine", ProcessEngine.class);

		RecoveryManager manager = engine.getRecoveryManager();

		// Recovery info must be stored before the events go out, so whoever reacts to them can
		// find the token. An event without input mapping has no local variables: they are empty.
		manager.addRecoveryInfo(token.getTokenReference(), localVars != null ? localVars : new LocalVars());

		// The warned flag is set before either error event is sent.
		token.setWarned(true);
		// The instance-level event carries the root token's identifier, while the token event
		// below carries the token itself and the event ID.
		ProcessEventHelper.submitProcessEvent(
				new ProcessEvent(EventType.ERROR, EventSource.PROCESS_ENGINE,
				EventActionsProcess.ON_NEED_MANUAL_RECOVERY,
				token.getProcessInstance(),
						processInstance.getRootToken().getTokenIdentifier()));

		// No state is left here, so the token stays at this event until recoverProcessToken is
		// called.
		ProcessEventHelper.publishProcessTokenEvent(EventType.ERROR,
				EventSource.PROCESS_ENGINE,
				EventActionsProcess.ON_NEED_MANUAL_RECOVERY, token,
				this.intermediateEvent.getID(), localVars, null);

	}

	@Override
	public void onActivate() throws EpiBaseException {
		// nothing to do
	}

	@Override
	public void onLeave(ProcessToken token, String transition) throws EpiBaseException {

	}

	@Override
	public void suspendProcessToken(ProcessToken processtoken)
			throws EpiBaseException {
		// nothing to do

	}

	@Override
	public void cancel(ProcessToken token) throws EpiBaseException {
		// nothing to do

	}

	public void unInstall() throws EpiBaseException {
		// nothing to do

	}

	@Override
	public void recoverProcessToken(ProcessToken processToken,
			VariableContainer localVars) throws EpiBaseException {
		// Resumes asynchronously: the execute signal goes to the queue returned for a null name
		// and carries the token, the supplied variables and this event's ID.
		WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry
				.getServiceInstance("QueueEngine",
						QueueFactory.class)).lookupQueue(null);

		wQueue.addWorkItem(new ExecuteSignal(processToken, localVars,
				this.intermediateEvent.getID()));
	}

	/**
	 * 
	 * @see emds.epi.decl.server.processengine.InstanceTriggerHandler#getBusinessEvent()
	 */
	@Override
	public BusinessEvent getBusinessEvent() {
		return null;
	}

}
