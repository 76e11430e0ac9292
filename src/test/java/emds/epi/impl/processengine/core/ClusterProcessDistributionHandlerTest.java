package emds.epi.impl.processengine.core;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import emds.epi.impl.cluster.ClusterTestServer;
import emds.epi.impl.serverstate.TestServer;

/**
 * With load balancing, a persistent process is distributed over the running nodes of the cluster:
 * here, as the failed node2 is left out.
 */
public class ClusterProcessDistributionHandlerTest {

	@Test
	public void distributesAProcessToARunningNode() throws Exception {
		ClusterTestServer.get();
		ScheduleScenario scenario = new ScheduleScenario("cluster-best", "");
		scenario.send("a:0");
		assertEquals(Arrays.asList("a"), scenario.finished(1));
		// The process ran on node1, because node2 has failed and is left out of the distribution.
		assertEquals("node1", TestServer.query("select PRS_NODE from ORC_PROCESS_STATE where PRS_SCENARIO_ID = ?",
				"cluster-best"));
	}
}
