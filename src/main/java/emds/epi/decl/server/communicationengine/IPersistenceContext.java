package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.TechnicalException;

import java.io.Serializable;

/**
 * Lets an adapter keep state between the tries of one call (found in the RuntimeContext under
 * "_PERSISTENCE_CONTEXT_" while the call runs).
 */
public interface IPersistenceContext {

	void persistContextObject(Serializable objectToStore) throws TechnicalException;

	/**
	 * Returns the object an earlier try of the call persisted; hasContextObject tells whether
	 * there is one.
	 */
	Serializable loadContextObject() throws TechnicalException;

	boolean hasContextObject() throws TechnicalException;
}
