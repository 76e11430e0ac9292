package emds.epi.impl.processengine.execute;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import emds.epi.impl.serverstate.TestServer;

/**
 * Log events write their message to the syslog at once and through the queue, and a script calls
 * the syslog; a call to a syslog that is not configured fails the process.
 */
public class TriggerLogHandlerTest {

	@Test
	public void logEventsAndSyslogCallsReachTheSyslog() throws Exception {
		Scenarios.deploy("log-syslog.xml");
		DatagramSocket syslog = TestServer.syslog();
		// The timeout keeps receive from blocking forever when a message never comes.
		syslog.setSoTimeout(20000);
		Scenarios.drop("log-syslog", "in", "known", "<order><id>L1</id><syslog>local</syslog></order>");
		StringBuilder received = new StringBuilder();
		// Three datagrams are expected: the log event, the queued log event and the script call.
		for (int i = 0; i < 3; i++) {
			// A message longer than 2048 bytes is cut off at the buffer size.
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			syslog.receive(packet);
			received.append(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)).append('\n');
		}
		for (String text : new String[] { " Log_order ", "order L1 received", " Queued_log ", "order L1 queued", " CALL ",
				"order L1 called" }) {
			assertTrue(received.toString(), received.toString().contains(text));
		}

		// This order names a syslog that is not configured, so the process fails and its response
		// names it.
		Scenarios.drop("log-syslog", "in", "unknown", "<order><id>L2</id><syslog>missing</syslog></order>");
		assertTrue(TestServer.await(() -> Scenarios.response("log-syslog", "in", "unknown").contains("syslog missing")));
	}
}
