/*
 * Deploys the run-services scenario once for the class and checks the replies its processes write
 * back to the channel that started them. Each test drops request files into an inbound channel
 * folder, waits for the matching files in that channel's response folder and compares their
 * key=value lines. The first test also waits for two files in the log channel; the second waits
 * for both instances of the model answer to reach state 3 in ORC_PROCESS_STATE.
 */
package emds.epi.impl.processengine.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.serverstate.TestScenarios;

/**
 * The answers to the initiator of a process: a process started on a service provider operation
 * answers the calling process by its service response or at its end; a process started from a
 * channel answers by its response task or at its end.
 */
public class ResponseExternalEventTest {

	/**
	 * Folder of the scenario's channels, set once in deploy and read by both tests through write
	 * and read.
	 */
	private static File channels;

	/**
	 * Runs once before both tests, so they share one deployment; each test drops its files into a
	 * channel folder of its own, requests or ask.
	 */
	@BeforeClass
	public static void deploy() throws Exception {
		TestServer.get();
		try (InputStream in = ResponseExternalEventTest.class.getResourceAsStream("/scenarios/run-services.xml")) {
			ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class).deploy(in.readAllBytes());
		}
		channels = TestServer.folder("channels/run-services");
	}

	@Test
	public void aServiceProviderAnswersByItsServiceResponseOrAtItsEnd() throws Exception {
		write("requests/large.xml", "<request><amount>500</amount></request>");
		write("requests/small.xml", "<request><amount>5</amount></request>");
		// Waits for both reply files before reading either, since reading a file that does not
		// exist yet would throw NoSuchFileException.
		assertTrue(TestServer.await(() -> new File(channels, "requests/response/large.txt").exists()
				&& new File(channels, "requests/response/small.txt").exists()));
		// Each reply holds one name=value line per variable: amount 500 is expected to get the
		// discount price, amount 5 the list price.
		assertEquals("amount=500\nprice=discount 500\n", read("requests/response/large.txt"));
		assertEquals("amount=5\nprice=list 5\n", read("requests/response/small.txt"));
		assertTrue(TestServer.await(() -> TestServer.files(new File(channels, "log")).length == 2));
	}

	@Test
	public void aChannelIsAnsweredByTheResponseTaskOrAtTheEnd() throws Exception {
		write("ask/urgent.xml", "<ask><urgent>yes</urgent></ask>");
		write("ask/later.xml", "<ask><urgent>no</urgent></ask>");
		assertTrue(TestServer.await(() -> new File(channels, "ask/response/urgent.txt").exists()
				&& new File(channels, "ask/response/later.txt").exists()));
		assertEquals("reply=at once\n", read("ask/response/urgent.txt"));
		assertEquals("reply=at the end\nurgent=false\n", read("ask/response/later.txt"));
		assertTrue(TestServer.await(() -> ((Number) TestServer.query(
				"select count(*) from ORC_PROCESS_STATE where PRS_MODELL_ID = ? and PRS_STATE = 3",
				"{run-services:ProcessModell}answer")).intValue() == 2));
	}

	/**
	 * Goes through TestScenarios.put, which writes under a dot name and then renames, so the
	 * channel never picks up a half-written request.
	 */
	private static void write(String path, String content) throws Exception {
		TestScenarios.put(new File(channels, path), content);
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(channels, path).toPath()), StandardCharsets.UTF_8);
	}
}
