/*
 * Sends errors as SEVERE and warnings as WARNING to one shared logger. logVars writes a message
 * together with the properties of a variable container as multi-line text.
 */
package emds.util;

import emds.epi.decl.server.processengine.VariableContainer;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shorthands for logging to the logger "emds.epi".
 */
public class LogHelper {
	private static Logger logger = Logger.getLogger("emds.epi");

	private LogHelper() {
	}

	public static void logError(String message) {
		logger.log(Level.SEVERE, message);
	}

	public static void logError(String message, Throwable cause) {
		logger.log(Level.SEVERE, message, cause);
	}

	public static void logWarning(String message, Throwable cause) {
		logger.log(Level.WARNING, message, cause);
	}

	/**
	 * Logs the message followed by one line per variable of the container ("name = value").
	 */
	public static void logVars(Level level, String message, VariableContainer variables) {
		// Tested first, so the variable text is built only when the level would be logged.
		if (!logger.isLoggable(level)) {
			return;
		}
		StringBuilder text = new StringBuilder(message);
		// A null container logs the message alone.
		if (variables != null) {
			for (Map.Entry<String, Object> variable : variables.getProperties().entrySet()) {
				// Each value is appended through its string form, and a null value appears as
				// "null".
				text.append("\n  ").append(variable.getKey()).append(" = ").append(variable.getValue());
			}
		}
		logger.log(level, text.toString());
	}
}
