package emds.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A deletion that {@link DelayedDeletionManager} runs from time to time: it selects the keys of
 * the rows of a table that meet a condition, at most <code>bucketSize * maxBuckets</code> per run,
 * and hands them to its {@link BulkDeletionStatement}, which deletes them bucket by bucket and
 * commits each bucket.
 */
public class DelayedBulkDeletion implements DelayedDeletionManager.Job {

	private final String name;

	private final String selectCandidates;

	private final int maxCandidates;

	private final BulkDeletionStatement bulkDeletionStatement;

	/**
	 * @param name the name under which the deletion is registered (once)
	 * @param table the table the candidates are selected from
	 * @param keyColumn the column holding the candidate keys
	 * @param condition the SQL condition the rows to delete meet
	 * @param bucketSize the number of candidates deleted per bucket
	 * @param maxBuckets the number of buckets per run
	 */
	public DelayedBulkDeletion(String name, String table, String keyColumn, String condition, int bucketSize,
			int maxBuckets) {
		this.name = name;
		this.selectCandidates = "SELECT " + keyColumn + " FROM " + table + " WHERE " + condition;
		// For example, bucketSize 100 and maxBuckets 5 give at most 500 candidates per run, in
		// five buckets. A product of 0 sets no limit.
		this.maxCandidates = bucketSize * maxBuckets;
		this.bulkDeletionStatement = new BulkDeletionStatement(bucketSize);
		// Each bucket is committed by itself, so a long run does not hold one large transaction.
		this.bulkDeletionStatement.setCommitMode(BulkDeletionStatement.COMMIT_MODE_PER_BUCKET);
	}

	/**
	 * @return the statement the candidates are handed to; the caller adds its deletions to it
	 */
	public BulkDeletionStatement getBulkDeletionStatement() {
		return bulkDeletionStatement;
	}

	public String getName() {
		return name;
	}

	public void run(Connection connection) throws SQLException {
		List<String> candidates = new ArrayList<String>();
		try (PreparedStatement select = connection.prepareStatement(selectCandidates)) {
			// Rows beyond the cap are left for a later run.
			select.setMaxRows(maxCandidates);
			try (ResultSet keys = select.executeQuery()) {
				while (keys.next()) {
					// Keys are read as strings, the type the buckets bind them with.
					candidates.add(keys.getString(1));
				}
			}
		}
		bulkDeletionStatement.deleteCandidates(connection, candidates);
	}
}
