package emds.epi.decl.server.processengine;

/**
 * Kind of a {@link ProcessSignal}.
 */
public enum ProcessSignalType {
	/**
	 * Spelled as it stands. Its name is the default transition name, so renaming it renames that
	 * edge.
	 */
	SUCESS,
	ERROR,
	TIMER
}
