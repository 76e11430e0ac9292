package emds.epi.decl.modell.process;

import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.modell.Reference;

/**
 * Starts another process model as a process of its own.
 */
public interface SubProcessIndependent extends Activity {

	/**
	 * @return the process model started
	 */
	Reference<ProcessModell> getProcessRef();

	/**
	 * @return whether the activity waits for the end of the started process
	 */
	boolean isStartSynchron();

	/**
	 * @return the transaction the process is started in
	 */
	TransactionQOS.TransactionMode getTransactionMode();
}
