package emds.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The texts of the program by key, read from the classpath resource
 * <code>localized-strings.properties</code>. A key that is not in the file stands for itself, so
 * a message still names what happened.
 */
public class LocalizedStringRepository {
	private static Logger logger = Logger.getLogger("emds.epi.util");

	static final String RESOURCE = "localized-strings.properties";

	/**
	 * This relies on the logger being set first. Static fields are initialized in textual order,
	 * so moving this line above the logger would pass null.
	 */
	private static final Properties strings = PropertiesLoader.load(RESOURCE, logger);

	private LocalizedStringRepository() {
	}

	/**
	 * @return the text of the key; the key itself when the key is unknown
	 */
	public static String get(String key) {
		return strings.getProperty(key, key);
	}

	/**
	 * @return the text of the key with its placeholders <code>{0}</code>, <code>{1}</code>, ...
	 *         replaced by the arguments ({@link MessageFormat}); an unknown key is formatted
	 *         itself
	 */
	public static String get(String key, Object... args) {
		String pattern = strings.getProperty(key);
		if (pattern == null) {
			// the key is no MessageFormat pattern: quotes in it are taken literally
			pattern = key.replace("'", "''");
		}
		// A key whose braces form no valid placeholder makes format throw
		// IllegalArgumentException. e.g. the unknown key "can't open {0}" with "x" gives "can't
		// open x".
		return MessageFormat.format(pattern, args);
	}

	/**
	 * Reads a properties resource of the classpath.
	 */
	static class PropertiesLoader {

		static Properties load(String resource, Logger log) {
			Properties properties = new Properties();
			try (InputStream in = LocalizedStringRepository.class.getClassLoader().getResourceAsStream(resource)) {
				if (in == null) {
					log.warning("Resource " + resource + " not found on the classpath");
				} else {
					properties.load(in);
				}
			} catch (IOException e) {
				log.log(Level.SEVERE, "Failed to read resource " + resource, e);
			}
			return properties;
		}
	}
}
