/*
 * Provides the event publishing and transition routing shared by process nodes. initTransitions
 * fills transitionMap from the node's outgoing sequence edges and, for activities, from the edges
 * of its intermediate events. Entries are keyed by outgoing-edge names and point at ProcessObjects
 * looked up by destination ID. enter calls onEnterActivity and then execute; leave calls
 * onLeaveActivity, moves the token to the registered object and enters it. As a result, nodes
 * whose execute leaves at once chain within one call. onEnterObject and onLeaveObject publish INFO
 * enter and leave events, and the leave event carries any business event.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.Edge;
import emds.epi.decl.modell.process.EdgeMessage;
import emds.epi.decl.modell.process.EventIntermediate;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.NodeRole;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.epi.impl.processengine.core.ProcessInstanceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for {@link ProcessObject}s with plain event code.
 * 
 *
 */
public abstract class BaseProcessObject implements ProcessObject {

	/**
	 * ID of the pinned activity, resolved lazily.
	 */
	private int activityID = -1;
	/**
	 * List of possible transitions.
	 */
	private Map<String, ProcessObject> transitionMap = new HashMap<String, ProcessObject>();

	/**
	 * Getter for the underlying static definition object.
	 * @return definition object
	 */
	public abstract FlowObject getFlowObject();
	
	public void onEnterObject(ProcessToken token, VariableContainer localvars)
			throws EpiBaseException {
		
		// -1 marks the ID as not yet resolved; it is read once from the flow object and then
		// reused.
		if (activityID==-1) {
			activityID = getFlowObject().getID();
		}
		
		ProcessEventHelper.publishProcessTokenEvent(EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.ON_ENTER_ACTIVITY, token,
				activityID, localvars, null);
	}
	
	public void onLeaveObject(ProcessToken token, VariableContainer localvars,
			String transition) throws EpiBaseException {
		
		if (activityID==-1) {
			activityID = getFlowObject().getID();
		}
		
		// The event is null unless a subclass overrides getBusinessEvent. A non-null event is
		// adjusted by the process instance, which must be a ProcessInstanceImpl.
		BusinessEvent event = getBusinessEvent();
		
		if (event != null) {
			
			final ProcessInstanceImpl process = (ProcessInstanceImpl) token.getProcessInstance();
			
			event = process.adjustOccurance(event);
		}
		
		ProcessEventHelper.publishProcessTokenEvent(EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.ON_LEAVE_ACTIVITY, token,
				activityID, localvars, null, event);
	}
	
	public void createSequenceFlow(FlowObject flowObject, Map<Integer, ProcessObject> configuration) {
		
		List<ProcessObject> targets = new ArrayList<ProcessObject>();
		
		for (Edge edge : flowObject.getEdgesByRole(NodeRole.SOURCE)) {
			
			// Message edges do not take part in the sequence flow.
			if (edge instanceof EdgeMessage) {
				continue;
			}
			
			// Lookup the target object from the configuration.
			ProcessObject target = configuration.get(edge.getNode(NodeRole.DESTINATION).getID());
			targets.add(target);
		}
		
		// Register the transitions
		for (int i = 0; i < targets.size(); i++) {
			// With several targets, keys are the unique name plus an index, so a node named Split
			// with three sequence edges gets Split_0, Split_1 and Split_2. A single target is
			// keyed by the SUCCESS outgoing edge, and no target registers nothing.
			if (targets.size() > 1) {
				transitionMap.put(flowObject.getUniqueName().toString() + "_" + i, targets.get(i));
			} else {
				transitionMap.put(ProcessSignal.SUCCESS.getOutgoingEdge(), targets.get(i));
			}
		}
	}
	
	@Override
	public void initTransitions(Map<Integer, ProcessObject> configuration) {
		
		createSequenceFlow(getFlowObject(), configuration);
		
		// Only activities carry intermediate events whose edges add further transitions.
		if (getFlowObject() instanceof Activity) {
			
			createItermediateTransitions((Activity) getFlowObject(), configuration);
		}
	}
	
	@Override
	public boolean hasTransition(String name) {
		
		return transitionMap.containsKey(name);
	}

	private void createItermediateTransitions(Activity activity, Map<Integer, ProcessObject> configuration) {
		List<EventIntermediate> intermediateEvents = activity.getEvents();
		
		for (EventIntermediate event : intermediateEvents) {
			
			List<Edge> outgoingEdges = event.getEdgesByRole(NodeRole.SOURCE);
			
			// Events without an outgoing edge add no transition; otherwise only the first edge is
			// used.
			if (outgoingEdges.size() > 0) {
				
				Edge outgoingEdge = outgoingEdges.get(0);
				
				ProcessSignal processSignal = TriggerFactory.getTriggerSignal(event.getTrigger(), event);
				
				ProcessObject target = configuration.get(outgoingEdge.getNode(NodeRole.DESTINATION).getID());
				
				// Keyed by the trigger signal's edge name, so an equal key from the sequence flow
				// or another event is overwritten.
				transitionMap.put(processSignal.getOutgoingEdge(), target);
			}
		}
	}

	ProcessObject follower = null;

	@Override
	public ProcessObject getAnchestorNode(String transition) {

		// Returns null for a transition that was never registered.
		return transitionMap.get(transition);
	}

	public abstract void execute(ProcessToken token) throws EpiBaseException;

	@Override
	public void leave(ProcessToken token, String transition) throws EpiBaseException {

		// Leave handling runs while the token still points at this node, before it moves on.
		onLeaveActivity(token, transition);
		
		token.setCurrentState(getAnchestorNode(transition));

		token.getCurrentState().enter(token);
	}

	@Override
	public void enter(ProcessToken token) throws EpiBaseException {

		// The enter hook runs before execute, which may itself leave this node and enter the next.
		onEnterActivity(token);

		execute(token);
	}
	
	/**
	 * Returns a business event for the target node.
	 * 
	 * @return occurrence of a node or null if no node has to be fired
	 */
	public BusinessEvent getBusinessEvent() {

		// By default, no business event accompanies leaving.
		return null;
	}
}
