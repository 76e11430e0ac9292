package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ConfigurationUtil;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.BaseCommand;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.state.data.OrchestraInstance;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.deployment.DeploymentServiceImpl;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.util.Duration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ClusterService (service "ClusterService"): a plain stand-in for the cluster, which is not rebuilt.
 * It knows this one node, which runs every command for it in the calling thread (so the timeout does
 * not apply). Cluster mode is on when the master data parameter "runtime.cluster" says so (see
 * BaseNodeData). The parameter "cluster.failed.nodes" (comma separated) names other nodes of the
 * cluster that have failed: they are listed, but not running, and answer no command, also after
 * this node has taken over their work (sendExtendedCommand CLUSTERSWITCH). A command for a node that is not
 * this one fails when the command wants that (wantExceptionOnMissingNode), else it has no result.
 */
public class ClusterServiceImpl implements ClusterService, Service {
	private static final Logger logger = Logger.getLogger("emds.runtime");

	private List<String> failedNodes = Collections.emptyList();

	public void loadConfiguration(ConfigurationElement configurationElement) {
		// Names are split at commas with the blanks around them, e.g. "n2, n3" gives [n2, n3]. A
		// trailing comma adds no entry, and an empty value gives no failed nodes.
		String nodes = ConfigurationUtil.getParameterValue(configurationElement, "cluster.failed.nodes", "").trim();
		failedNodes = nodes.isEmpty() ? Collections.<String> emptyList() : Arrays.asList(nodes.split("\\s*,\\s*"));
	}


	public void releaseService() {
	}


	public boolean isClusterModeActive() {
		return BaseNodeData.isClusterActive();
	}


	public List<String> getClusterNodes() {
		List<String> nodes = new ArrayList<String>();
		// This node always comes first, followed by the failed nodes in configured order.
		nodes.add(BaseNodeData.getNodeId());
		nodes.addAll(failedNodes);
		return nodes;
	}


	/**
	 * Returns one installation with the nodes of the cluster: this one is running, the failed ones
	 * are not.
	 */
	public List<OrchestraInstance> getServerInfo() {
		final List<OrchestraNodeInfo> nodes = new ArrayList<OrchestraNodeInfo>();
		for (final String node : getClusterNodes()) {
			nodes.add(new OrchestraNodeInfo() {

				public String getNodeID() {
					return node;
				}


				public int getRuntimeState() {
					// 1 means running and 0 means not running; only the entry carrying this node's
					// id counts as running.
					return node.equals(BaseNodeData.getNodeId()) ? 1 : 0;
				}
			});
		}
		// The same list built above is returned on every call.
		OrchestraInstance instance = () -> nodes;
		return Collections.singletonList(instance);
	}


	/**
	 * Runs the command on this node when it names this node (or none); another node does not
	 * answer.
	 */
	public <T> T executeNodeCommand(String node, BaseCommand<T> command, Duration timeout) throws EpiBaseException {
		// A null node means this node.
		if (node == null || node.equals(BaseNodeData.getNodeId())) {
			// This runs in the calling thread, so the timeout has no effect.
			return command.serveMethod();
		}
		return notAvailable(node, command);
	}


	/**
	 * Runs the command on this node; the failed nodes do not answer. When the command fails here
	 * and does not want the failure (throwExceptionOnCommError), this node's result is left out.
	 */
	public Map<String, Serializable> executeClusterCommand(BaseCommand<? extends Serializable> command,
			Duration timeout) throws EpiBaseException {
		// Each failed node is checked first. A command that wants an exception for a missing node
		// fails before it runs here at all.
		for (String node : failedNodes) {
			notAvailable(node, command);
		}
		Map<String, Serializable> result = new HashMap<String, Serializable>();
		try {
			result.put(BaseNodeData.getNodeId(), command.serveMethod());
		} catch (EpiBaseException | RuntimeException e) {
			if (command.throwExceptionOnCommError()) {
				throw e;
			}
			logger.log(Level.INFO, "Node " + BaseNodeData.getNodeId() + " gave no result for "
					+ command.getClass().getSimpleName(), e);
		}
		return result;
	}


	/**
	 * This is generic so that the null result fits any command's result type.
	 */
	private static <T> T notAvailable(String node, BaseCommand<?> command) throws TechnicalException {
		if (command.wantExceptionOnMissingNode()) {
			throw new TechnicalException("The cluster node " + node + " is not available for "
					+ command.getClass().getSimpleName(), true);
		}
		return null;
	}


	/**
	 * Sends a command of the cluster to the services of this node, as the cluster does: every
	 * managed service gets it as extended command. The cluster's commands are CLUSTERSWITCH (detail
	 * CLUSTER.TARGET.NODE, the failed node whose work this node takes over),
	 * CLUSTER_SWITCH_ON_LOCAL_OCCURED, CLUSTER.REDEPLOY (ProcessScenarioName, SCENARIO_NEW: the new
	 * version, MODE), CLUSTER.REDEPLOY.FINISH and CLUSTER.UNDEPLOY (ProcessScenarioName).
	 */
	public void sendExtendedCommand(String action, Map<String, Object> details) throws EpiBaseException {
		// Every action goes to the deployment service with a new DeploymentManager. The log line
		// is written only after that returns, so a failing command is not logged here.
		ServiceRegistry.getServiceInstance("DeploymentService", DeploymentServiceImpl.class).extendedCommand(action,
				details, new DeploymentManager());
		logger.info("Cluster command " + action + " " + details);
	}
}
