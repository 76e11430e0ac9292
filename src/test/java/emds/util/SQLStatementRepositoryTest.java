package emds.util;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Creates the schema (resource schema.sql) in an in-memory database and prepares every statement
 * of the resource sql-statements.properties on it.
 */
public class SQLStatementRepositoryTest {

	@Test
	public void everyStatementPreparesOnTheSchema() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:statements")) {
			createSchema(connection);
			Properties statements = LocalizedStringRepository.PropertiesLoader.load(SQLStatementRepository.RESOURCE,
					Logger.getLogger("emds.epi.util"));
			assertTrue("no statements in " + SQLStatementRepository.RESOURCE, statements.size() > 0);
			List<String> failed = new ArrayList<String>();
			// Sorted keys keep the list of failures in a stable order.
			for (String key : new TreeSet<String>(statements.stringPropertyNames())) {
				try {
					// Only prepared, never executed, so the statements need no data.
					connection.prepareStatement(completed(statements.getProperty(key))).close();
				} catch (SQLException e) {
					failed.add(key + ": " + e.getMessage());
				}
			}
			assertTrue("statements that do not prepare:\n" + String.join("\n", failed), failed.isEmpty());
		}
	}

	/** Runs schema.sql the way the DatabaseService does: line comments left out, split at ';'. */
	private static void createSchema(Connection connection) throws Exception {
		String script;
		try (InputStream in = SQLStatementRepositoryTest.class.getClassLoader().getResourceAsStream("schema.sql")) {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Statement statement = connection.createStatement()) {
			// (?m) lets $ match at each line end. A "--" or ';' inside a literal in schema.sql
			// would be cut or split as well.
			for (String sql : script.replaceAll("(?m)--.*$", "").split(";")) {
				if (!sql.isBlank()) {
					statement.execute(sql);
				}
			}
		}
	}

	/**
	 * Completes a statement as its callers do: the markers are replaced and a statement ending
	 * with "where" or "and" gets a condition.
	 */
	private static String completed(String sql) {
		// The markers are filled as at run time: an empty extra condition and the grouped FIFO
		// table.
		String result = sql.replace("#(ADDITIONAL_WHERE)#", "").replace("{GROUPED_FIFO_TABLE}",
				"ORC_PROCESS_FIFO_SCHEDULE_GRP");
		// "select * from T where" becomes "select * from T where 1 = 1". The \b keeps "somewhere"
		// from matching, and the lowercase form is used only for the check.
		return result.trim().toLowerCase().matches(".*\\b(where|and)") ? result + " 1 = 1" : result;
	}
}
