package emds.epi.decl.server.baseservices;

/**
 * An object that is configured from its element of the server configuration.
 */
public interface ConfigurableObject {

	/**
	 * Called with this object's element of the server configuration. It may throw any exception.
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception;
}
