package emds.mapping.data;

/**
 * Structured (XML) content of a message, read through its root node. Close it after use.
 */
public interface StructuredValue extends AutoCloseable {

	StructuredNode getRoot();


	/**
	 * Declared without checked exceptions, so try-with-resources needs no catch for the close.
	 */
	@Override
	void close();
}
