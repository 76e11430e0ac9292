package emds.epi.impl.processengine.core;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.serverstate.TestScenarios;

/**
 * Runs the scenario "monitored.xml" of the monitoring tests on the running server.
 */
public class MonitoredScenario {

	/** Deploys the scenario under the id, its model with the log level. */
	public static void deploy(String scenario, int logLevel) throws Exception {
		TestServer.get();
		try (InputStream in = MonitoredScenario.class.getResourceAsStream("/scenarios/monitored.xml")) {
			// The resource is a format string: its first placeholder takes the scenario id and the
			// second the log level. If the resource is missing, in is null and the read fails.
			String content = String.format(new String(in.readAllBytes(), StandardCharsets.UTF_8), scenario, logLevel);
			ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class)
					.deploy(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Puts an order of the customer into the channel "in" and waits until its process has finished
	 * (amount up to 100), waits for the timer (over 100) or is aborted (below 0).
	 *
	 * @return the process
	 */
	public static ProcessIdentifier order(String scenario, String customer, int amount) throws Exception {
		TestScenarios.put(scenario, "in", customer + ".xml", "<order><amount>" + amount + "</amount><customer>" + customer
				+ "</customer></order>");
		// The state to wait for: 18 for the timer, 9 for aborted and 3 for finished. For example,
		// 500 gives 18, -3 gives 9 and 5 gives 3.
		int state = amount > 100 ? 18 : amount < 0 ? 9 : 3;
		// An array, so the lambda can keep the id it found.
		String[] process = new String[1];
		// Polls until a process of the scenario, with the customer as its business key, is in that
		// state.
		assertTrue(TestServer.await(() -> (process[0] = (String) TestServer.query("select PRS_PROCESS_ID from ORC_PROCESS_STATE, "
				+ "ORC_PROCESS_EXT_BUSINESS_KEYS where PEK_PROCESS_ID = PRS_PROCESS_ID and PRS_SCENARIO_ID = ? and PEK_BUSINESS_KEY = ? "
				+ "and PRS_STATE = ?", scenario, customer, state)) != null));
		// Only the id is known here, so the second part stays null.
		return new ProcessIdentifier(process[0], null);
	}
}
