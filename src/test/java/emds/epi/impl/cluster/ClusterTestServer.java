package emds.epi.impl.cluster;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import emds.epi.impl.serverstate.Server;
import emds.epi.impl.serverstate.TestServer;

/**
 * The server of the tests of cluster mode, which run in a process of their own (see pom.xml): the
 * cluster configuration as node1, on a file database, with node2 as failed node of the cluster.
 * Before it starts, node2 runs on that database in a process of its own and takes two orders of the
 * scenario "cluster-switch" (cluster.xml): the process of A waits for its reply, the one of B waits
 * behind it. Then node2 stops.
 */
public class ClusterTestServer {

	/** The scenario of node2's processes. */
	public static final String SWITCHED = "cluster-switch";

	private static final String CLUSTER_SERVICE = "<service name=\"ClusterService\" class=\"emds.epi.impl.cluster.ClusterServiceImpl\"";

	private static Server server;

	/**
	 * Built once per JVM; later calls return the same server.
	 */
	public static synchronized Server get() throws Exception {
		if (server == null) {
			// An absolute path under target, so the JDBC URL and the configuration do not depend
			// on the working directory.
			File data = Files.createTempDirectory(new File("target").toPath(), "cluster").toFile().getAbsoluteFile();
			// AUTO_SERVER lets node2's process and this JVM open the same H2 file database.
			String url = "jdbc:h2:file:" + data.getPath() + "/db/engine;AUTO_SERVER=TRUE";
			String configuration = TestServer.configuration("server-config-cluster.xml", data, url)
					.replace(";DB_CLOSE_ON_EXIT=FALSE", "");
			new File(data, "deploy").mkdirs();
			// Written before node2 starts, so node2 deploys the scenario from the folder.
			Files.write(new File(data, "deploy/" + SWITCHED + ".xml").toPath(), scenario("cluster.xml", SWITCHED));
			File node2 = new File(data, "node2.xml");
			// The node2 configuration differs from node1's only in the node name.
			Files.write(node2.toPath(), configuration.replace("value=\"node1\"", "value=\"node2\"")
					.getBytes(StandardCharsets.UTF_8));
			Process process = TestServer.startProcess(node2, "node2");
			try {
				File orders = new File(data, "channels/" + SWITCHED + "/orders");
				order(orders, "<order><id>A</id></order>");
				// A's process must reach the counted state before B is ordered, so that B's
				// process waits behind it.
				TestServer.await(() -> count(url, 18) == 1);
				order(orders, "<order><id>B</id></order>");
				TestServer.await(() -> count(url, 2) == 1);
			} finally {
				// Stopped in finally, so node2 is down and can act as the failed node.
				TestServer.stopProcess(process);
			}
			// Rewrites the self-closing ClusterService element; the configuration must contain it
			// exactly as in CLUSTER_SERVICE followed by "/>".
			server = TestServer.start(configuration.replace(CLUSTER_SERVICE + "/>", CLUSTER_SERVICE
					+ "><parameter name=\"cluster.failed.nodes\" value=\"node2\"/></service>"), data);
		}
		return server;
	}

	/** The scenario file of src/test/resources/scenarios with the given identifier. */
	public static byte[] scenario(String file, String id) throws Exception {
		try (InputStream in = ClusterTestServer.class.getResourceAsStream("/scenarios/" + file)) {
			// The resource is a format string: %s receives the id, and a literal % must be written
			// as %%.
			return String.format(new String(in.readAllBytes(), StandardCharsets.UTF_8), id).getBytes(StandardCharsets.UTF_8);
		}
	}

	/** Puts the message into the folder of an inbound channel (written as .tmp, which it skips). */
	public static void order(File folder, String message) throws Exception {
		File file = File.createTempFile("order", ".tmp", folder);
		Files.write(file.toPath(), message.getBytes(StandardCharsets.UTF_8));
		// Renamed only once complete, so the channel never reads a half-written file.
		Files.move(file.toPath(), file.toPath().resolveSibling(file.getName().replace(".tmp", ".xml")));
	}

	/** The number of node2's processes in the state. */
	private static int count(String url, int state) throws Exception {
		try (Connection connection = DriverManager.getConnection(url, "sa", "");
				PreparedStatement statement = connection.prepareStatement(
						"select count(*) from ORC_PROCESS_STATE where PRS_SCENARIO_ID = ? and PRS_STATE = ?")) {
			statement.setString(1, SWITCHED);
			statement.setInt(2, state);
			try (ResultSet result = statement.executeQuery()) {
				// count(*) always yields exactly one row.
				result.next();
				return result.getInt(1);
			}
		}
	}
}
