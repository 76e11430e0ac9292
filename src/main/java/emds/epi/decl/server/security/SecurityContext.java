package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * The user the current thread acts for, and the check of that user's permissions. No user signs
 * in here: every thread acts for the server itself, which holds every permission.
 */
public class SecurityContext {
	/**
	 * The single principal every thread acts for; it holds every permission.
	 */
	private static final UserPrincipal SERVER = new ServerPrincipal();


	private SecurityContext() {
	}


	/**
	 * Lets the current thread act for the server, as every thread does.
	 */
	public static void assignAndImpersonateServer() {
	}


	/**
	 * Returns the principal the current thread acts for.
	 */
	public static UserPrincipal getCurrentPrincipal() {
		return SERVER;
	}


	/**
	 * Same principal as getCurrentPrincipal.
	 */
	public static UserPrincipal getCurrentUserID() {
		return getCurrentPrincipal();
	}


	public static UserInfo getUserInfo() {
		return getCurrentPrincipal();
	}


	/**
	 * Fails when the user the current thread acts for lacks the permission.
	 */
	public static void checkUserPermission(String permission) throws EpiBaseException {
		UserPrincipal principal = getCurrentPrincipal();
		// Never true here, because getCurrentPrincipal always returns SERVER, which grants every
		// permission.
		if (!principal.hasPermission(permission)) {
			throw new EpiBaseException("Permission " + permission + " denied for user " + principal.getAlias());
		}
	}


	/**
	 * The server acting for itself.
	 */
	private static class ServerPrincipal implements UserPrincipal {
		private static final long serialVersionUID = 1L;

		/**
		 * All five names of the server principal return this one value.
		 */
		private static final String NAME = "SERVER";


		public String getPrincipalIdentifier() {
			return NAME;
		}


		public String getDisplayName() {
			return NAME;
		}


		public String getUserName() {
			return NAME;
		}


		public String getUserReference() {
			return NAME;
		}


		public String getAlias() {
			return NAME;
		}


		public boolean hasPermission(String permission) {
			// Grants every permission, so checkUserPermission never fails.
			return true;
		}
	}
}
