package emds.util.jdbc;

/**
 * A {@link BulkDeletionStatement} that also runs updates, e.g. to mark rows of the candidates as
 * deleted before other rows are removed.
 */
public class BulkDeletionStatementPrepared extends BulkDeletionStatement {

	/**
	 * Adds "UPDATE table SET assignments WHERE keyColumn IN (keys)".
	 *
	 * @param assignments the SET part, e.g. "PRS_DELETED = 2"
	 */
	public void addUpdate(String table, String keyColumn, String assignments) {
		// No condition, so every row with one of the keys is updated.
		addStatement("UPDATE " + table + " SET " + assignments, keyColumn, null);
	}
}
