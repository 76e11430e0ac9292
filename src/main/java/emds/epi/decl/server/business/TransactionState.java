package emds.epi.decl.server.business;

/**
 * State of a business transaction found by BusinessTransaction.checkBusinessTransaction.
 */
public enum TransactionState {
	/** the transaction existed already */
	AVAILABLE,
	/** the transaction was created by the check */
	CREATED
}
