package emds.util.jdbc;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.baseservice.BaseNodeData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Deletes all rows of a process model from a table at once, by snapshot: each row carries a
 * snapshot value (the table's {@link SnapshotTable#getSnapshotValue()} when written). A snapshot
 * job for a model sets the model's current snapshot value above every value handed out so far;
 * from then on the rows of the model below its current value count as deleted, and queries bind
 * {@link #getCurrentSnapshotValue} to read only the rows at or above it. The rows themselves are
 * removed later by the {@link DelayedDeletionManager}, with the table's delete statement.
 * <p>
 * The jobs are rows of the table ORC_SNAPSHOT_JOB (SNJ_TABLE, SNJ_MODELL, SNJ_NODE: varchar;
 * SNJ_SNAPSHOT: bigint), written in the caller's transaction; each node deletes its own rows.
 */
public class SnapshotDeletion implements DelayedDeletionManager.Job {

	/**
	 * One job row means: rows of this model on this node with a snapshot value below SNJ_SNAPSHOT
	 * count as deleted.
	 */
	private static final String SQL_INSERT_JOB = "INSERT INTO ORC_SNAPSHOT_JOB (SNJ_TABLE, SNJ_MODELL, SNJ_NODE, SNJ_SNAPSHOT) VALUES (?, ?, ?, ?)";

	private static final String SQL_SELECT_CURRENT = "SELECT MAX(SNJ_SNAPSHOT) FROM ORC_SNAPSHOT_JOB WHERE SNJ_TABLE = ? AND SNJ_MODELL = ? AND SNJ_NODE = ?";

	private static final String SQL_SELECT_JOBS = "SELECT SNJ_TABLE, SNJ_MODELL, MAX(SNJ_SNAPSHOT) FROM ORC_SNAPSHOT_JOB WHERE SNJ_NODE = ? GROUP BY SNJ_TABLE, SNJ_MODELL";

	private static final String SQL_DELETE_JOBS = "DELETE FROM ORC_SNAPSHOT_JOB WHERE SNJ_TABLE = ? AND SNJ_MODELL = ? AND SNJ_NODE = ? AND SNJ_SNAPSHOT <= ?";

	/**
	 * A single instance, so every registered table takes its snapshot values from the same
	 * counter.
	 */
	private static final SnapshotDeletion instance = new SnapshotDeletion();

	/**
	 * The snapshot value handed out now. It starts at the current time in milliseconds, so values
	 * of this run are above those of earlier runs.
	 */
	private final AtomicLong snapshotValue = new AtomicLong(System.currentTimeMillis());

	/**
	 * Keyed by the table name as stored in SNJ_TABLE.
	 */
	private final Map<String, Table> tables = new ConcurrentHashMap<String, Table>();

	private SnapshotDeletion() {
	}

	public static SnapshotDeletion getInstance() {
		return instance;
	}

	/**
	 * Registers a table whose rows are deleted by snapshot.
	 *
	 * @param table name of the table
	 * @param modellColumn column holding the qualified name of the process model
	 * @param snapshotColumn column holding the snapshot value of the row
	 * @param deletePrefix the delete statement of the table up to and including its WHERE
	 *            (e.g. "DELETE FROM T WHERE"); the condition on model, snapshot value and node
	 *            is appended
	 * @param nodeColumn column holding the node that owns the row
	 * @return the handle of the table
	 */
	public SnapshotTable registerSnapshotTable(String table, String modellColumn, String snapshotColumn,
			String deletePrefix, String nodeColumn) {
		// The condition is strictly below. A row written after the job carries the job's own
		// value, so it survives. Example: the counter stands at 1000 and the job takes 1001. Rows
		// written before carry at most 1000 and are removed; rows written later carry 1001 and
		// stay.
		Table handle = new Table(deletePrefix + " " + modellColumn + " = ? AND " + snapshotColumn + " < ? AND "
				+ nodeColumn + " = ?");
		// Registering the same table name again replaces the earlier handle.
		tables.put(table, handle);
		DelayedDeletionManager.getInstance().register(this);
		return handle;
	}

	/**
	 * Deletes all rows of the model written so far from the table (of this node), in the
	 * transaction of the connection.
	 */
	public void writeSnapshotJob(Connection connection, String table, String modell) throws EpiBaseException {
		try (PreparedStatement insert = connection.prepareStatement(SQL_INSERT_JOB)) {
			insert.setString(1, table);
			insert.setString(2, modell);
			insert.setString(3, BaseNodeData.getNodeId());
			// Incrementing first puts the job's value above every value handed out so far, so all
			// rows already written fall below it.
			insert.setLong(4, snapshotValue.incrementAndGet());
			insert.executeUpdate();
		} catch (SQLException e) {
			throw new TechnicalException("Failed to write the snapshot job for " + modell + " on " + table, e, true);
		}
	}

	/**
	 * @return the current snapshot value of the model in the table: the rows of the model (of this
	 *         node) below it count as deleted; 0 when no rows were deleted
	 */
	public long getCurrentSnapshotValue(Connection connection, String table, String modell) throws SQLException {
		try (PreparedStatement select = connection.prepareStatement(SQL_SELECT_CURRENT)) {
			select.setString(1, table);
			select.setString(2, modell);
			select.setString(3, BaseNodeData.getNodeId());
			try (ResultSet result = select.executeQuery()) {
				// MAX over no jobs gives one row holding NULL, which getLong reads as 0, so no row
				// counts as deleted.
				return result.next() ? result.getLong(1) : 0L;
			}
		}
	}

	public String getName() {
		return getClass().getName();
	}

	/**
	 * Removes the rows of the snapshot jobs of this node from their tables, and then the jobs.
	 */
	public void run(Connection connection) throws SQLException {
		// Every statement binds this node, so a node only ever removes its own rows and jobs.
		String node = BaseNodeData.getNodeId();
		// The jobs are collected and the select is closed before any delete runs on the same
		// connection.
		List<Object[]> jobs = new ArrayList<Object[]>();
		try (PreparedStatement select = connection.prepareStatement(SQL_SELECT_JOBS)) {
			select.setString(1, node);
			try (ResultSet result = select.executeQuery()) {
				while (result.next()) {
					jobs.add(new Object[] { result.getString(1), result.getString(2), Long.valueOf(result.getLong(3)) });
				}
			}
		}
		for (Object[] job : jobs) {
			Table table = tables.get((String) job[0]);
			// Jobs of a table that is not registered in this run are left in ORC_SNAPSHOT_JOB
			// until it is.
			if (table == null) {
				continue;
			}
			// The table rows go first. If this delete fails, the exception leaves the jobs in
			// place for a later run.
			try (PreparedStatement delete = connection.prepareStatement(table.deleteStatement)) {
				delete.setString(1, (String) job[1]);
				delete.setLong(2, (Long) job[2]);
				delete.setString(3, node);
				delete.executeUpdate();
			}
			// Only jobs up to the value read are removed, so a job written after the select keeps
			// its higher value for the next run.
			try (PreparedStatement delete = connection.prepareStatement(SQL_DELETE_JOBS)) {
				delete.setString(1, (String) job[0]);
				delete.setString(2, (String) job[1]);
				delete.setString(3, node);
				delete.setLong(4, (Long) job[2]);
				delete.executeUpdate();
			}
		}
	}

	/**
	 * Handle of a registered table.
	 */
	private class Table implements SnapshotTable {

		private final String deleteStatement;

		Table(String deleteStatement) {
			this.deleteStatement = deleteStatement;
		}

		public long getSnapshotValue() {
			// Not incremented here: rows written now share the latest job's value and are kept by
			// the strict delete condition.
			return snapshotValue.get();
		}
	}
}
