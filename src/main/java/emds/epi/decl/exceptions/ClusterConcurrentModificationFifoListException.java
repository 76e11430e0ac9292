package emds.epi.decl.exceptions;

/**
 * Another cluster node changed a FIFO list while this node was switching an entry of it.
 */
public class ClusterConcurrentModificationFifoListException extends EpiBaseException {

	private static final long serialVersionUID = 1L;


	/**
	 * There is only a message constructor, so no cause is attached.
	 */
	public ClusterConcurrentModificationFifoListException(String message) {
		super(message);
	}
}
