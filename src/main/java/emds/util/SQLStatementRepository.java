package emds.util;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * The SQL statements of the program by key, read from the classpath resource
 * <code>sql-statements.properties</code>.
 */
public class SQLStatementRepository {
	private static Logger logger = Logger.getLogger("emds.epi.util");

	static final String RESOURCE = "sql-statements.properties";

	/**
	 * Loaded once, when the class is first used.
	 */
	private static final Properties statements = LocalizedStringRepository.PropertiesLoader.load(RESOURCE, logger);

	private SQLStatementRepository() {
	}

	/**
	 * @return the statement of the key. An unknown key is logged and returned itself, so that
	 *         preparing it fails with an SQLException that names the missing key.
	 */
	public static String get(String key) {
		String statement = statements.getProperty(key);
		if (statement == null) {
			logger.severe("No SQL statement for key " + key + " in " + RESOURCE);
			// The key is returned instead of null so that callers need no null check.
			return key;
		}
		return statement;
	}
}
