package emds.epi.impl.processengine.core;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.impl.serverstate.TestServer;

/**
 * The scenario of the scheduling tests on the running server: orders sent at once to a model with
 * the given scheduling attributes, and the order in which their processes finished.
 */
public class ScheduleScenario {

	private final String id;

	/** Deploys the scenario with the given id and attributes of its process model. */
	public ScheduleScenario(String id, String attributes) throws Exception {
		this.id = id;
		// The test server has to be up before the deployment service is looked up in the registry.
		TestServer.get();
		try (InputStream in = ScheduleScenario.class.getResourceAsStream("/scenarios/scheduling.xml")) {
			// The resource is a format string: the first %s takes the id, the second the model
			// attributes, so a literal percent sign in it must be written %%.
			ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class).deploy(String.format(
					new String(in.readAllBytes(), StandardCharsets.UTF_8), id, attributes).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Puts the orders, each "name:delay" or "name:delay:group", into the inbound channel in the
	 * order given; their names sort in that order too.
	 */
	public void send(String... orders) throws Exception {
		File in = TestServer.folder("channels/" + id + "/in");
		for (String order : orders) {
			// The appended colon and the limit -1 keep trailing empty parts, so "a:1000" gives
			// name "a", delay "1000" and an empty group. An order with only a name has no part[2]
			// and throws.
			String[] part = (order + ":").split(":", -1);
			// The order is written under a dot name and then moved atomically to its .xml name, so
			// the channel never picks up a half-written file.
			File file = new File(in, "." + part[0]);
			Files.write(file.toPath(), ("<order><name>" + part[0] + "</name><delay>" + part[1] + "</delay><group>"
					+ part[2] + "</group></order>").getBytes(StandardCharsets.UTF_8));
			Files.move(file.toPath(), new File(in, part[0] + ".xml").toPath(), StandardCopyOption.ATOMIC_MOVE);
		}
	}

	/** @return whether the inbound channel has taken every order sent */
	public boolean received() {
		// Only .xml files count, so the dot-named files still being written are ignored.
		return TestServer.folder("channels/" + id + "/in").listFiles(file -> file.getName().endsWith(".xml")).length == 0;
	}

	/** Waits until the given number of orders were sent out and returns their names in that order. */
	public List<String> finished(int count) throws Exception {
		File out = TestServer.folder("channels/" + id + "/out");
		// At least count files are awaited, and any extra files in the folder are returned too.
		TestServer.await(() -> TestServer.files(out).length >= count);
		File[] files = TestServer.files(out);
		// Arrays.sort on objects is stable, so files with equal modification times keep the order
		// TestServer.files gave them.
		Arrays.sort(files, Comparator.comparing(file -> {
			try {
				// A Comparator cannot throw checked exceptions, so the IOException is wrapped.
				return Files.getLastModifiedTime(file.toPath());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}));
		List<String> names = new ArrayList<String>();
		for (File file : files) {
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// 6 is the length of "<name>", so the substring starts just after that tag.
			names.add(content.substring(content.indexOf("<name>") + 6, content.indexOf("</name>")));
		}
		return names;
	}
}
