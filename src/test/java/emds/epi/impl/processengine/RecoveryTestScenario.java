package emds.epi.impl.processengine;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.impl.serverstate.TestServer;

/**
 * A scenario of the tests of recovery and the operations on instances, deployed on the running
 * server under an identifier of its own, with its channel folders and its instances.
 */
public class RecoveryTestScenario {

	public final String id;

	public final ScenarioIdentifier identifier;

	/**
	 * Deploys the scenario file of src/test/resources/scenarios, its placeholders filled in with the
	 * identifier and the arguments.
	 */
	public RecoveryTestScenario(String file, String id, Object... arguments) throws Exception {
		this.id = id;
		this.identifier = new ScenarioIdentifier(id);
		TestServer.get();
		// The identifier becomes the first format argument and the arguments follow. So %1$s in
		// the file is the identifier and %2$s the first argument.
		Object[] values = new Object[arguments.length + 1];
		values[0] = id;
		System.arraycopy(arguments, 0, values, 1, arguments.length);
		try (InputStream in = RecoveryTestScenario.class.getResourceAsStream("/scenarios/" + file)) {
			// The whole file goes through String.format, so a literal percent sign in it must be
			// written as %%.
			String scenario = String.format(new String(in.readAllBytes(), StandardCharsets.UTF_8), values);
			ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class)
					.deploy(scenario.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static ProcessMonitoring monitoring() {
		return ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class);
	}

	/** Puts an order into the folder of the inbound channel (written as .tmp, which it skips). */
	public void order(String channel, String order) throws Exception {
		// A temporary name in the channel folder keeps each order unique, even for orders with the
		// same content.
		File file = File.createTempFile("order", ".tmp", TestServer.folder("channels/" + id + "/" + channel));
		Files.write(file.toPath(), order.getBytes(StandardCharsets.UTF_8));
		// The rename to .xml comes only after the content is written, so the channel never reads a
		// half-written order.
		Files.move(file.toPath(), file.toPath().resolveSibling(file.getName().replace(".tmp", ".xml")));
	}

	/** The number of instances in the state that are not marked deleted. */
	public int count(int state) throws Exception {
		return ((Number) TestServer.query("select count(*) from ORC_PROCESS_STATE where PRS_SCENARIO_ID = ? and PRS_STATE = ?"
				+ " and PRS_DELETED = 0", id, state)).intValue();
	}

	/** The instances in the state, the newest first. */
	public List<ProcessIdentifier> instances(int state) throws Exception {
		// At most 100 instances are returned.
		return monitoring().getAllProcessIDSForProcessState(identifier, state, 100);
	}

	/** The number of files sent to the channel "out". */
	public int sent() {
		return TestServer.files(TestServer.folder("channels/" + id + "/out")).length;
	}
}
