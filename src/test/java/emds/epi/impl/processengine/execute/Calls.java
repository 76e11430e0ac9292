package emds.epi.impl.processengine.execute;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import emds.epi.impl.serverstate.TestScenarios;
import emds.epi.impl.serverstate.TestServer;

/**
 * The scenarios of the tests of calls to other systems, deployed on the test server, and the
 * folders of their channels.
 */
final class Calls {

	private Calls() {
	}

	/** Deploys the scenario file of the test resources (once: an unchanged file stays deployed). */
	static void deploy(String resource) throws Exception {
		// Deploying the same unchanged file again in other tests costs nothing.
		TestScenarios.deploy(resource);
	}

	/** Puts a file with the content into the folder of the inbound channel. */
	static File order(String scenario, String channel, String name, String content) throws Exception {
		return TestScenarios.put(scenario, channel, name, content);
	}

	static File folder(String scenario, String channel) {
		return TestServer.folder("channels/" + scenario + "/" + channel);
	}

	/** The texts of the files in the folder of the channel. */
	static List<String> texts(String scenario, String channel) throws IOException {
		List<String> texts = new ArrayList<String>();
		// The texts come in the order TestServer.files returns the files.
		for (File file : TestServer.files(folder(scenario, channel))) {
			texts.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		return texts;
	}
}
