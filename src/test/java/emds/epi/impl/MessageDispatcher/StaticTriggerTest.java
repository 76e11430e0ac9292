/*
 * Deploys variants of the run-flow test scenario into the shared test server and drops messages
 * into a scenario's input channel. It checks the outcome through the server log, response files
 * and the process state table. Each test replaces the scenario id in the XML, so its channels and
 * rows stay apart from those of other tests.
 */
package emds.epi.impl.MessageDispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.serverstate.TestScenarios;

/**
 * A message that the filter of a start event rejects starts no process, and the rejection is
 * published as an event (which the event engine logs at level FINE).
 */
public class StaticTriggerTest {

	@Test
	public void aRejectedMessageStartsNothing() throws Exception {
		TestServer.get();
		try (InputStream in = getClass().getResourceAsStream("/scenarios/run-flow.xml")) {
			// Only the quoted attribute value "run-flow" is replaced, so other text containing
			// run-flow stays unchanged.
			ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class).deploy(
					new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"run-flow\"", "\"run-filter\"")
							.getBytes(StandardCharsets.UTF_8));
		}
		// Log records may be published from server threads while await reads the list, hence a
		// copy-on-write list.
		List<String> logged = new CopyOnWriteArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger("emds.runtime");
		Level level = logger.getLevel();
		// FINE is set before the message is sent so the rejection record is not filtered out; the
		// handler and the previous level are restored in finally so other tests see the logger
		// unchanged.
		logger.setLevel(Level.FINE);
		logger.addHandler(handler);
		try {
			// The message has an express element but no id element.
			TestScenarios.put("run-filter", "in", "noid.xml", "<order><express>yes</express></order>");
			assertTrue(TestServer.await(() -> logged.stream().anyMatch(message -> message.contains(
					"rejected by the filter of start event 1 of {run-filter:ProcessModell}handle"))));
		} finally {
			logger.removeHandler(handler);
			logger.setLevel(level);
		}
		// Checked only after the log record appears; zero process rows for the scenario means the
		// rejected message started nothing.
		assertEquals(0L, TestServer.query("select count(*) from ORC_PROCESS_STATE where PRS_SCENARIO_ID = ?", "run-filter"));
	}

	/** Each correlation of a start event starts processes; a redeploy leaves one trigger for each. */
	@Test
	public void eachCorrelationStartsAProcess() throws Exception {
		TestServer.get();
		String scenario;
		try (InputStream in = getClass().getResourceAsStream("/scenarios/run-flow.xml")) {
			// A new correlation is inserted before each existing one, with a condition that holds
			// when /order/code is non-empty; the quotes and > are XML-escaped because they sit
			// inside an attribute.
			scenario = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"run-flow\"", "\"run-either\"")
					.replace("<correlation ", "<correlation condition=\"xpath(MSG, &quot;/order/code&quot;).length() &gt; 0\"/><correlation ");
		}
		DeploymentService deployment = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
		deployment.deploy(scenario.getBytes(StandardCharsets.UTF_8));
		// The second deploy changes a display text, so the scenario differs and counts as a
		// redeploy of the same id.
		deployment.deploy(scenario.replace("Every kind", "Each kind").getBytes(StandardCharsets.UTF_8));
		TestScenarios.put("run-either", "in", "code.xml", "<order><code>C</code></order>");
		TestScenarios.put("run-either", "in", "id.xml", "<order><id>I</id></order>");
		File response = TestServer.folder("channels/run-either/in/response");
		// The id message has no code, so only the original correlation can start it; both response
		// files show that each message started a process, and the count of two shows that each
		// started exactly one after the redeploy.
		assertTrue(TestServer.await(() -> new File(response, "code.txt").exists() && new File(response, "id.txt").exists()));
		assertEquals(2L, TestServer.query("select count(*) from ORC_PROCESS_STATE where PRS_SCENARIO_ID = ?", "run-either"));
	}
}
