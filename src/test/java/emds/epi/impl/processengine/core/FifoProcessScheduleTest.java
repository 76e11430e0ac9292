package emds.epi.impl.processengine.core;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * FIFO runs one instance of a model at a time, in arrival order, on the persistent state list.
 */
public class FifoProcessScheduleTest {

	@Test
	public void runsOneInstanceAtATimeInArrivalOrder() throws Exception {
		ScheduleScenario scenario = new ScheduleScenario("sched-fifo", "fifo=\"true\"");
		// a is the slowest but was sent first, so under FIFO b and c wait for it.
		scenario.send("a:1000", "b:0", "c:0");
		assertEquals(Arrays.asList("a", "b", "c"), scenario.finished(3));
	}
}
