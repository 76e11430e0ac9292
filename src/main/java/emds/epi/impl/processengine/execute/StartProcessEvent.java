/*
 * Runs the start node of a deployed process model. configure must run before the other methods: it
 * casts the flow object to an EventStart, reads the creation priority from the engine and, when
 * the event has a trigger, builds a static trigger handler and registers dispatcher triggers that
 * start new processes. When a token leaves the node, onLeaveActivity notifies the engine, applies
 * the output assignments and publishes a start-execution event carrying the handler's business
 * event. activate, deActivate and unInstall pass the lifecycle on to the trigger handler, and
 * unInstall also unregisters the dispatcher triggers by the sender and unique name they were
 * registered under.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Correlation;
import emds.epi.decl.modell.process.Edge;
import emds.epi.decl.modell.process.EventStart;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.NodeRole;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.expression.AssignmentExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionTarget;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessHelper;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.StaticTriggerHandler;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.MessageDispatcher;
import emds.epi.decl.server.processengine.dispatcher.ProcessTrigger;
import emds.epi.decl.server.processengine.dispatcher.TriggerAction;
import emds.epi.impl.processengine.PreparedCorrelation;
import emds.epi.impl.processengine.StartProcessAction;
import emds.epi.impl.processengine.StrategyUtil;
import emds.epi.impl.processengine.core.ProcessEngineImpl;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.epi.impl.processengine.core.ProcessInstanceImpl;
import emds.util.EventHelper;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

public class StartProcessEvent extends BaseProcessObject {

	private EventStart eventStart = null;
	private ProcessTrigger processTrigger = null;
	/**
	 * Built in configure only when the start event has output assignments.
	 */
	private AssignmentExpressionEvaluator assignment = null;
	/**
	 * Stays null for an event without a trigger, such as a called sub-process; each lifecycle
	 * method checks for that before delegating.
	 */
	private StaticTriggerHandler triggerHandler = null;
	/**
	 * Priority for creating processes, derived by the engine from the model priority under the
	 * "CreateProcess" key.
	 */
	private int priority;
	/**
	 * The group field's assignment target, looked up only when output assignments exist and the
	 * model names a group field.
	 */
	private ExpressionTarget groupTarget = null;
	private String groupVariable = null;

	/**
	 * Helper to determine the processes group from the passed in variables.
	 * 
	 * The different types of trigger that might exist are respected.
	 */
	public String computeProcessGroup(VariableContainer startVariables) throws EpiBaseException {

		// A triggered start evaluates the assignment expression that writes the group field; a
		// called sub-process reads the group field straight from the passed variables. The value
		// must be a String, or the cast throws ClassCastException.
		if (eventStart.getTrigger() != null) {
			// code that looks up group based on assignment
			if (groupTarget == null) {
				// Reached when the model has no group field or no assignment targets it.
				return "";
			}
			return (String) groupTarget.getFromExpr().evaluateExpression(startVariables);
		} else {
			// this is a called sub-process => group is determined correspondingly
			if (groupVariable == null) {
				return "";
			}
			return (String) startVariables.getVariable(groupVariable);
		}

	}

	@Override
	public void onEnterActivity(ProcessToken token) throws EpiBaseException {
		;
	}

	@Override
	public void onLeaveActivity(ProcessToken token, String transition) throws EpiBaseException {
		// The engine is told the instance started and a token-creation event is submitted before
		// any assignment runs, so both happen even when the assignments below fail.
		ProcessEngineImpl engine = (ProcessEngineImpl) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngineImpl.class);
		engine.onStartExecution(token.getProcessInstance());
		ProcessEventHelper.submitProcessEvent(new ProcessEvent(EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.ON_CREATE_TOKEN, token.getProcessInstance()));
		
		try {
			if (eventStart.getTrigger() != null) {
				// For a triggered start the output assignments copy trigger data into the token's
				// variables.
				assignment.evaluate(token.getVariables(), token);
			} else {
				// called sub-process => assign input parameters
				VariableContainer subprocessVars = token.getVariables();
				for (String param : subprocessVars.getProperties().keySet()) {
					token.setVariable(param, subprocessVars.getVariable(param));
				}
			}
			BusinessEvent event = getBusinessEvent();
			// Only a non-null event is passed to the instance's adjustOccurance; for a timer
			// trigger there is none and null is published.
			if(event != null){
				ProcessInstanceImpl process = (ProcessInstanceImpl) token.getProcessInstance();
				event = process.adjustOccurance(event);
			}
			ProcessEventHelper.publishProcessTokenEvent(EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.START_EXECUTION, token, eventStart.getID(), null, null, event);
		} catch (EpiBaseException e) {
			// A failure is published as an error event against this node and then rethrown, so the
			// caller still gets the original exception.
			ProcessEventHelper.publishProcessTokenEvent(EventType.ERROR, EventSource.PROCESS_ENGINE,
					EventActionsProcess.START_EXECUTION, token, getFlowObject().getID(), null,
					"Failed to event assignments: [" + e.getLocalizedMessage() + "]");
			throw e;
		}
	}

	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		eventStart = (EventStart) configuration;
		// Must come first: it creates triggerHandler, whose source parameters the evaluator below
		// needs.
		initializeStartEvent(eventStart);
		if (eventStart.getOutputAssignments() != null) {
			// if a trigger exists then usual semantics in conjunction with event
			// data
			List<Parameter> sourceParameter = null;
			if (eventStart.getTrigger() != null) {
				sourceParameter = triggerHandler.getSourceParameters();
			} else {
				// A called sub-process has no trigger data, so the evaluator gets an empty source
				// list.
				sourceParameter = new ArrayList<Parameter>();
			}
			assignment = new AssignmentExpressionEvaluator(eventStart.getProcessModell(),
					eventStart.getOutputAssignments(), sourceParameter, eventStart.getProcessModell()
							.getProperties(), eventStart.getNamespaceContext());
			groupVariable = eventStart.getProcessModell().getGroupField();
			if (groupVariable != null) {
				groupTarget = assignment.getTargetForVariable(groupVariable);
			}

		}
	}

	@Override
	public void unInstall() throws EpiBaseException {
		// processTrigger is only set when a trigger was registered, so an untriggered start skips
		// the dispatcher.
		if (processTrigger != null) {
			MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance("MessageDispatcher",
					MessageDispatcher.class);
			// The triggers are unregistered using the same sender and unique name pair they were
			// registered under.
			dispatcher.unRegisterTrigger(processTrigger.getSender(), eventStart.getUniqueName());
		}
		if (triggerHandler != null) {
			triggerHandler.unInstall();
		}
	}

	@Override
	public void activate() throws EpiBaseException {
		if (triggerHandler != null) {
			triggerHandler.activate();
		}
	}

	@Override
	public void deActivate() throws EpiBaseException {
		if (triggerHandler != null) {
			triggerHandler.deActivate();
		}
	}

	private void initializeStartEvent(EventStart event) throws EpiBaseException {
		// fetch and register confirguration..
		MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance("MessageDispatcher",
				MessageDispatcher.class);
                ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine",
                        ProcessEngine.class);
		ProcessModell processModell = event.getProcessModell();
        // Computed before the trigger check, so priority is set even for an untriggered start.
        priority = processEngine.getPriority(event.getProcessModell().getPriority(),"CreateProcess");
		Trigger trigger = event.getTrigger();
		if (trigger == null) {
			// Without a trigger nothing is registered, and triggerHandler and processTrigger stay
			// null.
			return; // done...
		}
        triggerHandler = TriggerFactory.createStaticHandler(trigger);
        // The handler is configured before the action is built because the action reads
        // canStartDirect from it.
        triggerHandler.configure(event, trigger);
        
		// The action carries the start event's quality of service, event ID, model reference,
		// queue name and priority.
		TriggerAction action = new StartProcessAction(StrategyUtil.getQualityOfServiceForStartEvent(processModell),
				event.getID(), processModell.getReference(), ProcessHelper.getQueueName(processModell), priority, 
                        triggerHandler.canStartDirect());

		List<Correlation> correlations = event.getCorrelations();

		ScenarioContext context = EventHelper.createScenarioContext(event, trigger.getExternalParticipant());
		if (correlations != null && correlations.size() > 0) {
			// A trigger is registered for each correlation; processTrigger keeps the last one.
			for (Correlation correlation : correlations) {
				processTrigger = PreparedCorrelation.prepareStaticCorrelation(context, eventStart.getProcessModell(),
						event.getUniqueName(), triggerHandler.getSenderName(), trigger.getProperties(null, null),
						correlation, action, eventStart.getNamespaceContext());
				dispatcher.registerTriggger(processTrigger);
			}

		} else {
			// With no correlations a single trigger with undefined correlation is registered for
			// the handler's sender.
			processTrigger = PreparedCorrelation.prepareUndefinedStaticCorrelation(context, event.getUniqueName(),
					triggerHandler.getSenderName(), action);
			dispatcher.registerTriggger(processTrigger);
		}
	}

	/**
	 * Recovery does nothing for a start node.
	 */
	public void recover(ProcessToken token) throws EpiBaseException {
		;
	}
	
	/**
	 * Work for this node happens in onLeaveActivity; execute does nothing.
	 */
	@Override
	public void execute(ProcessToken token) throws EpiBaseException {		
	}

	@Override
	public FlowObject getFlowObject() {
		return eventStart;
	}

	@Override
	public BusinessEvent getBusinessEvent() {
		if (triggerHandler != null) {
			// The business event comes only from the trigger handler; an untriggered start has
			// none.
			return triggerHandler.getBusinessEvent();
		}

		return null;
	}

	/**
	 * Successor node, resolved on the first call of getAnchestorNode and reused afterwards.
	 */
	ProcessObject follower = null;

	@Override
	public ProcessObject getAnchestorNode(String signal) {
		// lazily resolves the node following this start event
		if (follower == null) {
			// Takes the destination of the first outgoing edge; the node must have at least one,
			// since get(0) on an empty list throws.
			List<Edge> edges = getFlowObject().getEdgesByRole(NodeRole.SOURCE);
			ProcessEngineImpl processEngine = (ProcessEngineImpl) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
			follower = processEngine.getDeployedFlowObject(getFlowObject().getProcessModell().getReference(), edges.get(0).getNode(
					NodeRole.DESTINATION).getID());
		}
		return follower;
	}
}
