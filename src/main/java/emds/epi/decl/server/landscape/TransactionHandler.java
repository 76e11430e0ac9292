package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * One global transaction.
 */
public interface TransactionHandler {

	/**
	 * The identifier by which getTransaction, enterTransactionScope and detachTransaction of the
	 * factory find this transaction.
	 */
	public String getTransactionIdentifier();


	/**
	 * Returns the identifier of the process that owns the transaction, or null.
	 */
	public String getOwner();


	/**
	 * Records the owning process; getOwner returns it afterwards.
	 */
	public void setOwner(String owner);


	public void beginTransaction() throws EpiBaseException;


	public void prepareTransaction() throws EpiBaseException;


	/**
	 * Commits the transaction when the current runtime context ends.
	 */
	public void commitTransactionOnContextEnd() throws EpiBaseException;


	public void rollbackTransaction() throws EpiBaseException;


	/**
	 * Releases the lock on the transaction.
	 */
	public void release();
}
