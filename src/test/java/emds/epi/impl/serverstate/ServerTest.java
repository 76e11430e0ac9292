/*
 * Checks the start of the shared test server and a full run of the bundled example. One test looks
 * up each listed service name in the registry and calls the diagram servlet over HTTP. The other
 * deploys examples/scenarios/order-routing.xml, drops the two example orders into its inbound
 * folder and waits until each outbound channel has written one file.
 */
package emds.epi.impl.serverstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;

/**
 * The start: every service is registered, the diagram servlet answers, and the example of the
 * README routes an order from the inbound channel to an outbound one.
 */
public class ServerTest {

	/**
	 * Names under which ServiceRegistry must return an instance; a service the server registers
	 * but that is missing here goes unchecked.
	 */
	private static final String[] SERVICES = { "DatabaseService", "IdentityService", "LockingService",
			"MasterdataService", "EnvironmentSettingsService", "SecurityService", "TransactionFactory",
			"BusinessTransaction", "ServerStateManager", "ServerLifecycle", "ExtendedJavaComponentService",
			"ClusterService", "KpiService", "DocumentationService", "EventEngine", "MessageStore",
			"PersistenceService", "ScenarioInfoService", "ExpressionEvaluatorService", "ScriptService",
			"MappingService", "MessageDispatcher", "EnterpriseServiceRegistry", "ExternalServiceRegistry",
			"PartnerService", "CommunicationEngine", "WorkListService", "WorklistServiceAdapter", "LongtimeArchive",
			"LongtimeArchiveMonitor", "UploadManager", "ProcessEngine", "ProcessMonitoring", "ProcessRecoveryIF",
			"DeploymentService", "QueueEngine", "TimerService" };

	@Test
	public void startsEveryService() throws Exception {
		Server server = TestServer.get();
		for (String name : SERVICES) {
			// Passing Object.class checks only that the name is registered, not the type of the
			// instance.
			assertNotNull(name, ServiceRegistry.getServiceInstance(name, Object.class));
		}
		// The test configuration sets the HTTP port to 0, so the port the system chose is read
		// from the server. A 400 to this request without parameters shows that the servlet is
		// mapped and answering.
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + server.getHttpPort() + "/diagram")
				.openConnection();
		assertEquals(400, http.getResponseCode());
	}

	@Test
	public void routesTheExampleOrders() throws Exception {
		TestServer.get();
		ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class)
				.deploy(new File("examples/scenarios/order-routing.xml"));
		File in = TestServer.folder("channels/orders/orders-in");
		for (String order : new String[] { "large-order.xml", "small-order.xml" }) {
			TestScenarios.put(new File(in, order), Files.readString(new File("examples/orders", order).toPath()));
		}
		assertTrue(TestServer.await(() -> sent("orders-large") == 1 && sent("orders-small") == 1));
		assertTrue(new String(Files.readAllBytes(TestServer.files(TestServer.folder("channels/orders/orders-large"))[0].toPath()))
				.contains("<amount>250</amount>"));
	}

	/**
	 * TestServer.files skips dot-prefixed and .tmp files and returns an empty array for a missing
	 * folder, so this reads 0 until the channel has finished writing a file.
	 */
	private static int sent(String channel) {
		return TestServer.files(TestServer.folder("channels/orders/" + channel)).length;
	}
}
