package emds.epi.impl.processengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.serverstate.TestScenarios;

/**
 * Orders run through a model that holds a mapping task, an inclusive gateway with its join, an
 * intermediate event, a plain node, a loop and a merge: one order takes the express and gift
 * branches, the other the default branch.
 */
public class ExecutableProcessModellTest {

	@Test
	public void runsEveryKindOfFlowObject() throws Exception {
		TestServer.get();
		try (InputStream in = getClass().getResourceAsStream("/scenarios/run-flow.xml")) {
			ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class).deploy(in.readAllBytes());
		}
		File channels = TestServer.folder("channels/run-flow");
		write(new File(channels, "in/both.xml"), "<order><id>A1</id><express>yes</express><gift>yes</gift></order>");
		write(new File(channels, "in/plain.xml"), "<order><id>B2</id></order>");
		File both = new File(channels, "in/response/both.txt");
		File plain = new File(channels, "in/response/plain.txt");
		// The channel picks up the orders on its own schedule, so both responses are awaited
		// before either is read.
		assertTrue(TestServer.await(() -> both.exists() && plain.exists()));
		// Order A1 sets both flags, so it takes the express and the gift branches of the inclusive
		// gateway.
		assertTrue(read(both).contains("count=3\nexpress=true\ngift=true\n"));
		assertTrue(read(both).contains("path=gift-0-1-2\n"));
		assertTrue(read(plain).contains("express=false\ngift=false\n"));
		// Order B2 takes the default branch, so its path begins with null where A1's begins with
		// "gift".
		assertTrue(read(plain).contains("path=null-0-1-2\n"));
		// Only A1 goes through the express branch; both orders reach "out".
		assertEquals(1, TestServer.files(new File(channels, "express")).length);
		assertEquals(2, TestServer.files(new File(channels, "out")).length);
	}

	static void write(File file, String content) throws Exception {
		TestScenarios.put(file, content);
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
