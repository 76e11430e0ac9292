package emds.epi.impl.processengine.core;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Best effort runs the instances of a model as they come: a quick one overtakes a slow one.
 */
public class BestEffortProcessScheduleTest {

	@Test
	public void runsTheInstancesAsTheyCome() throws Exception {
		ScheduleScenario scenario = new ScheduleScenario("sched-best", "");
		// a is sent first but is slower, so b finishing first shows that arrival order is not
		// kept.
		scenario.send("a:1500", "b:0");
		assertEquals(Arrays.asList("b", "a"), scenario.finished(2));
	}
}
