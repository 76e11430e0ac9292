package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.cluster.BaseCommand;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.state.data.OrchestraInstance;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.util.Duration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ClusterService (service "ClusterService") of a server that runs as a single node: the cluster
 * mode is off, the only node is this one, and every node or cluster command runs on this node in
 * the calling thread (so the timeout does not apply).
 */
public class ClusterServiceImpl implements ClusterService {

	public boolean isClusterModeActive() {
		return false;
	}


	public List<String> getClusterNodes() {
		return Collections.singletonList(BaseNodeData.getNodeId());
	}


	/**
	 * Returns one installation with this node, which is running.
	 */
	public List<OrchestraInstance> getServerInfo() {
		final OrchestraNodeInfo node = new OrchestraNodeInfo() {

			public String getNodeID() {
				return BaseNodeData.getNodeId();
			}


			public int getRuntimeState() {
				return 1;
			}
		};
		OrchestraInstance instance = () -> Collections.singletonList(node);
		return Collections.singletonList(instance);
	}


	/**
	 * Runs the command on this node, whatever node is named.
	 */
	public <T> T executeNodeCommand(String node, BaseCommand<T> command, Duration timeout) throws EpiBaseException {
		return command.serveMethod();
	}


	/**
	 * Runs the command on this node, the only node of the cluster.
	 */
	public Map<String, Serializable> executeClusterCommand(BaseCommand<? extends Serializable> command,
			Duration timeout) throws EpiBaseException {
		Map<String, Serializable> result = new HashMap<String, Serializable>();
		result.put(BaseNodeData.getNodeId(), command.serveMethod());
		return result;
	}
}
