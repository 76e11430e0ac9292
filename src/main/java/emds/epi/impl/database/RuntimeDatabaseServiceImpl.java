package emds.epi.impl.database;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ConfigurationUtil;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.impl.util.ResourceHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database of the server: an embedded H2 database at the JDBC URL of the configuration
 * (parameters "url", "user", "password"). Every connection name ("default", "monitor", "archive",
 * ...) is served from this one database; each request opens a connection of its own, with
 * auto-commit off. releaseConnection commits what its holder left pending (the holders commit,
 * or roll back on failure, themselves; some write on the connection and only release it) and
 * closes it.
 * <p>
 * One connection stays open while the service lives, so that the database is not closed and
 * reopened between requests. At start the schema (resource schema.sql) is created when the
 * database holds no ORC_ table yet.
 */
public class RuntimeDatabaseServiceImpl implements RuntimeDatabaseService, Service {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	private static final String SCHEMA_RESOURCE = "schema.sql";

	private String url;

	private String user;

	private String password;

	private Connection keepAlive;

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		url = ConfigurationUtil.getParameterValue(configurationElement, "url", null);
		if (url == null) {
			throw new ConfigurationException("The DatabaseService needs the parameter 'url'");
		}
		user = ConfigurationUtil.getParameterValue(configurationElement, "user", "sa");
		password = ConfigurationUtil.getParameterValue(configurationElement, "password", "");
		// Opened before the schema check so that the database exists for it. This connection also
		// runs the schema script, with the driver's default auto-commit.
		keepAlive = DriverManager.getConnection(url, user, password);
		if (!hasSchema(keepAlive)) {
			createSchema(keepAlive);
		}
	}

	@Override
	public Connection getConnection(String name) throws EpiBaseException {
		try {
			// The name only appears in the error message; every name gets a new connection to the
			// same database.
			Connection connection = DriverManager.getConnection(url, user, password);
			connection.setAutoCommit(false);
			return connection;
		} catch (SQLException e) {
			throw new TechnicalException("Failed to open the database connection '" + name + "'", e, true);
		}
	}

	@Override
	public void releaseConnection(Connection connection) {
		if (connection == null) {
			return;
		}
		try {
			// Commits only when auto-commit is off. A failed commit is logged, and the connection
			// is still closed.
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, "Failed to commit the work pending on a released connection", e);
		}
		ResourceHelper.close(connection);
	}

	@Override
	public void releaseService() {
		ResourceHelper.close(keepAlive);
		keepAlive = null;
	}

	private static boolean hasSchema(Connection connection) throws SQLException {
		// The backslash escapes '_', which in a metadata pattern otherwise matches any single
		// character. One matching table is enough.
		ResultSet tables = connection.getMetaData().getTables(null, null, "ORC\\_%", new String[] { "TABLE" });
		try {
			return tables.next();
		} finally {
			ResourceHelper.close(tables);
		}
	}

	/**
	 * Runs the statements of the schema resource, separated by ';' (line comments "--" are left
	 * out).
	 */
	private void createSchema(Connection connection) throws Exception {
		String script;
		InputStream in = getClass().getClassLoader().getResourceAsStream(SCHEMA_RESOURCE);
		// Schema creation fails when the resource cannot be found; it is not skipped.
		if (in == null) {
			throw new ConfigurationException("The resource " + SCHEMA_RESOURCE + " is missing");
		}
		try {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			ResourceHelper.close(in);
		}
		logger.info("Creating the database schema at " + url);
		Statement statement = connection.createStatement();
		try {
			// Comments are removed before splitting, so a ';' inside a comment does not cut a
			// statement. Blank pieces, such as the one after the last ';', are skipped.
			for (String sql : script.replaceAll("(?m)--.*$", "").split(";")) {
				if (!sql.isBlank()) {
					statement.execute(sql);
				}
			}
		} finally {
			ResourceHelper.close(statement);
		}
	}
}
