/*
 * Ties each process instance to a global transaction for its whole lifetime. On creation, if the
 * model's transaction spec has demarcation 1 and a transaction is already active, the instance
 * joins it, and becomes its owner only when that transaction has no owner yet. Otherwise a new
 * transaction is started, owned by the instance and begun, with a rollback hook that releases it.
 * On end, only the owning instance finishes the transaction: it rolls back if the process was
 * aborted, and otherwise prepares it and hands over the commit. It then registers a close hook
 * that detaches the transaction. Failures while finishing mark the process aborted and publish an
 * error event.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.TransactionSpec;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.landscape.TransactionFactory;
import emds.epi.decl.server.landscape.TransactionHandler;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessTransactionStrategy;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.util.LogHelper;

/**
 * Transaction strategy where the whole process is enclosed in a global XA transaction.
 */
public class XATransactionStrategy implements ProcessTransactionStrategy
{
    public XATransactionStrategy()
    {
    }
    
    public void onStartup()
    {
    }

    @Override
	public void onProcessCreation(final ProcessInstance processInstance) throws EpiBaseException
    {
        final ProcessModell modell = processInstance.getModell();
        final TransactionFactory transactionFactory = (TransactionFactory) ServiceRegistry.getServiceInstance("TransactionFactory", TransactionFactory.class);
        final TransactionSpec transactionSpec = modell.getTransactionSpec();
        // Only a demarcation of 1 lets the instance join an existing transaction; any other value
        // always starts a new one.
        if (transactionSpec.getDemarcation() == 1)
        {
            TransactionHandler activeTransaction = transactionFactory.getActiveTransaction();
            if (activeTransaction != null)
            {
                boolean isTransactionOwner = false;
                // The first instance to attach to an ownerless transaction claims it. Later ones
                // attach as non-owners, so onProcessEnd leaves the transaction to the owner alone.
                if (activeTransaction.getOwner() == null)
                {
                    activeTransaction.setOwner(processInstance.getProcessIdentifier());
                    isTransactionOwner = true;
                }
                
                processInstance.setGlobalTransaction(activeTransaction.getTransactionIdentifier(), isTransactionOwner);
                ProcessEventHelper.publishProcessTokenEventEnforced(EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.TRANSACTION_ATTACH, processInstance
                        .getRootToken(), -1, null, "Attach process instance to global transaction: " + activeTransaction.getTransactionIdentifier());
                // Returning here skips starting a transaction, and no rollback hook is registered
                // for a joined transaction.
                return;
            }
        }
        
        // else open a new global transaction:
        final TransactionHandler handler = transactionFactory.startTransaction(transactionSpec, true);
        // Ownership is recorded on both the instance and the handler before the transaction
        // begins, so onProcessEnd can find and finish it.
        processInstance.setGlobalTransaction(handler.getTransactionIdentifier(), true);
        handler.setOwner(processInstance.getProcessIdentifier());
        handler.beginTransaction();

        // in case of a rollback, we have to release the transaction lock:
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
        {
            public void rollback()
            {
                handler.release();
            }
        });
        
        ProcessEventHelper.publishProcessTokenEventEnforced(EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.TRANSACTION_START, processInstance
                .getRootToken(), -1, null, "Global transaction started: " + handler.getTransactionIdentifier());
    }

    @Override
	public void onProcessEnd(ProcessInstance processInstance)
    {
        // Non-owners neither commit, roll back nor detach; the owning instance does all three.
        if (!processInstance.isOwnerOfTransaction())
        {
            return;
        }
        
        final TransactionFactory transactionFactory = (TransactionFactory) ServiceRegistry.getServiceInstance("TransactionFactory", TransactionFactory.class);
        final String transactionIdent = processInstance.getGlobalTransaction();
        final TransactionHandler handler = transactionFactory.getTransaction(processInstance.getGlobalTransaction());
        
        // Without a handler the process is marked aborted and returns early, so no rollback,
        // commit or detach hook happens.
        if (handler == null)
        {
            processInstance.setAborted(new ErrorObject("ERROR", "Failed to obtain global transaction for this process"));
            return;
        }
        
        try
        {
            if (processInstance.isAborted())
            {
                // An aborted process, including one aborted by earlier steps, rolls back the whole
                // transaction.
                handler.rollbackTransaction();
                ProcessEventHelper.publishProcessTokenEventEnforced(EventType.ERROR, EventSource.PROCESS_ENGINE, EventActionsProcess.TRANSACTION_ROLLBACK, processInstance
                        .getRootToken(), -1, null, "Global transaction canceled: " + transactionIdent);
            }
            else
            {
                // Prepare runs here; the commit is handed to commitTransactionOnContextEnd instead
                // of being issued directly.
                handler.prepareTransaction();
                ProcessEventHelper.publishProcessTokenEventEnforced(EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.TRANSACTION_PREPARED, processInstance
                        .getRootToken(), -1, null, "Global transaction prepared for commit: " + transactionIdent);
                handler.commitTransactionOnContextEnd();
            }
        }
        catch (Exception e)
        {
            // Any exception is logged and turned into an aborted state plus an error event. It is
            // not rethrown, so the detach hook below is still registered.
            LogHelper.logError("Failed to finish global transaction", e);
            String message = "Failed to finish global transaction " + e.getMessage();
            processInstance.setAborted(new ErrorObject("ERROR", message));
            ProcessEventHelper.publishProcessTokenEventEnforced(EventType.ERROR, EventSource.PROCESS_ENGINE, EventActionsProcess.TRANSACTION_ERROR, processInstance
                    .getRootToken(), -1, null, message);
        }

        // Registered after either outcome, so the transaction is detached from the factory when
        // the runtime context closes.
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
        {
            public void close()
            {
               transactionFactory.detachTransaction(transactionIdent);
            }
        });
    }
}
