package emds.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds every copy of a resource on the classpath (one per jar or folder that holds it).
 */
public class ClasspathResourceFinder {
	private static Logger logger = Logger.getLogger("emds.epi.util");

	/**
	 * Receives each resource found.
	 */
	public interface RessourceHook {

		/**
		 * Called once per resource found; the stream is closed by the finder after the call.
		 */
		void onRessuourceFound(ClassLoader classLoader, URL resourceURL, InputStream input);
	}

	private ClasspathResourceFinder() {
	}

	/**
	 * Hands every resource of the given name, as seen by the context class loader (else the loader
	 * of this class), to the hook. A resource that cannot be read is logged and skipped.
	 *
	 * @param resourceName the resource path, e.g. "config/file.xml"
	 * @param hook receives each resource found
	 */
	public static void findRessources(String resourceName, RessourceHook hook) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
			classLoader = ClasspathResourceFinder.class.getClassLoader();
		}
		Enumeration<URL> resources;
		try {
			// One URL per classpath entry that holds the resource, in the order of the loader.
			resources = classLoader.getResources(resourceName);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Failed to search the classpath for " + resourceName, e);
			return;
		}
		while (resources.hasMoreElements()) {
			URL url = resources.nextElement();
			// The stream is closed even when the hook throws, and a runtime exception from the
			// hook ends the search. The hook must not keep the stream.
			try (InputStream input = url.openStream()) {
				hook.onRessuourceFound(classLoader, url, input);
			} catch (IOException e) {
				// A failure to open or close one copy skips only that copy.
				logger.log(Level.SEVERE, "Failed to read " + url, e);
			}
		}
	}
}
