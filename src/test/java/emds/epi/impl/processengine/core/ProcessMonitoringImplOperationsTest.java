/*
 * Drives single instances through ProcessMonitoring on scenarios deployed under their own ids. In
 * the first test, two orders wait in state 18. One of them is aborted into state 9. The other is
 * deleted, which leaves its row in state 9 with PRS_DELETED set to 1, so scenario.count, which
 * skips deleted rows, sees one. The restart brings the aborted instance back to waiting. In the
 * second test, a failed instance gets a NOTE variable added to its start state before the restart.
 * Afterwards one file is sent and one instance reaches state 3.
 */
package emds.epi.impl.processengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.Value;
import emds.epi.impl.processengine.RecoveryTestScenario;
import emds.epi.impl.serverstate.TestServer;

/**
 * Aborting, deleting and restarting single instances, and restarting a failed instance with an
 * edited start variable, through the ProcessMonitoring service.
 */
public class ProcessMonitoringImplOperationsTest {

	@Test
	public void abortsDeletesAndRestartsSingleInstances() throws Exception {
		// The arguments 0 and "1 HOUR" fill the placeholders of waiting.xml that follow the id.
		RecoveryTestScenario scenario = new RecoveryTestScenario("waiting.xml", "recovery-single", 0, "1 HOUR");
		scenario.order("in", "<order/>");
		scenario.order("in", "<order/>");
		assertTrue(TestServer.await(() -> scenario.count(18) == 2));
		List<ProcessIdentifier> running = scenario.instances(18);
		ProcessMonitoring monitoring = RecoveryTestScenario.monitoring();
		monitoring.abortProcessInstance(list(running.get(0)));
		monitoring.deleteProcessInstance(list(running.get(1)));
		assertEquals(1, scenario.count(9));
		assertEquals(1, ((Number) TestServer.query("select count(*) from ORC_PROCESS_STATE where PRS_PROCESS_ID = ?"
				+ " and PRS_STATE = 9 and PRS_DELETED = 1", running.get(1).getProcessIdentifier())).intValue());
		monitoring.restartProcessInstances(list(running.get(0)));
		assertTrue(TestServer.await(() -> scenario.count(18) == 1));
	}

	@Test
	public void restartsAFailedInstanceWithAnEditedStartVariable() throws Exception {
		RecoveryTestScenario scenario = new RecoveryTestScenario("recovery.xml", "recovery-restart-edited");
		scenario.order("note-in", "<order/>");
		assertTrue(TestServer.await(() -> scenario.count(9) == 1));
		ProcessIdentifier failed = scenario.instances(9).get(0);
		ProcessMonitoring monitoring = RecoveryTestScenario.monitoring();
		LocalVariablesResult start = monitoring.getProcessStartState(failed);
		assertEquals("Message", start.getProcessVars().get("MSG").getType());
		// Puts NOTE into the process variables as a String value, so the restart runs with it.
		start.getProcessVars().put("NOTE", new Value("checked", "String"));
		monitoring.restartProcessInstance(failed, start);
		assertTrue(TestServer.await(() -> scenario.sent() == 1 && scenario.count(3) == 1));
	}

	/**
	 * Wraps one identifier in a mutable ArrayList for the list-taking operations.
	 */
	private static List<ProcessIdentifier> list(ProcessIdentifier process) {
		return new ArrayList<ProcessIdentifier>(Arrays.asList(process));
	}
}
