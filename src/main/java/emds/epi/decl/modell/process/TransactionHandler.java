package emds.epi.decl.modell.process;

/**
 * Opens a transaction that later activities of the process take part in.
 */
public interface TransactionHandler extends Activity {

	/**
	 * @return whether an error is raised when a transaction is already open
	 */
	boolean isThrowErrorOnExistingTA();
}
