package emds.epi.decl.server.identityservice;

/**
 * Hands out identifiers by strategy ("HILO", "SEQUENCE", "LOCALIDENT").
 */
public interface IdentityService {

	/**
	 * Returns the strategy of the given name, for example "HILO".
	 */
	public IdentifierStrategy getStrategy(String name);
}
