package emds.epi.impl.processengine.execute;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emds.epi.impl.serverstate.TestServer;

/**
 * A failing task (in its input mapping or in its work) is caught by its error event, and the
 * process takes the error path to its error end event, which aborts it.
 */
public class TriggerErrorHandlerTest {

	@Test
	public void failedChecksTakeTheErrorPathToTheErrorEnd() throws Exception {
		Scenarios.deploy("error-check.xml");
		Scenarios.drop("error-check", "in", "small", "<order><amount>5</amount></order>");
		Scenarios.drop("error-check", "in", "large", "<order><amount>500</amount></order>");
		Scenarios.drop("error-check", "in", "word", "<order><amount>five</amount></order>");
		// The small amount is accepted and ends in state 3. 500 fails in the work and "five" fails
		// in the input mapping, so both end in state 9.
		assertTrue(TestServer.await(() -> Scenarios.count("error-check", "check", 3) == 1
				&& Scenarios.count("error-check", "check", 9) == 2));
		assertTrue(Scenarios.sent("error-check", "accepted").length == 1);
		assertTrue(Scenarios.sent("error-check", "rejected").length == 2);
		// The error end event answers the inbound order with an "ERROR=" response.
		assertTrue(TestServer.await(() -> Scenarios.response("error-check", "in", "large").startsWith("ERROR=")));
	}
}
