package emds.epi.impl.processengine.core.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.impl.cluster.ClusterTestServer;
import emds.epi.impl.processengine.RecoveryTestScenario;
import emds.epi.impl.serverstate.TestServer;

/**
 * The monitoring of the cluster sends the operations on processes to the node that runs them (the
 * failed node2 answers none), and gathers the overview from the nodes: this node answers its
 * command, and the overview of node2, which does not answer, is computed in the background.
 */
public class ProcessMonitoringClusterTest {

	@Test
	public void operatesOnProcessesThroughTheirNode() throws Exception {
		ClusterTestServer.get();
		RecoveryTestScenario scenario = new RecoveryTestScenario("cluster.xml", "cluster-monitor");
		scenario.order("orders", "<order><id>A</id></order>");
		// A has to reach state 18 before B is sent, so that B waits behind it in state 2.
		assertTrue(TestServer.await(() -> scenario.count(18) == 1));
		scenario.order("orders", "<order><id>B</id></order>");
		assertTrue(TestServer.await(() -> scenario.count(2) == 1));
		ProcessMonitoring monitoring = RecoveryTestScenario.monitoring();
		try {
			// node2 runs none of these processes and does not answer, so the mass operation sent
			// to it fails with a TechnicalException.
			monitoring.abortAllProcessInstances("node2", scenario.identifier, 18);
			fail("node2 has failed");
		} catch (TechnicalException expected) {
		}
		// This deletes every instance of the model that is in state 18 at this moment, which is
		// only A.
		monitoring.deleteProcessInstance(scenario.instances(18));
		// B follows the deleted A, and is aborted by the mass operation
		assertTrue(TestServer.await(() -> scenario.count(18) == 1));
		monitoring.abortAllProcessInstances("node1", scenario.identifier, 18);
		// The abort moves B from state 18 to state 9.
		assertTrue(TestServer.await(() -> scenario.count(9) == 1 && scenario.count(18) == 0));
	}

	@Test
	public void computesTheOverviewOfAFailedNodeInTheBackground() throws Exception {
		ClusterTestServer.get();
		ProcessMonitoring monitoring = RecoveryTestScenario.monitoring();
		// node1's overview comes from its answered command. node2's appears only once the
		// background computation has run, so the condition is retried until both are there.
		assertTrue(TestServer.await(() -> overview(monitoring, "node1") != null
				&& overview(monitoring, "node2").getRunningProcesses() >= 0));
	}

	/** The overview of the node for the scenario of node2's processes. */
	private static ProcessOverviewInfo overview(ProcessMonitoring monitoring, String node) throws Exception {
		ProcessOverviewInfo result = null;
		for (ProcessOverviewInfo info : monitoring.getCumulatedInfo()) {
			if (info.getNodeId().equals(node) && info.getScenarioID().getScenario().equals(ClusterTestServer.SWITCHED)) {
				// Each node may report the scenario only once; a second match fails the test.
				assertEquals(null, result);
				result = info;
			}
		}
		return result;
	}
}
