/*
 * Models an intermediate event by handing most behaviour to an InstanceTriggerHandler that
 * TriggerFactory picks from the event's trigger. configure builds the handler and up to two
 * assignment evaluators. The enter mapping fills local variables before the handler's onEnter
 * sends the event. The leave mapping writes into the token's variables after the handler's
 * onLeave. Suspend, recover, activate and uninstall also go to the handler, while skip bypasses it
 * by queueing an ExecuteSignal for this event's ID.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.EventIntermediate;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.expression.AssignmentExpressionEvaluator;
import emds.epi.decl.server.processengine.InstanceTriggerHandler;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.RecoverableObject;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.queue.ExecuteSignal;
import emds.util.type.TypeHelper;

/**
 * Implementierung eines ActivityIntermediateEvent im Prozessmodell
 * 
 * Sample Log entry: <br>
 * <code>
 * &nbsp;&nbsp;&nbsp;{procinst=&lt;procinstID:Hexwert&gt;,orchestra=&lt;OrchestraID&gt;,context=&lt;flowObjectID&gt;;ps=&lt;nodePath&gt;;org=&lt;Organization&gt;;pm=&lt;Prozessschema&gt;;pp=&lt;processPriority&gt;;;
 * &nbsp;&nbsp;&nbsp;ev=&lt;EventName&gt;; esc=&lt;SenderPath&gt; eflow=0}
 * </code>
 * 
 * <br>
 * evenflow: <br>
 * 0 - processtoken is waiting for event <br>
 * 1 - Timeout <br>
 * 2 - event arrival
 * 
 * @emds.package epi.impl.processengine.execute
 * 
 */
public class ActivityIntermediateEvent extends BaseProcessObject implements ProcessObject,
		RecoverableObject {

	private EventIntermediate eventItermediate = null;
	/**
	 * Created in configure; nearly every lifecycle method dereferences it, so configure must run
	 * first.
	 */
	private InstanceTriggerHandler triggerHandler = null;
	/**
	 * Null when the event has no input assignments, in which case no local variables are built on
	 * entry.
	 */
	private AssignmentExpressionEvaluator enterActivityMapping = null;
	/**
	 * Null when the event has no output assignments, in which case leaving changes no process
	 * variables.
	 */
	private AssignmentExpressionEvaluator leaveActivityMapping = null;
	/**
	 * Taken from the handler at the end of configure, after the handler itself has been
	 * configured, and returned unchanged by getBusinessEvent.
	 */
	private BusinessEvent eventTemplate = null;

	/**
	 * Configuration of the IntermediateEvent
	 * 
	 * @param configuration
	 *            event configuration
	 */
	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		eventItermediate = (EventIntermediate) configuration;
		triggerHandler = TriggerFactory.createHandler(eventItermediate.getTrigger());
		// The handler is configured before anything else reads from it, including getBusinessEvent
		// at the end of this method.
		triggerHandler.configure(eventItermediate, eventItermediate.getTrigger());
		if (eventItermediate.getInputAssignments() != null) {
			// The two evaluators take their parameter lists in opposite order: here the process
			// properties precede the input-filtered event parameters, while the leave mapping puts
			// the output-filtered event parameters first.
			enterActivityMapping = new AssignmentExpressionEvaluator(configuration.getProcessModell(),
					eventItermediate.getInputAssignments(), configuration.getProcessModell()
							.getProperties(), TypeHelper.filterParameters(
							eventItermediate.getProperties(null), TypeHelper.INPUT_FILTER, false),
					configuration.getNamespaceContext());
		}
		if (eventItermediate.getOutputAssignments() != null) {
			leaveActivityMapping = new AssignmentExpressionEvaluator(configuration.getProcessModell(),
					eventItermediate.getOutputAssignments(), TypeHelper.filterParameters(
							eventItermediate.getProperties(null), TypeHelper.OUTPUT_FILTER, false),
					configuration.getProcessModell().getProperties(), configuration.getNamespaceContext());
		}
		eventTemplate = triggerHandler.getBusinessEvent();

	}

	@Override
	public void unInstall() throws EpiBaseException {
		triggerHandler.unInstall();
	}

	@Override
	public void deActivate() throws EpiBaseException {

	}

	/**
	 * Event is reached, now send the event
	 */
	@Override
	public void onEnterActivity(ProcessToken token) throws EpiBaseException {
		LocalVars localVars = null;
		if (enterActivityMapping != null) {
			// Local variables exist only when an input mapping is configured, so both logging and
			// the handler receive null otherwise.
			localVars = new LocalVars();
			enterActivityMapping.evaluate(token, localVars);
		}
		if (triggerHandler.wantLog()) {
			// log enter if required
			super.onEnterObject(token, localVars);
		}
		// sends the event with mapping
		triggerHandler.onEnter(token, localVars);
	}

	/**
	 * continues the process, transfer all data deposited in the event to the process variables
	 */
	@Override
	public void onLeaveActivity(ProcessToken token, String transition) throws EpiBaseException {
		// The handler's onLeave runs first, then the output mapping writes into the token's own
		// variables, and only after that is the leave logged.
		triggerHandler.onLeave(token, transition);
		if (leaveActivityMapping != null) {
			// Unlike the enter mapping, which gets the token and then the local variables, this
			// call gets the token's variables first and the token second.
			leaveActivityMapping.evaluate(token.getVariables(), token);
		}
		if (triggerHandler.wantLog()) {
			super.onLeaveObject(token, token.getVariables(), transition);
		}
	}

	@Override
	public FlowObject getFlowObject() {
		return eventItermediate;
	}

	@Override
	public void suspendProcessToken(ProcessToken processtoken) throws EpiBaseException {
		triggerHandler.suspendProcessToken(processtoken);
	}

	@Override
	public void recoverProcessToken(ProcessToken processToken, VariableContainer localVars)
			throws EpiBaseException {
		triggerHandler.recoverProcessToken(processToken, localVars);
	}

	@Override
	public void skipProcessToken(ProcessToken processToken, VariableContainer localVars)
			throws EpiBaseException {
		// Skipping does not involve the trigger handler; the signal carrying this event's ID goes
		// onto the queue that lookupQueue(null) returns.
		WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine",
				QueueFactory.class)).lookupQueue(null);
		wQueue.addWorkItem(new ExecuteSignal(processToken, localVars, eventItermediate.getID()));
	}

	@Override
	public void activate() throws EpiBaseException {
		triggerHandler.onActivate();
	}

	@Override
	public void execute(ProcessToken token) throws EpiBaseException {

	}

	@Override
	public BusinessEvent getBusinessEvent() {

		return eventTemplate;
	}

}
