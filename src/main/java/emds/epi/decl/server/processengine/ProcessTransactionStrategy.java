package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Binds the processes of a model to a global transaction, or not.
 */
public interface ProcessTransactionStrategy {

	void onProcessCreation(ProcessInstance processInstance) throws EpiBaseException;

	/**
	 * Declares no checked exception, unlike onProcessCreation.
	 */
	void onProcessEnd(ProcessInstance processInstance);
}
