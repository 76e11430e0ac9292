package emds.epi.impl.processengine.execute;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emds.epi.impl.serverstate.TestServer;

/**
 * A solicit-response activity is deployed with its provider and operation, but it has no work to
 * queue: a token that enters it aborts the process, on no path of the model.
 */
public class ActivitySolictResponseTest {

	@Test
	public void abortsTheProcessThatEntersIt() throws Exception {
		Calls.deploy("calls-service.xml");
		Calls.order("callsservice", "solicit", "order.xml", "<order><amount>4</amount></order>");
		// The abort is answered to the inbound channel as an "ERROR=" response in
		// solicit/response.
		assertTrue(TestServer.await(() -> Calls.texts("callsservice", "solicit/response").stream()
				.anyMatch(text -> text.startsWith("ERROR="))));
		// Neither the normal path nor the error path has written anything for the solicit order.
		assertTrue(Calls.texts("callsservice", "out").stream().noneMatch(text -> text.startsWith("solicit"))
				&& Calls.texts("callsservice", "failed").stream().noneMatch(text -> text.startsWith("solicit")));
	}
}
