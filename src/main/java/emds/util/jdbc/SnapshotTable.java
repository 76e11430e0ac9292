package emds.util.jdbc;

/**
 * A table registered with {@link SnapshotDeletion}.
 */
public interface SnapshotTable {

	/**
	 * @return the snapshot value that rows written now get in their snapshot column; it is at
	 *         least the current snapshot value of every process model
	 */
	long getSnapshotValue();
}
