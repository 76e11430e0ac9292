package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A value that exists in a volatile and a persistent form, such as a message.
 *
 * @param <T> the type of the value
 */
public interface QualityOfServiceAdapter<T> {

	/**
	 * Returns the persistent form of the value: itself when it is persistent already.
	 */
	T makePersistent() throws EpiBaseException;
}
