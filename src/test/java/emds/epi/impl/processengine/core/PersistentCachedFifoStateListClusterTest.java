package emds.epi.impl.processengine.core;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import emds.epi.impl.cluster.ClusterTestServer;

/**
 * In cluster mode with global FIFO, a persistent FIFO model keeps its waiting processes in the
 * cluster's state list, and runs one at a time in arrival order.
 */
public class PersistentCachedFifoStateListClusterTest {

	@Test
	public void runsOneProcessAtATimeInArrivalOrder() throws Exception {
		ClusterTestServer.get();
		ScheduleScenario scenario = new ScheduleScenario("cluster-fifo", "fifo=\"true\"");
		// a is slowest but first. Finishing in send order shows that the cluster's state list
		// keeps arrival order.
		scenario.send("a:1000", "b:0", "c:0");
		assertEquals(Arrays.asList("a", "b", "c"), scenario.finished(3));
	}
}
