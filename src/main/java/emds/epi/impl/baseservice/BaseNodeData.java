package emds.epi.impl.baseservice;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

/**
 * Data of the node this server runs as: its identifier is the master data parameter
 * "runtime.nodeid". The cluster features are off unless the master data parameters switch them on:
 * "runtime.cluster" (cluster mode), and in cluster mode "runtime.cluster.loadbalancing",
 * "runtime.cluster.globalfifo" and "runtime.cluster.loadbalancing.fifo".
 */
public final class BaseNodeData {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	private static final String PARAMETER_NODE_ID = "runtime.nodeid";

	private static final String PARAMETER_CLUSTER = "runtime.cluster";

	/**
	 * Volatile, so a value set by one thread is seen by the others without locking.
	 */
	private static volatile String nodeId;

	private static volatile String hostName;

	private BaseNodeData() {
	}

	/**
	 * Returns the identifier of this node: the master data parameter "runtime.nodeid", else the
	 * name of the host.
	 */
	public static String getNodeId() {
		// Only a configured value is cached; without one, every call asks the master data again.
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
		// Resolved once; the "localhost" fallback after a failed lookup is cached too.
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

	/** Whether the server runs in cluster mode: the master data parameter "runtime.cluster". */
	public static boolean isClusterActive() {
		return isSet(PARAMETER_CLUSTER);
	}

	/** Whether processes are distributed over the nodes: "runtime.cluster.loadbalancing". */
	public static boolean isLoadBalancingActive() {
		// Every cluster feature also needs "runtime.cluster"; set alone, its own parameter reads
		// as false.
		return isClusterActive() && isSet(PARAMETER_CLUSTER + ".loadbalancing");
	}

	/** Whether FIFO lists are kept across the cluster: "runtime.cluster.globalfifo". */
	public static boolean isGlobalFifoActive() {
		return isClusterActive() && isSet(PARAMETER_CLUSTER + ".globalfifo");
	}

	/** Whether FIFO processes are handed to other nodes: "runtime.cluster.loadbalancing.fifo". */
	public static boolean isFlagLoadBalancingFifoActive() {
		return isClusterActive() && isSet(PARAMETER_CLUSTER + ".loadbalancing.fifo");
	}

	private static boolean isSet(String parameter) {
		MasterdataService masterdataService = ServiceRegistry.getServiceInstance("MasterdataService",
				MasterdataService.class);
		// A missing service or parameter reads as false; only "true", in any case, switches a
		// feature on.
		return masterdataService != null && Boolean.parseBoolean(masterdataService.getParameterValue(parameter));
	}

	/**
	 * Whether rows of the table that are marked deleted are purged later by the delayed deletion
	 * instead of at once; every table of the engine is purged that way.
	 */
	public static boolean useIndirectDelayedDeletion(String tableName) {
		// tableName is not used; the answer is the same for every table.
		return true;
	}

	/**
	 * Whether the delayed deletion purges all marked rows of the table in one statement rather
	 * than in bulks; with one node and an embedded database one statement is enough.
	 */
	public static boolean isFullDelayedDeletion(String tableName) {
		// tableName is not used; every table is purged in one statement.
		return true;
	}
}
