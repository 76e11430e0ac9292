package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.state.data.OrchestraInstance;
import emds.util.Duration;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Runs commands on the nodes of the cluster (service "ClusterService"). With one node every
 * command runs on this node.
 */
public interface ClusterService {

	/**
	 * Tells whether the service runs as a cluster. Without one, commands still run on this node.
	 */
	boolean isClusterModeActive();

	/** The identifiers of the nodes. */
	List<String> getClusterNodes();

	/**
	 * Returns a description of each server instance of the cluster.
	 */
	List<OrchestraInstance> getServerInfo() throws EpiBaseException;

	/**
	 * Runs the command on the node and returns its result.
	 *
	 * @param timeout how long to wait for the result, null for the default
	 */
	<T> T executeNodeCommand(String node, BaseCommand<T> command, Duration timeout) throws EpiBaseException;

	/**
	 * Runs the command on every node.
	 *
	 * @return the result of each node, by node identifier
	 */
	Map<String, Serializable> executeClusterCommand(BaseCommand<? extends Serializable> command, Duration timeout)
			throws EpiBaseException;
}
