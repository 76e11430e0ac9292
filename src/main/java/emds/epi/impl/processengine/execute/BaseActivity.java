/*
 * Shared base for activities, adding variable mapping and intermediate events to the plain event
 * handling of BaseProcessObject. initVariableMapping must run during configuration. It builds an
 * input evaluator from process properties to the activity's input parameters and an output
 * evaluator from its output parameters back to process properties, and it pins the activity's
 * intermediate events. At run time, computeLocalVars and computeOutput apply these evaluators.
 * Entering publishes the enter event and registers the pinned events, and leaving cancels every
 * pinned event except one matching the transition.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.EventIntermediate;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.expression.AssignmentExpressionEvaluator;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends BaseProcessObject implements ProcessObject {

	/**
	 * Maps process properties into an activity's local variables; null until initVariableMapping
	 * runs.
	 */
	protected AssignmentExpressionEvaluator inAssignment;
	/**
	 * Maps the activity's output parameters back onto the process token; null until
	 * initVariableMapping runs.
	 */
	protected AssignmentExpressionEvaluator outAssignment;
	/**
	 * Filled by prepareIntermediateEvents and consulted on enter, leave and activate.
	 */
	private List<PinnedIntermediateEvent> pinnedEvents = new ArrayList<PinnedIntermediateEvent>();

	public abstract Activity getActivity();

	@Override
	public FlowObject getFlowObject() {
		return getActivity();
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	public final void initVariableMapping(ProcessModell processModell) throws EpiBaseException {
		
		// Same as passing a null scenario reader.
		initVariableMapping(processModell, null);
	}
	
	public void initVariableMapping(ProcessModell processModell, ProcessScenarioReader processScenario) throws EpiBaseException {
		List<Parameter> processProperties = processModell.getProperties();
		List<Parameter> acitivtyProperties = getActivity().getProperties(processScenario);
		
		inAssignment = new AssignmentExpressionEvaluator(processModell, getActivity().getInputAssignments(),
				processProperties, TypeHelper.filterParameters(acitivtyProperties, TypeHelper.INPUT_FILTER, false),
				getActivity().getNamespaceContext());
		outAssignment = new AssignmentExpressionEvaluator(processModell, getActivity().getOutputAssignments(),
				TypeHelper.filterParameters(acitivtyProperties, TypeHelper.OUTPUT_FILTER, false),
				processProperties, getActivity().getNamespaceContext());
		
		// Runs on every call, so calling initVariableMapping twice pins each intermediate event
		// twice.
		prepareIntermediateEvents(processModell);
	}

	public void prepareIntermediateEvents(ProcessModell processModell) throws EpiBaseException {
		// Do we have intermediate events to register
		List<EventIntermediate> events = getActivity().getEvents();
		
		// A null or empty event list pins nothing.
		if (events != null && events.size() > 0) {
			for (EventIntermediate intermediateEvent : events) {
				PinnedIntermediateEvent pinnedEvent = new PinnedIntermediateEvent(intermediateEvent);
				pinnedEvent.configure(intermediateEvent);
				pinnedEvents.add(pinnedEvent);
			}
		}
	}

	public VariableContainer computeLocalVars(ProcessToken token) throws EpiBaseException {
		try {
			// Fresh locals are created on each call, so nothing carries over between entries.
			LocalVars locals = new LocalVars();
			inAssignment.evaluate(token, locals);
			return locals;
		} catch (EpiBaseException e) {
			// The error event is published with the token and this activity's ID, and then the
			// original exception is rethrown unchanged.
			ProcessEventHelper.publishProcessTokenEvent(EventType.ERROR, EventSource.PROCESS_ENGINE,
					EventActionsProcess.ON_ENTER_ACTIVITY, token, getFlowObject().getID(), null,
					"Failed to evaluate request mapping: [" + e.getLocalizedMessage() + "]");
			throw e;
		}
	}

	public void computeOutput(ProcessToken token, VariableContainer locals) throws EpiBaseException {
		try {
			// The argument order is the reverse of computeLocalVars: locals are the source and the
			// token is the target.
			outAssignment.evaluate(locals, token);
		} catch (EpiBaseException e) {
			ProcessEventHelper.publishProcessTokenEvent(EventType.ERROR, EventSource.PROCESS_ENGINE,
					EventActionsProcess.ON_LEAVE_ACTIVITY, token, getFlowObject().getID(), null,
					"Failed to evaluate response mapping: [" + e.getLocalizedMessage() + "]");
			throw e;
		}
	}

	public void registerIntermediateEvents(ProcessToken token) throws EpiBaseException {
		for (PinnedIntermediateEvent event : pinnedEvents) {
			event.onEnter(token);
		}
	}
	
	public void onEnterActivity(ProcessToken token, VariableContainer localvars) throws EpiBaseException {
		super.onEnterObject(token, localvars);
			// Pinned events are registered only after the enter event has been published.
			registerIntermediateEvents(token);
	}

	public void removeIntermediateEvents(ProcessToken token) throws EpiBaseException {
		for (PinnedIntermediateEvent event : pinnedEvents) {
			event.cancel(token);
		}
	}

	public void onLeaveActivity(ProcessToken token, VariableContainer localvars, String transition) throws EpiBaseException {
		
		PinnedIntermediateEvent firedEvent = null;
		for (PinnedIntermediateEvent event : pinnedEvents) {
			// transition must not be null. If several pinned events match, the last one wins, and
			// earlier matches are neither cancelled nor left.
			if (transition.equals(event.getTransition())) {
				firedEvent = event;
			} else {
				event.cancel(token);
			}
		}
		
		// When a pinned event fired, its onLeave handles the leave and onLeaveObject is skipped,
		// so no ON_LEAVE_ACTIVITY event is published here.
		if (firedEvent != null) {
			firedEvent.onLeave(token, localvars);
		} else {
			super.onLeaveObject(token, localvars, transition);
		}
	}
	
	public void recover(ProcessToken token) throws EpiBaseException {
		// Do nothing at the moment
	}
	
	@Override
	public void activate() throws EpiBaseException {
		// Each pinned event is activated in the order it was pinned.
		for (PinnedIntermediateEvent event : pinnedEvents) {
			event.onActivate();
		}
	}

	@Override
	public void deActivate() throws EpiBaseException {
		
	}
	
	@Override
	public void execute(ProcessToken token) throws EpiBaseException {
	}
}
