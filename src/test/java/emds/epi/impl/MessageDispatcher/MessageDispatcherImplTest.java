package emds.epi.impl.MessageDispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.xml.namespace.QName;

import org.junit.Test;

import emds.epi.impl.serverstate.TestScenarios;
import emds.epi.impl.serverstate.TestServer;

/**
 * A message is correlated by the model's correlation condition to the one of two waiting instances
 * that it matches, on the persistent wait list of a receive task and on the volatile wait list of
 * an intermediate message event; a message that matches neither continues none.
 */
public class MessageDispatcherImplTest {

	@Test
	public void correlatesAReplyToTheReceiveTaskOfItsInstance() throws Exception {
		TestScenarios.deploy("correlation-receive.xml", "correlation-receive", "1 HOUR");
		assertCorrelated("correlation-receive", "{correlation-receive:ProcessModell:await}3", "replies", "reply", "done", "B");
	}

	@Test
	public void correlatesASignalToTheMessageEventOfItsInstance() throws Exception {
		TestScenarios.deploy("correlation-event.xml");
		assertCorrelated("correlation-event", "{correlation-event:Channel}signals", "signals", "signal", "caught", "A");
	}

	/**
	 * Starts the orders A and B, puts a message with the id Z and one with the given id into the
	 * channel, and checks that only the instance of that id went on, to the outbound channel.
	 */
	private static void assertCorrelated(String scenario, String recipient, String channel, String root,
			String outbound, String id) throws Exception {
		QName waitingFor = QName.valueOf(recipient);
		// Both A and B must be waiting before either message arrives.
		assertTrue(TestScenarios.startWaiting(scenario, waitingFor, "A", "B"));
		// Z matches no instance and goes in first; it must continue neither of them.
		TestScenarios.put(scenario, channel, "z.xml", "<" + root + "><id>Z</id></" + root + ">");
		TestScenarios.put(scenario, channel, "m.xml", "<" + root + "><id>" + id + "</id></" + root + ">");
		assertTrue(TestServer.await(() -> TestScenarios.sent(scenario, outbound).length == 1));
		// The one message sent must carry the given id, not Z or the other order's id.
		assertTrue(TestScenarios.sent(scenario, outbound)[0].contains("<id>" + id + "</id>"));
		// The other instance is still waiting.
		assertEquals(1, TestScenarios.waiting(waitingFor));
	}
}
