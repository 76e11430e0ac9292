package emds.epi.impl.processengine.execute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.impl.serverstate.TestScenarios;
import emds.epi.impl.serverstate.TestServer;

/**
 * A timer start event starts a process each time its repeated timing fires; the timing pauses
 * while the scenario is suspended and fires again once it is resumed.
 */
public class TimerStaticTriggerHandlerTest {

	private static final String SCENARIO = "timer-start";

	@Test
	public void startsAProcessOnEachFiringUntilSuspended() throws Exception {
		TestScenarios.deploy("timer-start.xml");
		assertTrue(TestServer.await(() -> ticks() >= 2));
		// The first text written by a tick process is the id of the tick model followed by 1.
		assertEquals("{" + SCENARIO + ":ProcessModell:tick}1", TestScenarios.sent(SCENARIO, "ticks")[0]);
		DeploymentService deployment = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
		deployment.suspend(SCENARIO);
		// The pause lets a firing that was already under way finish before the count is taken.
		Thread.sleep(1000);
		int suspended = ticks();
		// No new tick in two seconds shows the timing is paused while suspended.
		Thread.sleep(2000);
		assertEquals(suspended, ticks());
		deployment.resume(SCENARIO);
		assertTrue(TestServer.await(() -> ticks() > suspended));
		// Undeploying stops the timer, so it does not keep firing during later tests.
		deployment.undeploy(SCENARIO);
	}

	private static int ticks() throws Exception {
		return TestScenarios.sent(SCENARIO, "ticks").length;
	}
}
