package emds.log.context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Gives each log context (e.g. a process scenario) a logger of its own that writes to the file
 * log/&lt;context&gt;.log.
 */
public class EmdsLogger {

	private static final String LOG_DIRECTORY = "log";

	/**
	 * This map also keeps the loggers alive. The LogManager holds loggers weakly, and a logger
	 * that was collected would lose its file handler.
	 */
	private static final Map<String, Logger> loggers = new HashMap<>();


	/**
	 * Returns the logger of the context, creating it and its log file on first use.
	 */
	public static synchronized Logger getLogger(String context) throws IOException {
		Logger logger = loggers.get(context);
		if (logger == null) {
			File directory = new File(LOG_DIRECTORY);
			if (!directory.isDirectory() && !directory.mkdirs()) {
				throw new IOException("Failed to create log directory " + directory.getAbsolutePath());
			}
			// e.g. the context "a/b c" writes to log/a_b_c.log. The logger name keeps the context
			// unchanged.
			String fileName = context.replaceAll("[^A-Za-z0-9._-]", "_") + ".log";
			// true appends to an existing file. The directory is relative to the working
			// directory.
			FileHandler handler = new FileHandler(new File(directory, fileName).getPath(), true);
			handler.setFormatter(new SimpleFormatter());
			logger = Logger.getLogger("emds.context." + context);
			logger.addHandler(handler);
			loggers.put(context, logger);
		}
		return logger;
	}
}
