package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.TransactionSpec;

/**
 * Starts and finds the global transactions that processes run in.
 */
public interface TransactionFactory {

	/**
	 * Fails when a transaction of the given specification cannot be started.
	 */
	public void checkStartTransaction(TransactionSpec transactionSpec) throws EpiBaseException;


	/**
	 * isGlobal tells whether a global transaction is started; checkStartTransaction reports
	 * beforehand whether the specification can start at all.
	 */
	public TransactionHandler startTransaction(TransactionSpec transactionSpec, boolean isGlobal)
			throws EpiBaseException;


	/**
	 * Returns the transaction active on the current thread, or null.
	 */
	public TransactionHandler getActiveTransaction();


	/**
	 * Returns the transaction with the identifier, or null when there is none.
	 */
	public TransactionHandler getTransaction(String transactionIdentifier);


	/**
	 * Makes the transaction the active one of the current thread.
	 */
	public void enterTransactionScope(String transactionIdentifier) throws EpiBaseException;


	/**
	 * Leaves the scope entered by enterTransactionScope on the current thread.
	 */
	public void leaveTransactionScope();


	/**
	 * Forgets the finished transaction.
	 */
	public void detachTransaction(String transactionIdentifier);
}
