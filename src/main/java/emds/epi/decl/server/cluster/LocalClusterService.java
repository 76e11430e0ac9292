package emds.epi.decl.server.cluster;

/**
 * A cluster-wide service that reaches the instance of the service on this node.
 */
public interface LocalClusterService<T> {

	/**
	 * The service instance on this node, which a command running here uses.
	 */
	T getLocalService();
}
