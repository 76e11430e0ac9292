package emds.epi.decl.server.baseservices;

/**
 * A service of the server: configured from its configuration element and released when the server
 * stops.
 */
public interface Service extends ConfigurableObject {

	/**
	 * Called when the server stops, to release what the service holds.
	 */
	public void releaseService();
}
