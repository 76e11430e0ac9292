package emds.epi.impl.processengine.execute;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.impl.serverstate.TestScenarios;
import emds.epi.impl.serverstate.TestServer;

/**
 * Runs the scenarios of the tests of this package on the test server: deploys them, puts files
 * into their inbound channels and reads what their processes left.
 */
final class Scenarios {

	private Scenarios() {
	}

	static DeploymentService deployment() throws Exception {
		// The test server has to be up before the registry is asked for the service.
		TestServer.get();
		return ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
	}

	/** Deploys the scenario file of src/test/resources/scenarios. */
	static void deploy(String file) throws Exception {
		TestScenarios.deploy(file);
	}

	/** Puts a file with the content into the folder of the inbound channel. */
	static void drop(String scenario, String channel, String name, String content) throws Exception {
		// ".xml" is appended here, and response finds the answer under the same name with ".txt".
		TestScenarios.put(scenario, channel, name + ".xml", content);
	}

	/** @return the files the outbound channel has written */
	static File[] sent(String scenario, String channel) {
		return TestServer.files(TestServer.folder("channels/" + scenario + "/" + channel));
	}

	/** @return the variables the process started by the file ended with, or "" while it runs */
	static String response(String scenario, String channel, String name) throws Exception {
		File file = TestServer.folder("channels/" + scenario + "/" + channel + "/response/" + name + ".txt");
		// An empty string means no answer yet, which callers wait on through TestServer.await.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** @return the number of instances of the model in the state */
	static int count(String scenario, String model, int state) throws Exception {
		// The Java type of count(*) depends on the JDBC driver, so it is read as a Number.
		return ((Number) TestServer.query("select count(*) from ORC_PROCESS_STATE where PRS_MODELL_ID = ? and PRS_STATE = ?",
				"{" + scenario + ":ProcessModell}" + model, state)).intValue();
	}
}
