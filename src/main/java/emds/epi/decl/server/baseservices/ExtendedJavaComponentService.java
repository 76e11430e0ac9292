package emds.epi.decl.server.baseservices;

/**
 * Hosts Java components that keep state per global session.
 */
public interface ExtendedJavaComponentService {

	/**
	 * Releases the component state kept for the session (a process identifier).
	 */
	public void releaseSession(String sessionIdentifier);
}
