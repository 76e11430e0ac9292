/*
 * Runs a message-mapping step as queued work. configure caches the ActivityMapping, whether it
 * asks for an activity-local transaction, and the mass-data decision. createWorkeItem then wraps a
 * WorkItemMappingTask in whatever TAHelper.decorateWorkItem returns for that transaction choice.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QOSHelper;
import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.ActivityMapping;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.impl.processengine.queue.WorkItemMappingTask;

/**
 * implementation of Mapping
 * 
 * 
 */
public class ActivityExecuteMapping extends RecoverableActivity implements ProcessObject {

	private ActivityMapping mapping;
	private boolean optimizeForMassData;
	/**
	 * True only for TransactionMode.ACTIVITY_LOCAL_TA; every other mode, and a null mode, gives
	 * false.
	 */
	private boolean wantLocalTA;

	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		super.configure(configuration);
		mapping = (ActivityMapping) configuration;
		wantLocalTA = (mapping.getTransactionMode() == TransactionQOS.TransactionMode.ACTIVITY_LOCAL_TA) ? true
				: false;
		optimizeForMassData = QOSHelper.wantMassData(mapping.getMessageSizeStrategy(), configuration
				.getProcessModell().isMassData());
		initVariableMapping(configuration.getProcessModell());
	}

	@Override
	public void unInstall() throws EpiBaseException {

	}

	@Override
	public Activity getActivity() {
		return mapping;
	}

	@Override
	protected WorkItem createWorkeItem(ProcessToken processToken, VariableContainer localVars) {
		// The transaction decision is applied by wrapping, so the mapping task itself is built the
		// same way whether or not a local transaction is wanted; message mapping, target
		// validation and retry values come from the model on each call.
		return TAHelper.decorateWorkItem(processToken, wantLocalTA,
				new WorkItemMappingTask(mapping.getID(), processToken, localVars, mapping.getMessageMapping(),
						mapping.isUserDefined(), mapping.getRetryCount(), mapping.getRetryDelay(),
						optimizeForMassData, mapping.getTargetValidation()));
	}

}
