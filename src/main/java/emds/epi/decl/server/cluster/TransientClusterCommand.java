package emds.epi.decl.server.cluster;

/**
 * A cluster command that is not kept for redelivery: it runs at once or fails.
 */
public abstract class TransientClusterCommand<T> extends BaseCommand<T> {

	/**
	 * The serialization rule of BaseCommand holds here too: fields of subclasses must be
	 * serializable.
	 */
	private static final long serialVersionUID = 1L;
}
