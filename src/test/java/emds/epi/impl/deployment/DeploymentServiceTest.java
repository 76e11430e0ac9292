/*
 * Drives the DeploymentService of the shared test server against one template scenario,
 * waiting.xml. The template is filled with an id, a redeploy policy and a delay, and a redeploy is
 * made by deploying the same id again with another delay. Each test starts an instance through the
 * scenario's "in" channel and watches the outcome in ORC_PROCESS_STATE rows and in files of the
 * "out" channel. In these tests, policy 0 is expected to abort, 1 to restart and 2 to deny the
 * redeploy.
 */
package emds.epi.impl.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.impl.serverstate.TestScenarios;
import emds.epi.impl.serverstate.TestServer;
import emds.util.jdbc.DelayedDeletionManager;

/**
 * Deploying, redeploying with each redeploy policy, undeploying, suspending and resuming a
 * scenario whose process waits for a message or a timer, on the running server.
 */
public class DeploymentServiceTest {

	private static final String HOUR = "1 HOUR";

	private static final String SECOND = "1 SECOND";

	private static DeploymentService deployment;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.get();
		// Looked up once after the server is up; every test shares this service.
		deployment = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
	}

	@Test
	public void deploysAFilePutIntoTheDeploymentFolder() throws Exception {
		// Goes through the watched deployment folder rather than the service, so success is only
		// seen once a deployed ORC_SCENARIO row appears.
		Files.write(new File(TestServer.folder("deploy"), "watched.xml").toPath(), scenario("watched", 0, SECOND));
		assertTrue(TestServer.await(() -> TestServer.query("select SCN_ID from ORC_SCENARIO where SCN_ID = ? and SCN_DEPLOYED = 1",
				"watched") != null));
		order("watched", "order.xml");
		assertTrue(TestServer.await(() -> sent("watched") == 1));
	}

	@Test
	public void abortsRunningInstancesOnRedeploy() throws Exception {
		deployAndStart("abort", 0);
		// The same id with another delay makes this a redeploy, so the running instance meets
		// policy 0.
		deployment.deploy(scenario("abort", 0, SECOND));
		assertTrue(TestServer.await(() -> count("abort", 9) == 1));
		// the reply that the aborted instance waited for continues nothing
		File reply = TestScenarios.put("abort", "replies", "reply.xml", "<reply/>");
		// The reply file vanishing shows it was taken, and the one-second sleep then leaves time
		// for any wrongful output.
		assertTrue(TestServer.await(() -> !reply.exists()));
		Thread.sleep(1000);
		assertEquals(0, sent("abort"));
		assertEquals(1, count("abort", 9));
	}

	@Test
	public void restartsRunningInstancesOnRedeploy() throws Exception {
		deployAndStart("restart", 1);
		// A delay of 2 HOUR differs from the deployed 1 HOUR, so the deploy counts as a redeploy
		// and triggers policy 1.
		redeployAndAwaitTheRestart("restart", scenario("restart", 1, "2 HOUR"));
		TestScenarios.put("restart", "replies", "reply.xml", "<reply/>");
		assertTrue(TestServer.await(() -> sent("restart") == 1));
		// the instance of a volatile model likewise
		deployAndStart("restart-volatile", volatileScenario("restart-volatile", 1, HOUR));
		redeployAndAwaitTheRestart("restart-volatile", volatileScenario("restart-volatile", 1, "2 HOUR"));
		TestScenarios.put("restart-volatile", "replies", "reply.xml", "<reply/>");
		assertTrue(TestServer.await(() -> sent("restart-volatile") == 1 && count("restart-volatile", 3) == 1));
	}

	@Test
	public void volatileInstanceStartedAfterARedeployEndsAfterTheDelayedDeletion() throws Exception {
		deployAndStart("volatile", volatileScenario("volatile", 0, HOUR));
		deployment.deploy(volatileScenario("volatile", 0, "2 HOUR"));
		assertTrue(TestServer.await(() -> count("volatile", 9) == 1));
		order("volatile", "second.xml");
		assertTrue(TestServer.await(() -> count("volatile", 18) == 1));
		// the deletion that runs every minute
		Method deletion = DelayedDeletionManager.class.getDeclaredMethod("runJobs");
		deletion.setAccessible(true);
		// Runs one pass of the jobs now instead of waiting for the schedule; setAccessible is
		// needed because the method is not reachable from here.
		deletion.invoke(DelayedDeletionManager.getInstance());
		TestScenarios.put("volatile", "replies", "reply.xml", "<reply/>");
		assertTrue(TestServer.await(() -> sent("volatile") == 1 && count("volatile", 3) == 1));
	}

	@Test
	public void deniesTheRedeployWhileInstancesRun() throws Exception {
		deployAndStart("deny", 2);
		try {
			deployment.deploy(scenario("deny", 2, SECOND));
			// Reached only if deploy returns normally; any exception other than EpiBaseException
			// fails the test as an error instead.
			fail("redeployed while an instance runs");
		} catch (EpiBaseException e) {
			assertEquals(1, count("deny", 18));
			// The highest deployed version staying 1 shows the denied redeploy left the old model
			// in place.
			assertEquals(1, ((Number) TestServer.query("select max(SCN_VERSION) from ORC_SCENARIO where SCN_ID = ? and SCN_DEPLOYED = 1",
					"deny")).intValue());
		}
	}

	@Test
	public void undeployAbortsInstancesAndStopsTheTriggers() throws Exception {
		deployAndStart("undeploy", 0);
		deployment.undeploy("undeploy");
		assertTrue(TestServer.await(() -> count("undeploy", 9) == 1));
		File order = order("undeploy", "late.xml");
		Thread.sleep(1000);
		// An order file that still exists after a second shows no start trigger took it.
		assertTrue(order.exists());
	}

	@Test
	public void suspendHoldsTheStartTriggersUntilResume() throws Exception {
		deployment.deploy(scenario("suspend", 0, SECOND));
		deployment.suspend("suspend");
		File order = order("suspend", "held.xml");
		Thread.sleep(1000);
		assertTrue(order.exists());
		deployment.resume("suspend");
		assertTrue(TestServer.await(() -> sent("suspend") == 1));
	}

	private static void deployAndStart(String id, int policy) throws Exception {
		deployAndStart(id, scenario(id, policy, HOUR));
	}

	private static void deployAndStart(String id, byte[] scenario) throws Exception {
		deployment.deploy(scenario);
		order(id, "order.xml");
		assertTrue(TestServer.await(() -> count(id, 18) == 1));
	}

	/**
	 * The resource is a format template whose placeholders are filled in the order id, policy,
	 * delay.
	 */
	private static byte[] scenario(String id, int policy, String delay) throws Exception {
		try (InputStream in = DeploymentServiceTest.class.getResourceAsStream("/scenarios/waiting.xml")) {
			return String.format(new String(in.readAllBytes(), StandardCharsets.UTF_8), id, policy, delay)
					.getBytes(StandardCharsets.UTF_8);
		}
	}

	/**
	 * A restart is recognised by a new start time on the state-18 row. The null check covers the
	 * moment between abort and restart, when no such row exists.
	 */
	private static void redeployAndAwaitTheRestart(String id, byte[] scenario) throws Exception {
		String started = "select PRS_START_TIME from ORC_PROCESS_STATE where PRS_SCENARIO_ID = ? and PRS_STATE = 18";
		Object before = TestServer.query(started, id);
		deployment.deploy(scenario);
		assertTrue(TestServer.await(() -> {
			Object now = TestServer.query(started, id);
			return now != null && !now.equals(before);
		}));
	}

	private static byte[] volatileScenario(String id, int policy, String delay) throws Exception {
		// Depends on the template writing "<ProcessModell " with that trailing space; otherwise
		// nothing is replaced and the model stays persistent.
		return new String(scenario(id, policy, delay), StandardCharsets.UTF_8)
				.replace("<ProcessModell ", "<ProcessModell persistent=\"false\" ").getBytes(StandardCharsets.UTF_8);
	}

	private static File order(String scenario, String name) throws Exception {
		return TestScenarios.put(scenario, "in", name, "<order><amount>1</amount></order>");
	}

	private static int count(String scenario, int state) throws Exception {
		// Casting to Number accepts whatever numeric type the driver returns for count(*).
		return ((Number) TestServer.query("select count(*) from ORC_PROCESS_STATE where PRS_SCENARIO_ID = ? and PRS_STATE = ?",
				scenario, state)).intValue();
	}

	private static int sent(String scenario) {
		return TestServer.files(TestServer.folder("channels/" + scenario + "/out")).length;
	}
}
