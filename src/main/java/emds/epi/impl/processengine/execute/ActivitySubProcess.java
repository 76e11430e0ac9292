/*
 * Runs an independent subprocess as an activity of the calling process. configure resolves the
 * called process model through the ProcessEngine service and picks a start event that has no
 * trigger; configuration fails if there is none. It also records the transaction mode and an
 * element context for the initiator. createWorkeItem packages these into a
 * WorkItemStartSubProcess, which TAHelper wraps according to the local transaction choice. For
 * subprocesses not started synchronously, execute also queues an ExecuteSignal for the token, and
 * leaving by the default transition invalidates the token's change set before the inherited leave
 * handling.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.EventStart;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.SubProcessIndependent;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.baseservice.OrchestraLinkFactory;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.queue.ExecuteSignal;
import emds.epi.impl.processengine.queue.WorkItemStartSubProcess;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;

/**
 * Activity performing the invocation of a subprocess. The subprocess must be an independent process.
 * 
 *
 */
public class ActivitySubProcess extends RecoverableActivity implements ProcessObject {

	/**
	 * Underlying subprocess.
	 */
	private SubProcessIndependent subProcess;
	/**
	 * Start event to be invoked.
	 */
	private int startEventID = -1;
	/**
	 * Want a local scope transaction?
	 */
	private boolean wantLocalTA;
	/**
	 * Initiator.
	 */
	private ElementContext initiator;

	@Override
	public Activity getActivity() {
		return subProcess;
	}

	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		super.configure(configuration);
		
		// A configuration of any other type fails here with ClassCastException, after
		// super.configure has already run.
		subProcess = (SubProcessIndependent) configuration;
		
		// Only ACTIVITY_LOCAL_TA requests a local transaction; every other mode leaves wantLocalTA
		// false, and that flag is what TAHelper.decorateWorkItem receives.
		wantLocalTA = subProcess.getTransactionMode() == TransactionQOS.TransactionMode.ACTIVITY_LOCAL_TA;
		
		initiator = EventHelper.createElementContext(configuration);
		
		// No scenario reader is passed, so the activity properties are looked up with a null
		// scenario.
		initVariableMapping(configuration.getProcessModell(), null);
		
		final ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine",
				ProcessEngine.class);

		ProcessModell processModell = processEngine.getProcessModell(subProcess.getProcessRef().getQualifiedName());
		
		// Every untriggered start event overwrites startEventID, so when the called model has
		// several, the one met last in getFlowObjects order is used.
		for (final FlowObject flowObject : processModell.getFlowObjects()) {
			
			if (flowObject instanceof EventStart) {
				
				EventStart eventStart = (EventStart)flowObject;
				
				if (eventStart.getTrigger() == null) {
					startEventID = eventStart.getID();
				}
			}
		}
		
		// -1 is the initial value and means that no untriggered start event was found.
		if (startEventID==-1) {
			throw new ConfigurationException(
					LocalizedStringRepository.get("exception.the_subprocess_has_no_appropriate_start_event"));
		}
	}

	@Override
	public void unInstall() throws EpiBaseException {
	}

	@Override
	public void onLeaveActivity(ProcessToken token, String transition) throws EpiBaseException {		
		// Only the default transition discards the change set; other transitions leave it
		// untouched here.
		if (DEFAULT_TRANSITION.equals(transition)) {
			token.getVariables().invalidateChangeSet();
		}		
		super.onLeaveActivity(token, transition);
	}	
	
	@Override
	protected WorkItem createWorkeItem(ProcessToken processToken, VariableContainer localVars) {				
		// startEventID from configure selects the entry point of the subprocess. The orchestra
		// link and the global session identifier come from the calling token's process instance,
		// and the false, 0 and null arguments are passed as fixed values.
		return TAHelper.decorateWorkItem(processToken, wantLocalTA,
				new WorkItemStartSubProcess(subProcess.getID(), processToken, localVars, subProcess.getProcessRef(), subProcess
						.isStartSynchron(), subProcess.getUniqueName(),startEventID, false, 0, null,initiator,OrchestraLinkFactory.createOrchestraLink(processToken),processToken.getProcessInstance().getGlobalSessionIdentifier()));
	}
	
	@Override
	public void execute(ProcessToken token) throws EpiBaseException {
		
			// Synchronous starts queue nothing here. For asynchronous ones, an ExecuteSignal
			// carrying the token reference, empty local variables and this activity's ID is added
			// to the queue returned by lookupQueue(null).
			if (!subProcess.isStartSynchron()) {

				// Execute signal
				WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine",
						QueueFactory.class)).lookupQueue(null);
				wQueue.addWorkItem(new ExecuteSignal(token.getTokenReference(),new LocalVars(),subProcess.getID()));
			}		
	}
}
