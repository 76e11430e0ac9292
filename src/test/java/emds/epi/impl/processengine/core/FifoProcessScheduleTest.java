/*
 * Checks FIFO scheduling twice: once on the shared test server through the ScheduleScenario
 * helper, and once on a separately started server process whose cluster configuration has cluster
 * mode switched off.
 */
package emds.epi.impl.processengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import emds.epi.impl.cluster.ClusterTestServer;
import emds.epi.impl.serverstate.TestServer;

/**
 * FIFO runs one instance of a model at a time, in arrival order, on the persistent state list.
 */
public class FifoProcessScheduleTest {

	@Test
	public void runsOneInstanceAtATimeInArrivalOrder() throws Exception {
		ScheduleScenario scenario = new ScheduleScenario("sched-fifo", "fifo=\"true\"");
		// a is sent first with 1000 and b and c with 0; the expected order a, b, c holds only if b
		// and c wait for a to finish.
		scenario.send("a:1000", "b:0", "c:0");
		assertEquals(Arrays.asList("a", "b", "c"), scenario.finished(3));
	}

	/** The cluster configuration with cluster mode off runs FIFO and grouped FIFO models on the plain persistent lists. */
	@Test
	public void theClusterSettingWithoutClusterTakesThePersistentList() throws Exception {
		// A fresh folder under target keeps this server's deploy folder, channels and H2 database
		// apart from other runs.
		File data = Files.createTempDirectory(new File("target").toPath(), "nocluster").toFile().getAbsoluteFile();
		new File(data, "deploy").mkdirs();
		String[] models = { "fifo=\"true\"", "fifo=\"true\" groupedFifo=\"true\" groupField=\"group\"" };
		String scenario;
		try (InputStream in = getClass().getResourceAsStream("/scenarios/scheduling.xml")) {
			scenario = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (int i = 0; i < models.length; i++) {
			// The template is filled with the scenario id and the model attributes, so s0 gets
			// plain FIFO and s1 grouped FIFO on the group field.
			Files.write(new File(data, "deploy/s" + i + ".xml").toPath(),
					String.format(scenario, "s" + i, models[i]).getBytes(StandardCharsets.UTF_8));
		}
		File configuration = new File(data, "server.xml");
		// The cluster configuration is reused with runtime.cluster set to false and a file
		// database inside the data folder.
		Files.write(configuration.toPath(), TestServer.configuration("server-config-cluster.xml", data, "jdbc:h2:file:"
				+ data.getPath() + "/db/engine").replace("\"runtime.cluster\" value=\"true\"", "\"runtime.cluster\" value=\"false\"")
				.getBytes(StandardCharsets.UTF_8));
		Process server = TestServer.startProcess(configuration, "server");
		try {
			for (int i = 0; i < models.length; i++) {
				ClusterTestServer.order(new File(data, "channels/s" + i + "/in"), "<order><name>a</name><delay>0</delay><group>X</group></order>");
			}
			// Success means one output file in each scenario's out channel, two in total; the
			// server process is stopped in finally even when the wait fails.
			assertTrue(TestServer.await(() -> TestServer.files(new File(data, "channels/s0/out")).length
					+ TestServer.files(new File(data, "channels/s1/out")).length == 2));
		} finally {
			TestServer.stopProcess(server);
		}
	}
}
