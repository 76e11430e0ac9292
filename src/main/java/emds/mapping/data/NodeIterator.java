package emds.mapping.data;

/**
 * Iterates over the child nodes of a structured node.
 */
public interface NodeIterator {

	boolean hasNext();


	/**
	 * Call only after hasNext returned true.
	 */
	StructuredNode next();
}
