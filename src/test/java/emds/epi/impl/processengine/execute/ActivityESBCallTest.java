package emds.epi.impl.processengine.execute;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emds.epi.impl.serverstate.TestServer;

/**
 * An ESB call reaches the provider of a service declaration through the service bus and goes on
 * with its answer, or along its error path when the provider fails.
 */
public class ActivityESBCallTest {

	@Test
	public void callsTheProviderOfTheDeclaration() throws Exception {
		Calls.deploy("calls-service.xml");
		// The provider doubles the amount, so 5 comes back as "esb 10". The negative amount makes
		// the provider fail, and "esb failed -5" lands in the failed channel.
		Calls.order("callsservice", "esb", "good.xml", "<order><amount>5</amount></order>");
		Calls.order("callsservice", "esb", "bad.xml", "<order><amount>-5</amount></order>");
		assertTrue(TestServer.await(() -> Calls.texts("callsservice", "out").contains("esb 10")
				&& Calls.texts("callsservice", "failed").contains("esb failed -5")));
	}
}
