package emds.epi.impl.processengine.core.schedule.groupedfifo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import emds.epi.impl.cluster.ClusterTestServer;
import emds.epi.impl.processengine.core.ScheduleScenario;

/**
 * In cluster mode with global FIFO, a persistent grouped FIFO model keeps its waiting processes in
 * the cluster's state list: the arrival order holds within each group, and the groups run side by
 * side.
 */
public class GroupedFifoStateListClusterTest {

	@Test
	public void keepsTheArrivalOrderWithinEachGroup() throws Exception {
		ClusterTestServer.get();
		ScheduleScenario scenario = new ScheduleScenario("cluster-group",
				"fifo=\"true\" groupedFifo=\"true\" groupField=\"group\"");
		scenario.send("a:1000:X", "b:0:Y", "c:0:X");
		assertEquals(Arrays.asList("b", "a", "c"), scenario.finished(3));
	}
}
