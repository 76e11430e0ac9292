package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Handle on a unit of work returned by RuntimeContext.createContext. The creator commits or rolls
 * back and always closes it; a handle that joined an outer unit of work leaves all of that to the
 * outer one.
 */
public interface RuntimeContextHandle {

	void commit() throws EpiBaseException;

	void rollback();

	/**
	 * Called on every path, also after commit or rollback, to end the unit of work.
	 */
	void close();
}
