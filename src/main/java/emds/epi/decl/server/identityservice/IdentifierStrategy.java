package emds.epi.decl.server.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Creates unique identifiers, counted per category.
 */
public interface IdentifierStrategy {

	/**
	 * Returns a new numeric identifier, unique within the category.
	 */
	public long getLongIdentifier(String category) throws EpiBaseException;


	/**
	 * Returns a new identifier of the category that starts with the prefix.
	 */
	public String getStringIdentifier(String category, String prefix) throws EpiBaseException;
}
