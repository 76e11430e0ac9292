package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.TechnicalException;

/**
 * Stores the state of a running adapter call (the context object of its IPersistenceContext).
 */
public interface IPersistenceStore {

	/**
	 * Writes the context object of the running call to the store.
	 */
	void storeLocalState() throws TechnicalException;
}
