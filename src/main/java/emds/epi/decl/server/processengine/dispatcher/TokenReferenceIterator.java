package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.TokenReference;

/**
 * Walks the tokens of a wait list; {@link #remove()} takes the current token off the wait list.
 */
public interface TokenReferenceIterator {

	boolean hasNext();

	TokenReference next();

	/**
	 * Applies to the token last returned by next, so call next first.
	 */
	void remove() throws EpiBaseException;
}
