package emds.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Creates delete statements.
 */
public class DeleteStatementFactory {

	private DeleteStatementFactory() {
	}

	/**
	 * Prepares "DELETE FROM table WHERE condition" that deletes at most <code>limit</code> rows per
	 * execution; the parameters of the condition are set by the caller.
	 */
	public static PreparedStatement createLimitedDeleteStatement(Connection connection, String table, String condition,
			int limit) throws SQLException {
		// The limit is part of the SQL text, so each limit is a separate statement. The markers of
		// the condition are numbered from 1.
		return connection.prepareStatement("DELETE FROM " + table + " WHERE " + condition + " FETCH FIRST " + limit
				+ " ROWS ONLY");
	}
}
