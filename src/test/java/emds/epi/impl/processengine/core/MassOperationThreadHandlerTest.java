package emds.epi.impl.processengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.MassOperationResult;
import emds.epi.impl.processengine.RecoveryTestScenario;
import emds.epi.impl.serverstate.TestServer;

/**
 * The mass operations by scenario and state in background threads: an abort of all running
 * instances, which a delete of the same state may not join, then a delete of all aborted ones,
 * each with its result, and the cancel of a finished one.
 */
public class MassOperationThreadHandlerTest {

	private static final String NODE = "node1";

	@Test
	public void abortsAndDeletesAllInstancesOfAScenarioInTheBackground() throws Exception {
		RecoveryTestScenario scenario = new RecoveryTestScenario("waiting.xml", "recovery-mass", 0, "1 HOUR");
		for (int i = 0; i < 3; i++) {
			scenario.order("in", "<order/>");
		}
		// State 18 is waiting on the one-hour timer, so all three stay running until they are
		// aborted.
		assertTrue(TestServer.await(() -> scenario.count(18) == 3));
		ProcessMonitoring monitoring = RecoveryTestScenario.monitoring();
		// The thread calls return a status code in the record count, not a number of records.
		assertEquals(MassOperationThreadHandler.THREAD_STARTED,
				monitoring.abortAllProcessInstancesThread(NODE, scenario.identifier, 18).getNumberOrRecords());
		// A delete of state 18 is refused while the abort of the same state is still running.
		assertEquals(MassOperationThreadHandler.THREAD_INCOMPATIBLE_RUNNING,
				monitoring.deleteAllProcessInstancesThread(NODE, scenario.identifier, 18).getNumberOrRecords());
		// Done once all three are counted and no more results are pending.
		assertTrue(TestServer.await(() -> done(monitoring.abortAllProcessInstancesResultThread(NODE, scenario.identifier, 18), 3)));
		assertEquals(3, scenario.count(9));

		assertEquals(MassOperationThreadHandler.THREAD_STARTED,
				monitoring.deleteAllProcessInstancesThread(NODE, scenario.identifier, 9).getNumberOrRecords());
		assertTrue(TestServer.await(() -> done(monitoring.deleteAllProcessInstancesResultThread(NODE, scenario.identifier, 9), 3)));
		assertEquals(0, scenario.count(9));
		// The delete has already ended, so there is nothing to cancel and -1 comes back.
		assertEquals(-1, monitoring.cancelDeleteAllProcessInstancesThread(NODE, scenario.identifier, 9).getNumberOrRecords());
	}

	/**
	 * True only when a result exists, it reports exactly the expected number and has nothing more
	 * to come. A null result means the work has not reported yet.
	 */
	private static boolean done(MassOperationResult result, int records) {
		return result != null && result.getNumberOrRecords() == records && !result.isHasMoreResults();
	}
}
