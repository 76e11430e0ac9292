/*
 * Decorates another work item so that its processing runs inside a named transaction scope
 * obtained from the TransactionFactory service. The scope is entered before the wrapped item runs
 * and is left after it succeeds; an EpiBaseException instead rolls the transaction back and is
 * rethrown.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.TransactionFactory;
import emds.epi.decl.server.landscape.TransactionHandler;
import emds.epi.decl.server.queuing.DecoratedWorkItem;
import emds.epi.decl.server.queuing.WorkItem;

/**
 * work item wrapper that establishes a transactional scope
 */
public class TransactionalWorkItem extends DecoratedWorkItem {

	private static final long serialVersionUID = 1L;
	private String transactionIdentifier;

	public TransactionalWorkItem(String transactionIdentifier, WorkItem item) {
		super(item);
		this.transactionIdentifier = transactionIdentifier;
	}
	
	@Override
	public int onErrorOccured(Exception exception,boolean isFirstTime) throws EpiBaseException {
		// Technical failures inside the transactional scope are marked as not retryable before the
		// decorated item's own error handling runs.
		if (exception instanceof TechnicalException) {
			((TechnicalException)exception).setCanRetry(false);
		}
		return super.onErrorOccured(exception,isFirstTime);
	}
	
	@Override
	public void process() throws EpiBaseException {
		
		TransactionFactory transactionFactory = ServiceRegistry.getServiceInstance("TransactionFactory", TransactionFactory.class);
		// The handler is fetched before entering the scope so that it is available for the
		// rollback in the catch block.
		TransactionHandler transactionHandler =transactionFactory.getTransaction(transactionIdentifier);
		
		transactionFactory.enterTransactionScope(transactionIdentifier);
		try {
			super.process();
			// Reached only when the wrapped processing completes without throwing.
			transactionFactory.leaveTransactionScope();
		}
		catch (EpiBaseException e) {
			transactionHandler.rollbackTransaction();
			throw e;
		}
		
		
	}
	
	

}
