package emds.epi.impl.processengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import emds.epi.impl.serverstate.TestServer;

/**
 * A server with a waiting instance of a persistent, a volatile and a volatile restarted model is
 * stopped and started again: the persistent instance goes on, the volatile one is aborted and the
 * other volatile one is started anew. The server runs in a process of its own on a file database,
 * since the shared test server keeps running.
 */
public class RestartRecoveryStrategyTest {

	private static final String[] MODELS = { "durable", "reset", "restart" };

	@Test
	public void recoversTheRunningInstancesAfterARestart() throws Exception {
		// Absolute, so the database URL and the paths in the configuration hold whatever directory
		// the server process runs in.
		File data = Files.createTempDirectory(new File("target").toPath(), "restart").toFile().getAbsoluteFile();
		File deploy = new File(data, "deploy");
		deploy.mkdirs();
		Files.copy(RestartRecoveryStrategyTest.class.getResourceAsStream("/scenarios/recovery-restart.xml"),
				new File(deploy, "recovery-restart.xml").toPath());
		File configuration = new File(data, "config.xml");
		// AUTO_SERVER=TRUE lets this test open the file database while a server process holds it.
		String url = "jdbc:h2:file:" + data.getPath() + "/db/engine;AUTO_SERVER=TRUE";
		// Without DB_CLOSE_ON_EXIT=FALSE, H2 closes the database when the server process exits, so
		// the second start finds the written data.
		Files.write(configuration.toPath(), TestServer.configuration(data, url)
				.replace(";DB_CLOSE_ON_EXIT=FALSE", "").getBytes(StandardCharsets.UTF_8));

		File channels = new File(data, "channels/recovery-restart");
		Process server = TestServer.startProcess(configuration, "first");
		try {
			for (String model : MODELS) {
				// Each order is written as .tmp and only then renamed to .xml, so the channel
				// never reads a partial file.
				File order = new File(channels, model + "-in/" + model + ".tmp");
				Files.write(order.toPath(), ("<order>" + model + "</order>").getBytes(StandardCharsets.UTF_8));
				Files.move(order.toPath(), new File(order.getParentFile(), model + ".xml").toPath());
			}
			// The first server is stopped only once all three instances are in state 18.
			assertTrue(TestServer.await(() -> states(url).values().stream().filter(state -> state == 18).count() == 3));
		} finally {
			TestServer.stopProcess(server);
		}

		server = TestServer.startProcess(configuration, "second");
		try {
			File out = new File(channels, "out");
			// Two sends are expected: the durable instance and the one started anew; the reset
			// instance ends without one.
			assertTrue(TestServer.await(() -> TestServer.files(out).length == 2
					&& !states(url).containsValue(18)));
		} finally {
			TestServer.stopProcess(server);
		}
		Map<String, Integer> states = states(url);
		assertEquals(3, states.get("durable").intValue());
		assertEquals(9, states.get("reset").intValue());
		assertEquals(3, states.get("restart").intValue());
	}


	/** The state of each model's instance, by model. */
	private static Map<String, Integer> states(String url) throws Exception {
		Map<String, Integer> states = new HashMap<String, Integer>();
		try (Connection connection = DriverManager.getConnection(url, "sa", "");
				ResultSet result = connection.createStatement().executeQuery(
						"select PRS_MODELL_ID, PRS_STATE from ORC_PROCESS_STATE where PRS_SCENARIO_ID = 'recovery-restart'")) {
			while (result.next()) {
				// The model identifier is cut after its first '}': "{ns}durable" gives "durable";
				// with no '}', indexOf gives -1 and the whole identifier stays.
				states.put(result.getString(1).substring(result.getString(1).indexOf('}') + 1), result.getInt(2));
			}
		}
		return states;
	}
}
