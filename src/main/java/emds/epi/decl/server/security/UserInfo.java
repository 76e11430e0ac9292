package emds.epi.decl.server.security;

/**
 * Information about a user.
 */
public interface UserInfo extends PrincipalReference {

	/**
	 * Name of the user, besides the inherited identifier and display name.
	 */
	public String getUserName();
}
