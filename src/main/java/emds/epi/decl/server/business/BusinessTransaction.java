package emds.epi.decl.server.business;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;

/**
 * Keeps the business transactions that processes open and undo, by identifier per owner.
 */
public interface BusinessTransaction {

	/**
	 * Returns AVAILABLE when the owner has the transaction already, otherwise creates it and
	 * returns CREATED.
	 */
	public TransactionState checkBusinessTransaction(Reference<?> owner, String transactionIdentifier)
			throws EpiBaseException;


	/**
	 * Undoes the owner's transaction that checkBusinessTransaction opened under the same
	 * identifier.
	 */
	public void undoBusinesTransaction(Reference<?> owner, String transactionIdentifier) throws EpiBaseException;
}
