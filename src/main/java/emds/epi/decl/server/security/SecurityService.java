package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

/**
 * Knows the users of the server.
 */
public interface SecurityService {

	/**
	 * Returns the user the credential belongs to, or null when there is none.
	 */
	public UserInfo lookupUserInfo(NamedReference<Credential> credential) throws EpiBaseException;
}
