package emds.epi.impl.processengine.execute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.xml.namespace.QName;

import org.junit.Test;

import emds.epi.impl.serverstate.TestScenarios;
import emds.epi.impl.serverstate.TestServer;

/**
 * The timer attached to a receive task fires after its delay for the instance that got no reply,
 * and is dropped with the task for the instance that got one.
 */
public class TriggerTimerHandlerTest {

	@Test
	public void firesTheAttachedTimerOfTheInstanceWithoutReply() throws Exception {
		String scenario = "timer-boundary";
		// "3 SECOND" fills the scenario's placeholder with the timer delay.
		TestScenarios.deploy("correlation-receive.xml", scenario, "3 SECOND");
		QName recipient = QName.valueOf("{" + scenario + ":ProcessModell:await}3");
		// Both orders must be waiting before the reply to A is put; otherwise the reply could
		// arrive before A's token and be missed.
		assertTrue(TestScenarios.startWaiting(scenario, recipient, "A", "B"));
		TestScenarios.put(scenario, "replies", "a.xml", "<reply><id>A</id></reply>");
		assertTrue(TestServer.await(() -> TestScenarios.sent(scenario, "timedout").length == 1));
		assertTrue(TestScenarios.sent(scenario, "timedout")[0].contains("<id>B</id>"));
		// A further second without a second timeout shows that A's timer was dropped with its task
		// when the reply came.
		Thread.sleep(1000);
		assertEquals(1, TestScenarios.sent(scenario, "timedout").length);
		assertEquals(1, TestScenarios.sent(scenario, "done").length);
		// Neither instance is left waiting: A was answered, and B left through its timer.
		assertEquals(0, TestScenarios.waiting(recipient));
	}
}
