package emds.epi.impl.processengine.core;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.impl.serverstate.TestServer;

/**
 * A model's schedule priority maps to the priority of its work: of two orders waiting at once, the
 * one for the model of priority HIGH starts its process before the earlier one for the model of
 * priority LOW.
 */
public class PriorityMappingTest {

	@Test
	public void startsTheProcessOfTheHigherPriorityFirst() throws Exception {
		ScheduleScenario low = new ScheduleScenario("sched-low", "fifo=\"true\" priority=\"LOW\"");
		ScheduleScenario high = new ScheduleScenario("sched-high", "fifo=\"true\" priority=\"HIGH\"");
		QueueFactory queueEngine = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		// Suspended so that both orders are received and wait at once. Otherwise the low one could
		// start before the high one arrives.
		queueEngine.suspendQueuing();
		try {
			low.send("l:0");
			assertTrue(TestServer.await(low::received));
			high.send("h:0");
			assertTrue(TestServer.await(high::received));
		} finally {
			// Resumed in finally, so a failed wait does not leave queuing stopped for later tests.
			queueEngine.resumeQueuing();
		}
		low.finished(1);
		high.finished(1);
		// Process numbers grow with each creation, so the smaller number shows that the high
		// model's process was created first.
		assertTrue(process("sched-high") < process("sched-low"));
	}

	/** @return the number of the process of the scenario, which grows with each process created */
	private static long process(String scenario) throws Exception {
		String id = (String) TestServer.query("select PRS_PROCESS_ID from ORC_PROCESS_STATE where PRS_SCENARIO_ID = ?", scenario);
		// The number after the first colon of the id. For example, an id "p:42" gives 42.
		return Long.parseLong(id.substring(id.indexOf(':') + 1));
	}
}
