package emds.epi.decl.server.state.data;

/**
 * A node of a server installation.
 */
public interface OrchestraNodeInfo {

	/**
	 * Identifier of the node within the installation.
	 */
	String getNodeID();

	/** 1 when the node is running. */
	int getRuntimeState();
}
