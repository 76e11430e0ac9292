package emds.epi.impl.processengine.core.schedule.groupedfifo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import emds.epi.impl.processengine.core.ScheduleScenario;

/**
 * Grouped FIFO keeps the arrival order within each group of a model, while the groups run side by
 * side; here on the volatile state list.
 */
public class GroupedFifoProcessScheduleTest {

	@Test
	public void keepsTheArrivalOrderWithinEachGroup() throws Exception {
		ScheduleScenario scenario = new ScheduleScenario("sched-group",
				"fifo=\"true\" groupedFifo=\"true\" groupField=\"group\" persistent=\"false\"");
		// a has a delay of 1000, so b in group Y finishes first. c has no delay but is in group X
		// and waits for a, which gives b, a, c.
		scenario.send("a:1000:X", "b:0:Y", "c:0:X");
		assertEquals(Arrays.asList("b", "a", "c"), scenario.finished(3));
	}
}
