package emds.epi.decl.server.security;

/**
 * The user a thread acts for, with the permissions the user holds.
 */
public interface UserPrincipal extends UserInfo {

	/**
	 * Returns the identifier under which the user is known to the server.
	 */
	public String getUserReference();


	/**
	 * Returns the name the user logs on with.
	 */
	public String getAlias();


	/**
	 * Asked by SecurityContext.checkUserPermission; false makes that check fail.
	 */
	public boolean hasPermission(String permission);
}
