/*
 * Turns a user activity into a worklist work item. configure loads the referenced human
 * interaction from the process scenario supplied by the PersistenceService. From it, configure
 * keeps the message flag, the interaction name as the fallback item name and the type names of its
 * INPUT parameters. createWorkeItem combines these with a HumanInteractionHelper callback and the
 * activity's synchronous, user-defined and retry settings. Leaving by the default transition first
 * applies the output mapping to the token's variables.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.ActivityUser;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.impl.processengine.queue.WorkItemUserTask;
import emds.util.type.Parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixvarex.worklist.HumanInteractionHelper;

/**
 * The implementation of {@link ActivityUser}.
 */
public class ActivityUserTask extends RecoverableActivity implements ProcessObject {

	/**
	 * Underlying user activity.
	 */
	private ActivityUser activityUser;
	/**
	 * Want a message?
	 */
	private boolean wantMessage;
	/**
	 * Default item name.
	 */
	private String defaultItemName;
	/**
	 * Type names of the input parameters by parameter name.
	 */
	private Map<String, String> inputParameters = new HashMap<String, String>();

	@Override
	public Activity getActivity() {
		return activityUser;
	}

	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {

		// A flow object of any other type fails here with ClassCastException.
		activityUser = (ActivityUser) configuration;

		final PersistenceService persistenceService = (PersistenceService) ServiceRegistry
				.getServiceInstance("PersistenceService", PersistenceService.class);

		ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(activityUser
				.getProcessModell().getProcessScenarioID());

		HumanInteraction humanInteraction = (HumanInteraction) processScenario.load(activityUser.getHumanInteraction());

		wantMessage = humanInteraction.isUseMessage();
		defaultItemName = humanInteraction.getName();

		List<Parameter> allParams = humanInteraction.getParameters();

		// Only INPUT parameters are kept. The map is never cleared, so a repeated configure adds
		// to it, and a duplicate name keeps the last type name.
		for (Parameter param : allParams) {

			if (param.getUsagePattern().equals(Parameter.UsagePattern.INPUT)) {
				inputParameters.put(param.getName(), param.getType().getTypename());
			}
		}

		// The scenario reader is forwarded so that initVariableMapping can pass it to the
		// activity's getProperties lookup.
		initVariableMapping(configuration.getProcessModell(), processScenario);
	}

	@Override
	public void unInstall() throws EpiBaseException {

	}

	/**
	 * Infer the item name from the variable context. Use a fixed name if the variable is not defined.
	 * 
	 * @param local
	 *            internal data
	 * @return name of the worklist item
	 */
	private String inferItemName(VariableContainer local) {

		// A present ItemName variable must hold a String, or the cast below throws
		// ClassCastException; when it is absent, the interaction name read in configure is used.
		if (local.getVariable("ItemName") != null) {
			return (String) local.getVariable("ItemName");
		}
		return defaultItemName;
	}

	@Override
	public void onLeaveActivity(ProcessToken token, String transition) throws EpiBaseException {

		if (DEFAULT_TRANSITION.equals(transition)) {
			// The token's variables serve as both the source and the target of the output mapping.
			computeOutput(token, token.getVariables());
		}
		// Calls the three-argument BaseActivity overload, which settles the pinned intermediate
		// events and decides whether the leave event is published.
		super.onLeaveActivity(token, token.getVariables(), transition);
	}

	@Override
	protected WorkItem createWorkeItem(ProcessToken processToken, VariableContainer localVars) {
		// The item name is derived from localVars each time a work item is created, so separate
		// items can carry different names.
		return new WorkItemUserTask(activityUser.getID(), processToken, localVars, activityUser.getHumanInteraction(),
				inferItemName(localVars), HumanInteractionHelper.createCallbackForProcess(processToken, activityUser
						.getHumanInteraction(), activityUser.getID(), wantMessage), inputParameters, activityUser
						.isSynchronous(), activityUser.isUserDefined(), activityUser.getRetryCount(), activityUser
						.getRetryDelay());
	}
}
