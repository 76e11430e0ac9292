/*
 * Lets a waiting process instance continue when a matching inbound message arrives. configure
 * registers triggers with the MessageDispatcher, one per correlation or a single uncorrelated one.
 * Their action continues the instance with persistent or volatile quality of service, following
 * the process model. configure also sets the required QOS on the participant's channel when it is
 * inbound, and builds the output mapping. At run time onEnterActivity puts the token on the
 * dispatcher's wait list under the task's unique name; a non-default leave or a suspension removes
 * it, recovery re-enters, and skipping queues an ExecuteSignal instead.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.Correlation;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.ReceiveTask;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.ChannelInstance;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.expression.AssignmentExpressionEvaluator;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.RecoverableObject;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.MessageDispatcher;
import emds.epi.decl.server.processengine.dispatcher.ProcessTrigger;
import emds.epi.decl.server.processengine.dispatcher.TriggerAction;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.MessageDispatcher.ContinueProcessInstanceAction;
import emds.epi.impl.processengine.PreparedCorrelation;
import emds.epi.impl.processengine.queue.ExecuteSignal;
import emds.util.EventHelper;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implementation of an activity which enables an process instance to be continued with incoming messages
 * with a certain content
 * 
 * 
 * Sample Log entry: <br>
 * <code>
 * &nbsp;&nbsp;&nbsp;{procinst=&lt;procinstID:Hexwert&gt;,orchestra=&lt;OrchestraID&gt;,context=&lt;flowObjectID&gt;;ps=&lt;nodePath&gt;;org=&lt;Organization&gt;;pm=&lt;Prozessschema&gt;;pp=&lt;processPriority&gt;;;
 * &nbsp;&nbsp;&nbsp;evqn=&lt;QualifiedName&gt; ev=&lt;EventName&gt;; esc=&lt;SenderPath&gt; eflow=0}
 * </code>
 * 
 * @emds.package epi.impl.processengine.execute
 * 
 */
public class ActivityReceiveTask extends BaseActivity implements RecoverableObject {

	ReceiveTask receiveTask;
	QName recipient;
	boolean onlyOneConsumerAllowed = true;
	/**
	 * Created from the participant in configure and returned unchanged by getBusinessEvent.
	 */
	BusinessEvent eventTemplate;

	/**
	 * Configure the ReceiveTask
	 */
	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance(
				"MessageDispatcher", MessageDispatcher.class);
		// The same QOS choice serves the trigger action and, at the end of configure, is
		// registered with the dispatcher under the task's unique name.
		QualityOfService qos = configuration.getProcessModell().isPersistent() ? QualityOfService.PERSISTENT
				: QualityOfService.VOLATILE;
		TriggerAction action = new ContinueProcessInstanceAction(true, qos);
		// Assigned before the triggers are prepared, because getActivity() below returns this
		// field.
		receiveTask = (ReceiveTask) configuration;
		ScenarioContext context = EventHelper.createScenarioContext(configuration, receiveTask.getParticipant());
		// A null correlation list and an empty one both fall through to the single uncorrelated
		// registration.
		if (receiveTask.getCorrelations() != null && receiveTask.getCorrelations().size() > 0) {
			// Registration with correlation values
			List<Parameter> allProps = new ArrayList<Parameter>();
			// Correlations are prepared against the process properties followed by the task's
			// input-filtered parameters.
			allProps.addAll(configuration.getProcessModell().getProperties());
			allProps.addAll(TypeHelper.filterParameters(receiveTask.getProperties(null),
					TypeHelper.INPUT_FILTER, false));
			for (Correlation correlation : receiveTask.getCorrelations()) {
				// One trigger is registered per correlation, for example two correlations register
				// two triggers, and all of them share the same ContinueProcessInstanceAction.
				ProcessTrigger processTrigger = PreparedCorrelation.prepareInstanceCorrelation(context,
						getActivity().getProcessModell(), receiveTask.getUniqueName(), receiveTask
								.getParticipant().getQualifiedName(), allProps, correlation, action, receiveTask
								.getUniqueName(), configuration.getNamespaceContext());
				dispatcher.registerTriggger(processTrigger);
			}
		} else {
			// received event, if the process instance with the corresponding token on that node is waiting for
			// such an event
			ProcessTrigger processTrigger = PreparedCorrelation.prepareUndefinedInstanceCorrelation(
					context, receiveTask.getUniqueName(), receiveTask.getParticipant().getQualifiedName(),
					action, receiveTask.getUniqueName());
			dispatcher.registerTriggger(processTrigger);
		}

		// The channel is looked up by participant; only an InboundChannel gets the required QOS
		// below, and other channel types are left as they are.
		ChannelInstance channel = ((AdapterFramework) ServiceRegistry.getServiceInstance("CommunicationEngine",
				AdapterFramework.class)).getReference(receiveTask.getParticipant());

		ProcessModell processModell = receiveTask.getProcessModell();
		if (channel instanceof InboundChannel) {
			ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine",
					ProcessEngine.class);
			InboundChannel inbound = (InboundChannel) channel;
			// Priority comes from the process engine for the model's priority in the ExternalEvent
			// category; the last flag is true only when the process type equals 1.
			ChannelQOSLevel qosLevel = new ChannelQOSLevel(
					null,
					processModell.isPersistent() ? QualityOfService.PERSISTENT : QualityOfService.VOLATILE,
					processModell.isMassData(),
					null,
					processEngine.getPriority(processModell.getPriority(),
							"ExternalEvent"),
					processModell.getProcessTyp() == 1);
			inbound.setRequiredQOS(qosLevel);
		}
		eventTemplate = BusinessEventFactory.createBusinessEvent(receiveTask.getParticipant(), true);
		dispatcher.registerQualityOfService(receiveTask.getUniqueName(), qos);
		initVariableMapping(configuration.getProcessModell());
	}

	/**
	 * Unregister from the Dispatcher
	 */
	@Override
	public void unInstall() throws EpiBaseException {
		MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance(
				"MessageDispatcher", MessageDispatcher.class);
		// Removes the triggers by participant name and task name; those registered per
		// correlation share this key.
		dispatcher.unRegisterTrigger(receiveTask.getParticipant().getQualifiedName(),
				receiveTask.getUniqueName());
	}

	/**
	 * initializes mapping for the output
	 * 
	 * @param processModell
	 *            the process
	 * @param processScenario
	 *            the process scenario
	 */
	@Override
	public void initVariableMapping(ProcessModell processModell, ProcessScenarioReader processScenario)
			throws EpiBaseException {
		// The output evaluator is built from the activity's parameters filtered to the INPUT usage
		// pattern, followed by the process properties, and the activity parameters are resolved
		// with the given scenario reader.
		List<Parameter> processProperties = processModell.getProperties();
		List<Parameter> acitivtyProperties = getActivity().getProperties(processScenario);
		outAssignment = new AssignmentExpressionEvaluator(processModell, getActivity()
				.getOutputAssignments(), Parameter.filterPropertyList(acitivtyProperties,
				Parameter.UsagePattern.INPUT), processProperties, receiveTask.getNamespaceContext());
		prepareIntermediateEvents(processModell);
	}

	/**
	 * put the process token on the message dispatcher's wait list
	 */
	@Override
	public void onEnterActivity(ProcessToken token) throws EpiBaseException {
		// The base entry handling runs with no local variables before the token is registered as
		// waiting.
		super.onEnterActivity(token, null);
		MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance(
				"MessageDispatcher", MessageDispatcher.class);
		dispatcher.addProcessToWaitList(receiveTask.getUniqueName(), token.getTokenReference());
	}

	/**
	 * leave the activity: on the default transition the output is computed, otherwise the process token
	 * is removed from the message dispatcher's wait list
	 */
	@Override
	public void onLeaveActivity(ProcessToken token, String transition) throws EpiBaseException {
		// Only the default transition computes output into the token's variables; any other
		// transition instead takes the token off the dispatcher's wait list.
		if (DEFAULT_TRANSITION.equals(transition)) {

			computeOutput(token, token.getVariables());

		} else {
			MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance(
					"MessageDispatcher", MessageDispatcher.class);
			dispatcher.removeProcessFromWaitList(receiveTask.getUniqueName(), token.getTokenReference());
		}
		// The base leave handling runs for every transition, after either the output computation
		// or the wait-list removal.
		super.onLeaveActivity(token, token.getVariables(), transition);
	}

	/**
	 * @return the receive task
	 */
	@Override
	public Activity getActivity() {
		return receiveTask;
	}

	/**
	 * suspend the process token
	 */
	@Override
	public void suspendProcessToken(ProcessToken processtoken) throws EpiBaseException {
		MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance(
				"MessageDispatcher", MessageDispatcher.class);
		// Suspension only takes the token off the wait list; the triggers registered in configure
		// stay in place.
		dispatcher.removeProcessFromWaitList(receiveTask.getUniqueName(), processtoken.getTokenReference());

	}

	/**
	 * resume the processtoken
	 */
	@Override
	public void recoverProcessToken(ProcessToken processToken, VariableContainer localVars)
			throws EpiBaseException {
		// Recovery repeats the whole entry, so the base entry handling runs again and the token
		// rejoins the wait list; localVars is not used.
		onEnterActivity(processToken);
	}

	/**
	 * send signal so that the processtoken may continue
	 */
	@Override
	public void skipProcessToken(ProcessToken processToken, VariableContainer localVars)
			throws EpiBaseException {
		WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine",
				QueueFactory.class)).lookupQueue(null);
		// Skipping does not touch the wait list; it queues an ExecuteSignal carrying this task's
		// ID on the queue returned by lookupQueue(null).
		wQueue.addWorkItem(new ExecuteSignal(processToken, localVars, receiveTask.getID()));
	}

	/**
	 * gets the business event
	 * 
	 * @emds.return
	 * @emds.attend internal
	 */
	@Override
	public BusinessEvent getBusinessEvent() {

		return eventTemplate;
	}

}
