/*
 * Drives one scenario built from the kpi.xml template on the shared test server and checks what
 * ProcessMonitoring reports for it. The first test feeds four orders through two inbound channels,
 * then polls both the overview counts and the ORC_PROCESS_OVERVIEW row, since the row is written
 * in the background. It then edits a process state directly in the database, calls
 * rebuildProcessOverview to recount from the states, and finally deletes the execution data. The
 * second test undeploys a scenario that has a running instance and checks that deploying it again
 * reports zero in every count.
 */
package emds.epi.impl.processengine.kpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.ProcessExecutionData;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.serverstate.TestScenarios;

/**
 * The overview statistics and execution data of instances run on the server: counted as they run,
 * written in the background, rebuilt from the process states on request; the execution data
 * deleted on request.
 */
public class ProcessKpiHandlerTest {

	/**
	 * Scenario id of the first test. The second test uses kpi-undeploy, so the two tests, which
	 * share one server, keep their per-scenario counts apart.
	 */
	private static final String SCENARIO = "kpi-overview";

	@Test
	public void countsWritesAndRebuildsTheOverview() throws Exception {
		TestServer.get();
		ProcessMonitoring monitoring = ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class);
		ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class).deploy(scenario(SCENARIO));
		order("in", "small.xml", "<order><amount>5</amount></order>");
		order("in", "large.xml", "<order><amount>500</amount></order>");
		order("in", "bad.xml", "<order><amount>x</amount></order>");
		order("quick-in", "quick.xml", "<order/>");
		// Compares the whole string, so one extra or missing instance in any state keeps this
		// polling until await gives up after 20 seconds.
		assertTrue(TestServer.await(() -> "running=1 paused=0 warning=0 aborted=1 finished=2".equals(overview(monitoring, SCENARIO))));
		// The counts reach ORC_PROCESS_OVERVIEW in the background, so the stored row is polled on
		// its own after the counts returned above already match.
		assertTrue(TestServer.await(() -> ((Number) TestServer.query(
				"select count(*) from ORC_PROCESS_OVERVIEW where POV_SCENARIO = ? and POV_RUNNING = 1 and POV_FINISHED = 2",
				SCENARIO)).intValue() == 1));
		// executionCount returns 0 until data for the model exists, so this waits for two recorded
		// executions of route and one of quick.
		assertTrue(TestServer.await(() -> executionCount(monitoring, "route") == 2 && executionCount(monitoring, "quick") == 1));

		// Changes the state of the running instance directly in the table. The rebuild below
		// recounts from ORC_PROCESS_STATE, and the expected counts move that one instance from
		// running to warning.
		update("update ORC_PROCESS_STATE set PRS_STATE = 10 where PRS_SCENARIO_ID = ? and PRS_STATE = 18");
		monitoring.rebuildProcessOverview();
		assertEquals("running=0 paused=0 warning=1 aborted=1 finished=2", overview(monitoring, SCENARIO));

		// Deletes exactly the execution data just read for the scenario; the second read checks
		// that none is left.
		monitoring.deleteProcessExecutionData(monitoring.getProcessExecutionData(new ScenarioIdentifier(SCENARIO)));
		assertEquals(0, monitoring.getProcessExecutionData(new ScenarioIdentifier(SCENARIO)).size());
	}

	/**
	 * The engine aborts the instances of an undeployed scenario before the monitor drops its
	 * counts, so that a scenario deployed again starts from zero.
	 */
	@Test
	public void undeployLeavesNoCountsBehind() throws Exception {
		TestServer.get();
		ProcessMonitoring monitoring = ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class);
		DeploymentService deployment = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
		deployment.deploy(scenario("kpi-undeploy"));
		TestScenarios.put("kpi-undeploy", "in", "large.xml", "<order><amount>500</amount></order>");
		// Waits until the large order's instance is counted as running, so the undeploy below has
		// an instance to abort.
		assertTrue(TestServer.await(() -> "running=1 paused=0 warning=0 aborted=0 finished=0".equals(overview(monitoring, "kpi-undeploy"))));
		deployment.undeploy("kpi-undeploy");
		// A try that throws EpiBaseException counts as not yet done, so the deploy is retried
		// every 100 ms until one succeeds or 20 seconds pass.
		assertTrue(TestServer.await(() -> {
			try {
				deployment.deploy(scenario("kpi-undeploy"));
				return true;
			} catch (EpiBaseException e) {
				return false;
			}
		}));
		assertEquals("running=0 paused=0 warning=0 aborted=0 finished=0", overview(monitoring, "kpi-undeploy"));
	}

	/**
	 * Uses kpi.xml as a String.format template filled with the id, so one file yields a separate
	 * scenario per caller. A literal percent sign in the file would have to be written as %%.
	 */
	public static byte[] scenario(String id) throws Exception {
		try (InputStream in = ProcessKpiHandlerTest.class.getResourceAsStream("/scenarios/kpi.xml")) {
			return String.format(new String(in.readAllBytes(), StandardCharsets.UTF_8), id).getBytes(StandardCharsets.UTF_8);
		}
	}

	private static void order(String channel, String name, String content) throws Exception {
		TestScenarios.put(SCENARIO, channel, name, content);
	}

	private static String overview(ProcessMonitoring monitoring, String scenario) throws Exception {
		List<ProcessOverviewInfo> infos = monitoring.getCumulatedInfoForScenarios(
				Collections.singletonList(new ScenarioIdentifier(scenario)));
		// The list is for the single identifier passed, so its first element is that scenario's
		// info. An empty list would throw IndexOutOfBoundsException.
		ProcessOverviewInfo info = infos.get(0);
		return "running=" + info.getRunningProcesses() + " paused=" + info.getPausedProcesses() + " warning="
				+ info.getWarningProcesses() + " aborted=" + info.getAbortedProcesses() + " finished="
				+ info.getFinishedProcesses();
	}

	private static long executionCount(ProcessMonitoring monitoring, String model) throws Exception {
		for (ProcessExecutionData data : monitoring.getProcessExecutionData(new ScenarioIdentifier(SCENARIO))) {
			// Model ids have the form {scenario:ProcessModell}model, for example
			// {kpi-overview:ProcessModell}route.
			if (data.getProcessModelID().equals("{" + SCENARIO + ":ProcessModell}" + model)) {
				return data.getTotalCount();
			}
		}
		// No data for the model counts as zero, which lets await keep polling instead of failing.
		return 0;
	}

	private static void update(String sql) throws Exception {
		RuntimeDatabaseService database = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
		Connection connection = database.getConnection("default");
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			// Only parameter 1 is bound, and always to SCENARIO, so the SQL given must have
			// exactly one placeholder, and it must take the scenario id.
			statement.setString(1, SCENARIO);
			statement.executeUpdate();
			connection.commit();
		} finally {
			database.releaseConnection(connection);
		}
	}
}
