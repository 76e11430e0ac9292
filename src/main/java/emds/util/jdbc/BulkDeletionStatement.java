package emds.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the rows of candidates (keys) from several tables: the candidates are taken in buckets,
 * and for each bucket every statement added runs in the order added, on the rows whose key column
 * holds one of the bucket's keys.
 */
public class BulkDeletionStatement {

	/** the caller commits (default) */
	public static final int COMMIT_MODE_NONE = 0;

	/** each bucket is committed when its statements have run */
	public static final int COMMIT_MODE_PER_BUCKET = 1;

	/** bucket size of {@link #BulkDeletionStatement()} */
	private static final int DEFAULT_BUCKET_SIZE = 100;

	private final int bucketSize;

	/**
	 * With the default, nothing is committed here and the caller's transaction covers all buckets.
	 */
	private int commitMode = COMMIT_MODE_NONE;

	/** each statement as the text before and after the key list */
	private final List<String[]> statements = new ArrayList<String[]>();

	public BulkDeletionStatement() {
		this(DEFAULT_BUCKET_SIZE);
	}

	/**
	 * @param bucketSize the number of candidates handled by one execution of each statement
	 */
	public BulkDeletionStatement(int bucketSize) {
		this.bucketSize = bucketSize;
	}

	/**
	 * @param commitMode {@link #COMMIT_MODE_NONE} or {@link #COMMIT_MODE_PER_BUCKET}
	 */
	public void setCommitMode(int commitMode) {
		this.commitMode = commitMode;
	}

	/**
	 * Adds "DELETE FROM table WHERE keyColumn IN (keys) [AND (condition)]".
	 *
	 * @param checkCondition true to delete only the rows that (still) meet the condition
	 * @param condition an SQL condition on the table; ignored when checkCondition is false
	 */
	public void addDelete(boolean checkCondition, String table, String keyColumn, String condition) {
		addStatement("DELETE FROM " + table, keyColumn, checkCondition ? condition : null);
	}

	/**
	 * Adds a statement "<i>prefix</i> WHERE keyColumn IN (keys) [AND (condition)]".
	 */
	protected void addStatement(String prefix, String keyColumn, String condition) {
		// The condition is bracketed so that an OR inside it cannot widen the key filter.
		String suffix = condition == null || condition.trim().isEmpty() ? ")" : ") AND (" + condition + ")";
		statements.add(new String[] { prefix + " WHERE " + keyColumn + " IN (", suffix });
	}

	/**
	 * Runs the statements for all candidates on the caller's connection.
	 */
	public void deleteCandidates(Connection connection, List<String> candidates) throws SQLException {
		// The buckets cover the list in order. For example, 250 candidates with size 100 give 100,
		// 100 and 50. An empty list runs nothing and commits nothing.
		for (int from = 0; from < candidates.size(); from += bucketSize) {
			List<String> bucket = candidates.subList(from, Math.min(from + bucketSize, candidates.size()));
			// One marker per key. A bucket of 3 gives "?,?,?", so the last, smaller bucket needs
			// its own statement text.
			StringBuilder markers = new StringBuilder("?");
			for (int i = 1; i < bucket.size(); i++) {
				markers.append(",?");
			}
			for (String[] statement : statements) {
				// Prepared anew for each bucket and statement, because the marker count can
				// differ.
				try (PreparedStatement prepared = connection.prepareStatement(statement[0] + markers + statement[1])) {
					for (int i = 0; i < bucket.size(); i++) {
						prepared.setString(i + 1, bucket.get(i));
					}
					prepared.executeUpdate();
				}
			}
			if (commitMode == COMMIT_MODE_PER_BUCKET) {
				// Buckets committed before a failure stay deleted.
				connection.commit();
			}
		}
	}
}
