package emds.epi.impl.processengine.execute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import emds.epi.impl.serverstate.TestServer;

/**
 * A thrown signal starts a process, wakes the waiting process whose correlation it matches (also
 * after the catching model was redeployed), and waits on the anonymous durable topic of a
 * suspended scenario until the scenario is resumed.
 */
public class TriggerThrowHandlerTest {

	@Test
	public void signalStartsAndWakesProcessesAndWaitsOnItsDurableTopic() throws Exception {
		Scenarios.deploy("signal-durable.xml");
		String scenario;
		try (InputStream in = getClass().getResourceAsStream("/scenarios/signal-throw.xml")) {
			scenario = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The model is first deployed without its correlation elements and then redeployed in
		// full, so the wake-up is tested after a redeployment of the catching model.
		Scenarios.deployment().deploy(scenario.replaceAll("<correlation [^>]*>", "").getBytes(StandardCharsets.UTF_8));
		Scenarios.deployment().deploy(scenario.getBytes(StandardCharsets.UTF_8));
		// While signal-durable is suspended, the signals for it must wait on its durable topic.
		Scenarios.deployment().suspend("signal-durable");

		Scenarios.drop("signal-throw", "wait", "a", "<order><ref>a</ref></order>");
		Scenarios.drop("signal-throw", "orders", "b", "<order><id>b</id></order>");
		assertTrue(TestServer.await(() -> Scenarios.sent("signal-throw", "started").length == 1));
		// This signal wakes the process waiting for ref "a" and also starts a second process.
		Scenarios.drop("signal-throw", "orders", "a", "<order><id>a</id></order>");
		assertTrue(TestServer.await(() -> Scenarios.sent("signal-throw", "caught").length == 1));
		assertTrue(new String(Files.readAllBytes(Scenarios.sent("signal-throw", "caught")[0].toPath())).contains("<id>a</id>"));
		assertTrue(TestServer.await(() -> Scenarios.sent("signal-throw", "started").length == 2));
		// Nothing reaches the suspended scenario; both waiting signals arrive only after resume.
		assertEquals(0, Scenarios.sent("signal-durable", "out").length);

		Scenarios.deployment().resume("signal-durable");
		assertTrue(TestServer.await(() -> Scenarios.sent("signal-durable", "out").length == 2));
	}
}
