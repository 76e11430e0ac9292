/*
 * Runs a transaction undo step as a recoverable activity. configure stores the TransactionUndo
 * definition, takes the owning process model's reference as the transaction domain and builds the
 * variable mappings. createWorkeItem wraps these into a TransactionUndoWorkItem for the
 * BusinessTransaction service in the urn:emds:service namespace.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.TransactionUndo;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.impl.processengine.queue.TransactionUndoWorkItem;

import javax.xml.namespace.QName;

/**
 * Activity performing the cleanup of a transaction.
 * 
 *
 */
public class ActivityTransactionUndo extends RecoverableActivity {
	
	/**
	 * Underlying activity.
	 */
	private TransactionUndo activity;
	/**
	 * Transaction domain of the activity.
	 */
	private Reference<?> owner;
	
	@Override
	protected WorkItem createWorkeItem(ProcessToken processToken, VariableContainer localVars) {
		// Relies on configure having set activity and owner; the trailing false, 0 and null are
		// fixed arguments.
		return new TransactionUndoWorkItem(owner,activity.getID(), processToken, localVars, 
				new QName("urn:emds:service", "BusinessTransaction"), false,
				0, null);
	}
	
	@Override
	public Activity getActivity() {
		return activity;
	}

	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		super.configure(configuration);
		activity = (TransactionUndo) configuration;
		owner = activity.getProcessModell().getReference();
		initVariableMapping(configuration.getProcessModell());
	}

	@Override
	public void unInstall() throws EpiBaseException {
	}	
}
