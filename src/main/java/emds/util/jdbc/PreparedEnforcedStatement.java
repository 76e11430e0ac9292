package emds.util.jdbc;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A prepared statement on the caller's connection whose execute methods can enforce a result:
 * {@link #executeUpdateWithNull(boolean)} a changed row, {@link #executeQueryWithNonEmptyData()}
 * data in the first column.
 */
public class PreparedEnforcedStatement implements AutoCloseable {

	private final PreparedStatement statement;

	public PreparedEnforcedStatement(Connection connection, String sql) throws SQLException {
		this.statement = connection.prepareStatement(sql);
	}

	public void setString(int index, String value) throws SQLException {
		statement.setString(index, value);
	}

	public void setInt(int index, int value) throws SQLException {
		statement.setInt(index, value);
	}

	public void setLong(int index, long value) throws SQLException {
		statement.setLong(index, value);
	}

	public void setBytes(int index, byte[] value) throws SQLException {
		statement.setBytes(index, value);
	}

	public void setTimestamp(int index, Timestamp value) throws SQLException {
		statement.setTimestamp(index, value);
	}

	/**
	 * @return the number of rows changed
	 */
	public int executeUpdate() throws SQLException {
		return statement.executeUpdate();
	}

	/**
	 * Executes the update and, unless allowed, fails when no row was changed.
	 *
	 * @param mayBeNull true when changing no row is fine
	 * @throws SQLException also when no row was changed and mayBeNull is false
	 */
	public void executeUpdateWithNull(boolean mayBeNull) throws SQLException {
		// The update is not rolled back here when it throws; that is left to the caller.
		if (statement.executeUpdate() == 0 && !mayBeNull) {
			throw new SQLException("The statement changed no row");
		}
	}

	/**
	 * Executes the query and moves to its first row when that row has data in its first column
	 * (a binary or text value that is neither null nor empty).
	 *
	 * @return the result set positioned on the first row, or null (the result set is then closed)
	 */
	public ResultSet executeQueryWithNonEmptyData() throws SQLException {
		ResultSet resultSet = statement.executeQuery();
		if (resultSet.next()) {
			Object data = resultSet.getObject(1);
			// The length decides. For example, the number 0 counts as data because "0" has length
			// 1, while an empty string or byte array does not.
			long length = data instanceof Blob ? ((Blob) data).length()
					: data instanceof Clob ? ((Clob) data).length()
					: data instanceof byte[] ? ((byte[]) data).length
					: data == null ? 0 : data.toString().length();
			if (length > 0) {
				// The result set stays open, and the caller closes it or closes this statement.
				return resultSet;
			}
		}
		// Closed here so that a null return leaves nothing open.
		resultSet.close();
		return null;
	}

	/**
	 * Closes the statement (and with it its result set).
	 */
	public void close() throws SQLException {
		statement.close();
	}
}
