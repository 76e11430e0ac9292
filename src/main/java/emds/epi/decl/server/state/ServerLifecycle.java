package emds.epi.decl.server.state;

/**
 * The run state of the server (service "ServerLifecycle").
 */
public interface ServerLifecycle {

	boolean isShutdownInProgress();

	/**
	 * Whether the server has stopped; asked separately from a shutdown in progress.
	 */
	boolean isStopped();
}
