package emds.epi.impl.processengine.execute;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emds.epi.impl.serverstate.TestServer;

/**
 * Intermediate throwing message events call a service and send to a channel; a failed call aborts
 * the process, whose initiator gets an error as the response.
 */
public class TriggerThrowIntermediateMessageTest {

	/**
	 * Both orders run at once and are awaited together: the positive amount must reach channel out
	 * as "throw 6", and the negative one must answer its initiator with ERROR=.
	 */
	@Test
	public void throwsToAServiceAndToAChannel() throws Exception {
		Calls.deploy("calls-service.xml");
		Calls.order("callsservice", "throw", "good.xml", "<order><amount>3</amount></order>");
		Calls.order("callsservice", "throw", "bad.xml", "<order><amount>-3</amount></order>");
		assertTrue(TestServer.await(() -> Calls.texts("callsservice", "out").contains("throw 6")
				&& Calls.texts("callsservice", "throw/response").stream().anyMatch(text -> text.startsWith("ERROR="))));
	}
}
