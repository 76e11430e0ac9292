package emds.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

/**
 * A query that reads one page of its rows: from a start row (counted from 0) at most a number of
 * rows. The statement is prepared on the caller's connection at the first execution; parameters
 * set before are kept for every later execution, so the same page can be read again.
 */
public class PagedStatement implements AutoCloseable {

	/**
	 * Sets one parameter.
	 */
	private interface Binding {
		void bind(PreparedStatement statement, int index) throws SQLException;
	}

	private final Connection connection;

	private final String sql;

	private final int start;

	private final int count;

	private final int concurrency;

	/**
	 * Sorted by index so that the bindings are replayed in ascending order.
	 */
	private final Map<Integer, Binding> bindings = new TreeMap<Integer, Binding>();

	private PreparedStatement statement;

	/**
	 * @param connection the connection to run on
	 * @param sql the query
	 * @param start the first row of the page, counted from 0
	 * @param count the number of rows of the page; 0 for all rows from the start row
	 */
	public PagedStatement(Connection connection, String sql, int start, int count) {
		this(connection, sql, start, count, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * The first page of the given size.
	 *
	 * @param readOnly true for a read-only result set, false for an updatable one
	 */
	public PagedStatement(Connection connection, String sql, int pageSize, boolean readOnly) {
		this(connection, sql, 0, pageSize, readOnly ? ResultSet.CONCUR_READ_ONLY : ResultSet.CONCUR_UPDATABLE);
	}

	private PagedStatement(Connection connection, String sql, int start, int count, int concurrency) {
		this.connection = connection;
		this.sql = sql;
		this.start = start;
		this.count = count;
		this.concurrency = concurrency;
	}

	public void setString(int index, final String value) {
		// Setting an index again replaces its value; a value set after an execution applies from
		// the next one.
		bindings.put(index, (statement, i) -> statement.setString(i, value));
	}

	public void setInt(int index, final int value) {
		bindings.put(index, (statement, i) -> statement.setInt(i, value));
	}

	public void setLong(int index, final long value) {
		bindings.put(index, (statement, i) -> statement.setLong(i, value));
	}

	public void setTimestamp(int index, final Timestamp value) {
		bindings.put(index, (statement, i) -> statement.setTimestamp(i, value));
	}

	public void setObject(int index, final Object value) {
		bindings.put(index, (statement, i) -> statement.setObject(i, value));
	}

	/**
	 * Executes the query with a forward-only result set.
	 *
	 * @return the result set, positioned before the first row of the page; it ends after the last
	 *         row of the page
	 */
	public ResultSet executeQuery() throws SQLException {
		return executeQuery(ResultSet.TYPE_FORWARD_ONLY, 0);
	}

	/**
	 * Executes the query with the given result set type and fetch size.
	 *
	 * @param type the result set type, e.g. {@link ResultSet#TYPE_FORWARD_ONLY}; the type of the
	 *            first execution holds for the later ones
	 * @param fetchSize the number of rows fetched from the database at a time (1 for rows with
	 *            large data); 0 leaves it to the driver
	 * @return the result set, positioned before the first row of the page; it ends after the last
	 *         row of the page
	 */
	public ResultSet executeQuery(int type, int fetchSize) throws SQLException {
		if (statement == null) {
			// Type and concurrency are fixed here, at the first execution; later calls keep them
			// until close.
			statement = connection.prepareStatement(sql, type, concurrency);
			if (count > 0) {
				// The page is fetched as the first start + count rows. For example, start 20 and
				// count 10 give max rows 30, of which 20 are skipped.
				statement.setMaxRows(start + count);
			}
		}
		// Set on every execution, so each call may choose its own fetch size.
		statement.setFetchSize(fetchSize);
		for (Map.Entry<Integer, Binding> binding : bindings.entrySet()) {
			// Every binding is set again, because the parameters of the prepared statement may
			// have been cleared or changed.
			binding.getValue().bind(statement, binding.getKey());
		}
		ResultSet resultSet = statement.executeQuery();
		// With fewer rows than start, the result set is left after the last row and yields
		// nothing.
		for (int skipped = 0; skipped < start && resultSet.next(); skipped++) {
			// rows before the page
		}
		return resultSet;
	}

	/**
	 * Closes the prepared statement and its result set.
	 */
	public void close() throws SQLException {
		if (statement != null) {
			statement.close();
			// Reset so that a later execution prepares again, with the bindings kept.
			statement = null;
		}
	}
}
