/*
 * Executes a transaction handler step as a recoverable activity. configure keeps the
 * TransactionHandler definition, builds the variable mappings and records the owning process
 * model's reference as the transaction domain. createWorkeItem then turns these into a
 * TransactionHandlerWorkItem addressed to the BusinessTransaction service in the urn:emds:service
 * namespace.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.TransactionHandler;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.impl.processengine.queue.TransactionHandlerWorkItem;

import javax.xml.namespace.QName;

/**
 * Activity responsible for execution of a transaction handler.
 * 
 *
 */
public class ActivityTransactionHandler extends RecoverableActivity {

	/**
	 * Underlying transaction handler.
	 */
	private TransactionHandler handler = null;
	/**
	 * Transaction domain of the handler.
	 */
	private Reference<?> owner = null;
	
	@Override
	protected WorkItem createWorkeItem(ProcessToken processToken, VariableContainer localVars) {
		// owner is null until configure has run. The isThrowErrorOnExistingTA flag is forwarded
		// unchanged together with the handler ID, the token and the local variables.
		return new TransactionHandlerWorkItem(owner,handler.isThrowErrorOnExistingTA(),handler.getID(), 
				processToken, localVars, 
				new QName("urn:emds:service", "BusinessTransaction"), false,
				0, null);
	}
	
	@Override
	public Activity getActivity() {
		return handler;
	}

	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		super.configure(configuration);
		
		handler = (TransactionHandler) configuration;
		// The single-argument overload delegates with a null scenario reader.
		initVariableMapping(configuration.getProcessModell());
		owner = configuration.getProcessModell().getReference();
	}

	@Override
	public void unInstall() throws EpiBaseException {
	}	
}
