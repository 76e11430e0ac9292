package ixvarex.worklist;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.xml.sax.InputSource;

import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.util.XMLHelper;
import ixvarex.worklist.controller.WorkListServiceImpl;
import emds.epi.impl.serverstate.TestScenarios;

/**
 * The worklist scenario of the tests (scenarios/worklist.xml) on the test server: deploying it,
 * putting orders into its channel, and what its processes hand to the worklist and send.
 */
public class WorklistScenario {

	/**
	 * Starts the shared server first, since the registry holds its services only after the start.
	 */
	public static WorkListServiceImpl worklist() throws Exception {
		TestServer.get();
		return ServiceRegistry.getServiceInstance("WorkListService", WorkListServiceImpl.class);
	}

	public static DeploymentService deployment() throws Exception {
		TestServer.get();
		return ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
	}

	public static String scenario(String id) throws Exception {
		try (InputStream in = WorklistScenario.class.getResourceAsStream("/scenarios/worklist.xml")) {
			// The id fills the placeholders of worklist.xml through String.format, so any literal
			// '%' there must be '%%'.
			return String.format(new String(in.readAllBytes(), StandardCharsets.UTF_8), id);
		}
	}

	public static void deploy(String id) throws Exception {
		deployment().deploy(scenario(id).getBytes(StandardCharsets.UTF_8));
	}

	/** The identifier of the entry type of a human interaction of the scenario. */
	public static String type(String id, String interaction) {
		// "worklist-types" and "approve" give "{worklist-types:HumanInteraction}approve".
		return "{" + id + ":HumanInteraction}" + interaction;
	}

	/** The open entries of the type. */
	public static List<WorkListServiceImpl.Entry> entries(String type) throws Exception {
		return worklist().getEntries().stream().filter(entry -> entry.getTypeID().equals(type)).collect(Collectors.toList());
	}

	/** Puts an order into the channel "orders" and returns the entry its process submits. */
	public static String submit(String id, String name) throws Exception {
		// The count before the put lets the wait tell the new entry from earlier ones of the same
		// type.
		int before = entries(type(id, "approve")).size();
		TestScenarios.put(id, "orders", name, "<order/>");
		assertTrue(TestServer.await(() -> entries(type(id, "approve")).size() > before));
		List<WorkListServiceImpl.Entry> entries = entries(type(id, "approve"));
		// The last entry is taken as the new one. That holds only while getEntries lists entries
		// in the order they arrive and no other order of the type comes in meanwhile.
		return entries.get(entries.size() - 1).getIdentifier();
	}

	/** The number of orders sent to the outbound channel. */
	public static int sent(String id, String channel) {
		// Counts only finished files, so a file still being written does not count.
		return TestServer.files(TestServer.folder("channels/" + id + "/" + channel)).length;
	}

	public static PrincipalReference user(String name) throws Exception {
		TestServer.get();
		return ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class)
				.lookupUserInfo(ReferenceFactory.createNamedReferenceUniqueName(name, Credential.class));
	}

	/** The configuration of a client of the worklist that the test server serves. */
	public static ConfigurationElement endpoint() throws Exception {
		// The port is that of the running test server, which the system chose at start.
		String xml = "<service><endpoint>http://localhost:" + TestServer.get().getHttpPort() + "/worklist</endpoint><user>admin</user><password>admin</password></service>";
		return new ConfigurationElement(XMLHelper.getDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
	}
}
