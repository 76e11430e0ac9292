package emds.epi.decl.common;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Iterator whose steps may have to read from a store and can therefore fail.
 */
public interface OrcIterator<T> {

	/**
	 * Both hasNext and next may throw when reading from the store fails.
	 */
	boolean hasNext() throws EpiBaseException;


	T next() throws EpiBaseException;
}
