package emds.epi.impl.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.modell.ProcessScenarioImpl;
import emds.epi.impl.processengine.RecoveryTestScenario;
import emds.epi.impl.serverstate.TestServer;

/**
 * The commands of the cluster to this node: on the cluster switch it takes over the work of the
 * failed node2, whose processes cannot go on while their owner node is down; the cluster redeploy
 * handles the running processes of the scenario by the model's redeploy policy.
 */
public class ClusterServiceImplTest {

	@Test
	public void takesOverTheWorkOfAFailedNodeOnTheClusterSwitch() throws Exception {
		ClusterTestServer.get();
		String channels = "channels/" + ClusterTestServer.SWITCHED + "/";
		File replies = TestServer.folder(channels + "replies");
		ClusterTestServer.order(replies, "<reply><id>A</id></reply>");
		// the reply is taken, but its process belongs to node2
		assertTrue(TestServer.await(() -> replies.listFiles(file -> file.getName().endsWith(".xml")).length == 0));
		// Gives node1 time to continue the process wrongly; nothing may be sent while node2 is
		// down.
		Thread.sleep(1000);
		assertEquals(0, sent(channels));
		// After the switch, the reply taken before reaches A's process.
		cluster().sendExtendedCommand("CLUSTERSWITCH", Map.of("CLUSTER.TARGET.NODE", "node2"));
		assertTrue(TestServer.await(() -> sent(channels) == 1));
		// the process of B, waiting behind A, follows here
		ClusterTestServer.order(replies, "<reply><id>B</id></reply>");
		assertTrue(TestServer.await(() -> sent(channels) == 2));
		// All of the scenario's processes now belong to node1.
		assertEquals("node1", TestServer.query("select distinct PRS_NODE from ORC_PROCESS_STATE where PRS_SCENARIO_ID = ?",
				ClusterTestServer.SWITCHED));
	}

	@Test
	public void clusterRedeployAbortsTheRunningProcessesByTheRedeployPolicy() throws Exception {
		ClusterTestServer.get();
		RecoveryTestScenario scenario = new RecoveryTestScenario("cluster.xml", "cluster-redeploy");
		scenario.order("orders", "<order><id>A</id></order>");
		assertTrue(TestServer.await(() -> scenario.count(18) == 1));
		// REDEPLOY hands over the new scenario and FINISH completes it; they are sent in this
		// order.
		cluster().sendExtendedCommand("CLUSTER.REDEPLOY", Map.of("ProcessScenarioName", scenario.id, "SCENARIO_NEW",
				new ProcessScenarioImpl(ClusterTestServer.scenario("cluster.xml", scenario.id), null)));
		cluster().sendExtendedCommand("CLUSTER.REDEPLOY.FINISH", Map.of("ProcessScenarioName", scenario.id));
		assertTrue(TestServer.await(() -> scenario.count(9) == 1 && scenario.count(18) == 0));
	}

	private static ClusterServiceImpl cluster() {
		return ServiceRegistry.getServiceInstance("ClusterService", ClusterServiceImpl.class);
	}

	private static int sent(String channels) {
		return TestServer.files(TestServer.folder(channels + "done")).length;
	}
}
