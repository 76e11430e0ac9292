/*
 * Tests redelivery of replies that reach the dispatcher before any instance waits for them. Two
 * replies go straight to the MessageDispatcher service, each in its own committed unit of work.
 * One has no round-trip count and one has 11, and only then are the orders D and E started. The
 * test expects E's reply, delivered again after the delay, to continue E alone. D's reply is not
 * delivered again, so D's instance goes on waiting.
 */
package emds.epi.impl.MessageDispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.xml.namespace.QName;

import org.junit.Test;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.processengine.dispatcher.MessageDispatcher;
import emds.epi.impl.communicationengine.MessageFiles;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.serverstate.TestScenarios;
import emds.epi.impl.serverstate.TestServer;

/**
 * A reply that arrives before its instance waits is delivered again after the delay and then
 * taken; one that has had its last try is dropped.
 */
public class RescheduleMessageJobTest {

	private static final String SCENARIO = "correlation-redelivery";

	@Test
	public void redeliversAnUnmatchedReplyAndDropsItAfterTheLastTry() throws Exception {
		TestScenarios.deploy("correlation-receive.xml", SCENARIO, "1 HOUR");
		QName recipient = QName.valueOf("{" + SCENARIO + ":ProcessModell:await}3");
		// E's event carries no round-trip variable at all, so the dispatcher takes it as a first
		// delivery.
		dispatch("E", 0);
		// With 11 earlier deliveries, D's reply is at its last try, and the test expects it to be
		// dropped.
		dispatch("D", 11);
		TestScenarios.put(SCENARIO, "orders", "d.xml", "<order><id>D</id></order>");
		TestScenarios.put(SCENARIO, "orders", "e.xml", "<order><id>E</id></order>");
		assertTrue(TestServer.await(() -> TestScenarios.sent(SCENARIO, "done").length == 1));
		assertTrue(TestScenarios.sent(SCENARIO, "done")[0].contains("<id>E</id>"));
		// Gives a late redelivery of D's reply time to appear before the counts below are taken.
		Thread.sleep(1000);
		assertEquals(1, TestScenarios.waiting(recipient));
		assertEquals(1, TestScenarios.sent(SCENARIO, "done").length);
	}

	/** Hands a reply, delivered the given number of times before, to the dispatcher. */
	private static void dispatch(String id, int roundTrips) throws Exception {
		QName channel = QName.valueOf("{" + SCENARIO + ":Channel}replies");
		// Commit makes the dispatch's effects stick, and close in finally releases the context
		// even when the dispatch throws.
		RuntimeContextHandle handle = RuntimeContext.createContext(false, QualityOfService.PERSISTENT);
		try {
			FiredEvent event = new FiredEvent(channel, QualityOfService.PERSISTENT, null);
			event.getEventProperties().setVariable(MessageFiles.MESSAGE_VARIABLE, MessageFiles.readMessage(
					TestScenarios.put(SCENARIO, "orders", ".reply-" + id + ".xml", "<reply><id>" + id + "</id></reply>"), channel, false));
			// Only a positive count is stored, so a first delivery carries no ROUNDTRIP variable.
			if (roundTrips > 0) {
				event.getEventProperties().setVariable(MessageDispatcherImpl.ROUNDTRIP, roundTrips);
			}
			ServiceRegistry.getServiceInstance("MessageDispatcher", MessageDispatcher.class).onEventOccured(event);
			handle.commit();
		} finally {
			handle.close();
		}
	}
}
