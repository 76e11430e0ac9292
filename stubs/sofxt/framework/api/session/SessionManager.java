// Stand-in for the maker's component framework (outside code that cannot be had): the session of the calling thread.
package sofxt.framework.api.session;

import java.util.UUID;

/**
 * Keeps the global session of each thread.
 */
public class SessionManager {

	private static final ThreadLocal<String> globalSession = new ThreadLocal<>();


	/**
	 * Returns the global session identifier of the calling thread; a thread without one gets a new
	 * identifier, which it keeps.
	 */
	public static String inferGlobalSessionIdentifier() {
		String identifier = globalSession.get();
		if (identifier == null) {
			identifier = UUID.randomUUID().toString();
			globalSession.set(identifier);
		}
		return identifier;
	}
}
