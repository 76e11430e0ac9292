package emds.epi.impl.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserInfo;

/**
 * Plain stand-in for the user directory of the server (a sign-in service, which is not rebuilt):
 * there is no directory of users and passwords; a credential names its user, whose identifier,
 * user name and display name are the unique name of the credential. Threads that act for no
 * signed-in user act for the server user (see SecurityContext).
 */
public class SecurityServiceImpl implements SecurityService {

	@Override
	public UserInfo lookupUserInfo(NamedReference<Credential> credential) {
		// No directory is consulted: every credential yields a user. A null credential fails here
		// with a NullPointerException.
		return new User(credential.getUniqueName());
	}

	private static class User implements UserInfo {

		/**
		 * Kept fixed so that users serialized by one build stay readable by another.
		 */
		private static final long serialVersionUID = 1L;

		private final String name;

		User(String name) {
			this.name = name;
		}

		@Override
		public String getPrincipalIdentifier() {
			return name;
		}

		@Override
		public String getDisplayName() {
			return name;
		}

		@Override
		public String getUserName() {
			return name;
		}

		@Override
		public String toString() {
			// All three names and toString give the unique name, so logs show the same value as
			// the identifier.
			return name;
		}
	}
}
