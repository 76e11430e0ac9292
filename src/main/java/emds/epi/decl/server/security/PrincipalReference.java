package emds.epi.decl.server.security;

import java.io.Serializable;

/**
 * Reference to a principal (a user), as the worklist hands it on.
 */
public interface PrincipalReference extends Serializable {

	/**
	 * Identifier of the principal, as opposed to its display name.
	 */
	public String getPrincipalIdentifier();


	public String getDisplayName();
}
