package emds.epi.decl.common;

/**
 * Whether a process and its data survive a restart of the server.
 */
public enum QualityOfService {
	/**
	 * VOLATILE is lost on a server restart; PERSISTENT survives it.
	 */
	VOLATILE,
	PERSISTENT
}
