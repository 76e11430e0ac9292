package emds.epi.decl.server.processengine;

/**
 * Actions of a process instance that registered {@link ProcessActionHandler}s are told about.
 */
public enum ProcessAction {
	/**
	 * The only constant, so every registered handler is tied to the end of the process.
	 */
	PROCESS_END
}
