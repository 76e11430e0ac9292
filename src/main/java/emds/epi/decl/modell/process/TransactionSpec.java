package emds.epi.decl.modell.process;

/**
 * The transaction behaviour of a process model.
 */
public interface TransactionSpec {

	/**
	 * @return whether the standard transaction handling applies (no global XA transaction)
	 */
	boolean isStandard();

	/**
	 * @return the transaction demarcation (1: the process joins a global transaction already
	 *         active on the thread; any other value opens a new one)
	 */
	int getDemarcation();
}
