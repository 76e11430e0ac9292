package emds.epi.impl.baseservice;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

/**
 * Data of the node this server runs as. The server runs as one node, not as a cluster: its
 * identifier is the master data parameter "runtime.nodeid", and every cluster feature is off.
 */
public final class BaseNodeData {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	private static final String PARAMETER_NODE_ID = "runtime.nodeid";

	private static volatile String nodeId;

	private static volatile String hostName;

	private BaseNodeData() {
	}

	/**
	 * Returns the identifier of this node: the master data parameter "runtime.nodeid", else the
	 * name of the host.
	 */
	public static String getNodeId() {
		if (nodeId == null) {
			MasterdataService masterdataService = ServiceRegistry.getServiceInstance("MasterdataService",
					MasterdataService.class);
			String configured = masterdataService != null ? masterdataService.getParameterValue(PARAMETER_NODE_ID) : null;
			if (configured == null) {
				// Not cached, so that the configured value is taken once the master data are there.
				return hostName();
			}
			nodeId = configured;
		}
		return nodeId;
	}

	private static String hostName() {
		if (hostName == null) {
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				logger.warning("Neither " + PARAMETER_NODE_ID + " nor a host name is available; using localhost as node id");
				hostName = "localhost";
			}
		}
		return hostName;
	}

	public static ScenarioIdentifier createScenarioIdentifier(String scenario) {
		return new ScenarioIdentifier(scenario);
	}

	/** The server runs as a single node. */
	public static boolean isClusterActive() {
		return false;
	}

	/** Processes are not distributed over nodes. */
	public static boolean isLoadBalancingActive() {
		return false;
	}

	/** FIFO lists are kept per node, not across a cluster. */
	public static boolean isGlobalFifoActive() {
		return false;
	}

	/** FIFO processes are not handed to other nodes. */
	public static boolean isFlagLoadBalancingFifoActive() {
		return false;
	}

	/**
	 * Whether rows of the table that are marked deleted are purged later by the delayed deletion
	 * instead of at once; every table of the engine is purged that way.
	 */
	public static boolean useIndirectDelayedDeletion(String tableName) {
		return true;
	}

	/**
	 * Whether the delayed deletion purges all marked rows of the table in one statement rather
	 * than in bulks; with one node and an embedded database one statement is enough.
	 */
	public static boolean isFullDelayedDeletion(String tableName) {
		return true;
	}
}
