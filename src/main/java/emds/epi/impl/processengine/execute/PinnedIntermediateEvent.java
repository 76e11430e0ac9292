/*
 * Wraps an intermediate event attached to an activity. The constructor fixes the transition the
 * event leaves by. configure creates and configures the trigger handler through TriggerFactory and
 * builds optional data mappings, so it must run before onEnter, onLeave, cancel or onActivate.
 * onEnter maps token data into fresh local variables and hands them to the handler. onLeave maps
 * local variables back into the token, then tells the handler which transition is taken.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.EventIntermediate;
import emds.epi.decl.server.expression.AssignmentExpressionEvaluator;
import emds.epi.decl.server.processengine.InstanceTriggerHandler;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;
import emds.util.type.TypeHelper;

/**
 * A pinned intermediate event is always an event belonging to a specific
 * activity. That means it is only called when the activity is active and
 * ends when it transitions to another activity or finishes.
 *
 */
public class PinnedIntermediateEvent {

	private AssignmentExpressionEvaluator enterActivityMapping;
	private AssignmentExpressionEvaluator leaveActivityMapping;
	private InstanceTriggerHandler triggerHandler;
	private String transition;
	
	public PinnedIntermediateEvent (EventIntermediate event) {
		// This is the outgoing edge of the signal this trigger produces, and onLeave passes it to
		// the handler.
		this.transition = TriggerFactory.getTriggerSignal(event.getTrigger(), event).getOutgoingEdge();
	}
	
	public String getTransition() {
		return this.transition;
	}
	
	public void onEnter (ProcessToken token) throws EpiBaseException {
		// Without input assignments, the handler receives null instead of local variables.
		LocalVars localVars = null;
		if (this.enterActivityMapping != null) {
			localVars = new LocalVars();
			// Reads from the token and writes into localVars; onLeave evaluates in the opposite
			// direction.
			this.enterActivityMapping.evaluate(token, localVars);
		}
		 this.triggerHandler.onEnter(token, localVars);
	}

	public void cancel(ProcessToken token) throws EpiBaseException {
		 this.triggerHandler.cancel(token);
	}
	
	public void onLeave (ProcessToken token, VariableContainer localVars) throws EpiBaseException {
		if (this.leaveActivityMapping != null) {
			this.leaveActivityMapping.evaluate(localVars, token);
		}
		this.triggerHandler.onLeave(token, this.transition);
	}
	
	public void configure (EventIntermediate eventItermediate) throws EpiBaseException {
		this.triggerHandler = TriggerFactory.createHandler(eventItermediate.getTrigger());
		this.triggerHandler.configure(eventItermediate, eventItermediate.getTrigger());
		// Create data mapping modells if necessary
		if (eventItermediate.getInputAssignments() != null) {
			// The input mapping goes from process-level properties to the event's input
			// parameters. The output mapping goes from all event properties back to process
			// properties.
			this.enterActivityMapping = new AssignmentExpressionEvaluator(eventItermediate.getProcessModell(), eventItermediate.getInputAssignments(), eventItermediate.getProcessModell().getProperties(), TypeHelper.filterParameters(eventItermediate.getProperties(null), TypeHelper.INPUT_FILTER, false), eventItermediate.getNamespaceContext());
		}
		if (eventItermediate.getOutputAssignments() != null) {
			this.leaveActivityMapping = new AssignmentExpressionEvaluator(eventItermediate.getProcessModell(), eventItermediate.getOutputAssignments(), eventItermediate.getProperties(null), eventItermediate.getProcessModell().getProperties(), eventItermediate.getNamespaceContext());
		}
	}
	
	public void onActivate () throws EpiBaseException {
		this.triggerHandler.onActivate();
	}
}
