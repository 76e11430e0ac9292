package emds.epi.impl.serverstate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

/**
 * The server of the tests: the default configuration, run in this process once for all tests,
 * on an in-memory database and a fresh data folder, with its HTTP port chosen by the system.
 */
public class TestServer {

	/**
	 * One server for every test class in this JVM; it is never stopped here.
	 */
	private static Server server;

	private static File data;

	private static DatagramSocket syslog;

	/**
	 * Synchronized so that concurrent callers start at most one server.
	 */
	public static synchronized Server get() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port. That port replaces 514 in the
			// configuration, so the server's syslog reaches this socket.
			syslog = new DatagramSocket(0, InetAddress.getByName("localhost"));
			// A new data folder for each run. The folder target must already exist, since
			// createTempDirectory makes no parents.
			File folder = Files.createTempDirectory(new File("target").toPath(), "data").toFile().getAbsoluteFile();
			start(configuration(folder, "jdbc:h2:mem:engine")
					.replace("port=\"514\"", "port=\"" + syslog.getLocalPort() + "\""), folder);
		}
		return server;
	}

	/** Starts the server of the tests with the configuration on the data folder. */
	public static synchronized Server start(String configuration, File folder) throws Exception {
		// The data folder is set before the start, so folder() resolves against it. A later start
		// replaces the server that get returns.
		data = folder;
		server = Server.start(new ByteArrayInputStream(configuration.getBytes(StandardCharsets.UTF_8)));
		return server;
	}

	/** Starts the server in a process of its own and waits until it has started. */
	public static Process startProcess(File configuration, String log) throws Exception {
		File output = new File(configuration.getParentFile(), log + ".log");
		// A separate JVM on the same class path. -XX:TieredStopAtLevel=1 keeps JIT compilation at
		// the first tier, which shortens the start.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-XX:TieredStopAtLevel=1", "-cp", System.getProperty("java.class.path"), Server.class.getName(),
				configuration.getPath()).redirectErrorStream(true).redirectOutput(output).start();
		// The combined output is searched for "Server started". On a timeout the process is
		// destroyed, so it does not outlive the test.
		if (!await(() -> new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8)
				.contains("Server started"))) {
			stopProcess(server);
			throw new IllegalStateException("The server did not start, see " + output);
		}
		return server;
	}

	public static void stopProcess(Process server) throws Exception {
		server.destroy();
		// Waits for the exit, so its port and files are free before anything else starts.
		server.waitFor();
	}

	/** The receiver of the server's syslog "local": a UDP socket on a free port of this machine. */
	public static DatagramSocket syslog() {
		return syslog;
	}

	/**
	 * The default configuration on the given data folder and database, with its HTTP port chosen by
	 * the system.
	 */
	public static String configuration(File data, String url) throws Exception {
		return configuration(Server.DEFAULT_CONFIGURATION, data, url);
	}

	/** The configuration resource on the given data folder and database, likewise. */
	public static String configuration(String resource, File data, String url) throws Exception {
		try (InputStream in = Server.class.getClassLoader().getResourceAsStream(resource)) {
			// The database URL must be replaced before "./data/", because the URL contains
			// "./data/" and would otherwise turn into a file path. String.replace replaces every
			// occurrence, and HTTP port 8080 becomes 0 so the system picks one.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("jdbc:h2:file:./data/db/engine", url)
					.replace("./data/", data.getPath() + "/")
					.replace("port=\"8080\"", "port=\"0\"")
					.replace("value=\"1000\"", "value=\"100\"");
		}
	}

	/** A folder of the server's data folder. */
	public static File folder(String path) {
		return new File(data, path);
	}

	/** The finished files of a folder that the program writes: without those still being written, which the inbound channels skip too. */
	public static File[] files(File folder) {
		// listFiles gives null when the folder does not exist yet; that counts as no files.
		File[] files = folder.listFiles(file -> file.isFile() && !file.getName().startsWith(".") && !file.getName().endsWith(".tmp"));
		return files == null ? new File[0] : files;
	}

	/** Runs a query on the server's database and returns the first column of its first row. */
	public static Object query(String sql, Object... parameters) throws Exception {
		RuntimeDatabaseService database = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
		Connection connection = database.getConnection("default");
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
			try (ResultSet result = statement.executeQuery()) {
				// null when the query returns no row.
				return result.next() ? result.getObject(1) : null;
			}
		} finally {
			database.releaseConnection(connection);
		}
	}

	/** Waits up to 20 seconds for the condition. */
	public static boolean await(Condition condition) throws Exception {
		// Polls every 100 ms for 20 s and checks once more at the deadline. An exception from the
		// condition is not caught and ends the wait at once.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (condition.holds()) {
				return true;
			}
		}
		return condition.holds();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}
}
