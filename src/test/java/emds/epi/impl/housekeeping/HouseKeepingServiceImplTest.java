/*
 * Checks that cleanupProcesses removes only ended processes whose lease has run out. Three
 * processes of one scenario are started, and the test names them finished, waiting and aborted. A
 * first run under the configured leases must keep the finished one. The test then sets both
 * cleanup leases to zero and runs again, and the finished and aborted ones must be gone with their
 * history. The waiting one must stay.
 */
package emds.epi.impl.housekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.impl.baseservice.EnvironmentSettingsServiceImpl;
import emds.epi.impl.processengine.core.MonitoredScenario;
import emds.epi.impl.serverstate.TestServer;

/**
 * The housekeeping removes the finished and aborted processes whose lease has run out, with their
 * history, and keeps the waiting ones.
 */
public class HouseKeepingServiceImplTest {

	private static final String SUCCESS = "Housekeeping.ProcessCleanup.SUCCESS.cleanup";

	private static final String FAILURE = "Housekeeping.ProcessCleanup.FAILURE.cleanup";

	@Test
	public void removesTheEndedProcessesWhoseLeaseRanOut() throws Exception {
		MonitoredScenario.deploy("monitor-clean", 5);
		ProcessIdentifier finished = MonitoredScenario.order("monitor-clean", "dan", 5);
		ProcessIdentifier waiting = MonitoredScenario.order("monitor-clean", "eve", 500);
		ProcessIdentifier aborted = MonitoredScenario.order("monitor-clean", "fay", -3);
		HouseKeepingServiceImpl houseKeeping = ServiceRegistry.getServiceInstance("HouseKeeping", HouseKeepingServiceImpl.class);
		// Under the configured leases the finished process is not yet due, so its row must survive
		// this run.
		houseKeeping.cleanupProcesses();
		assertEquals(1, rows(finished));

		EnvironmentSettingsServiceImpl settings = ServiceRegistry.getServiceInstance("EnvironmentSettingsService",
				EnvironmentSettingsServiceImpl.class);
		Map<String, String> leases = new HashMap<>();
		// The current values are saved so the finally block can put them back.
		leases.put(SUCCESS, settings.getParameterValue(SUCCESS));
		leases.put(FAILURE, settings.getParameterValue(FAILURE));
		Map<String, String> expired = new HashMap<>();
		expired.put(SUCCESS, "0,SECOND");
		expired.put(FAILURE, "0,SECOND");
		settings.changeSettings(expired);
		try {
			// At least two, because other ended processes on the server may also fall due at a
			// zero lease.
			assertTrue(houseKeeping.cleanupProcesses() >= 2);
		} finally {
			// Restored even on failure, so later tests do not run with zero leases.
			settings.changeSettings(leases);
		}
		assertEquals(0, rows(finished));
		assertEquals(0, rows(aborted));
		assertEquals(1, rows(waiting));
		// The history rows must go along with the process row.
		assertEquals(0, ((Number) TestServer.query("select count(*) from ORC_EVENT_PROCESS_TOKEN where EVT_PROCESS = ?",
				finished.getProcessIdentifier())).intValue());
	}

	private static int rows(ProcessIdentifier process) throws Exception {
		return ((Number) TestServer.query("select count(*) from ORC_PROCESS_STATE where PRS_PROCESS_ID = ?",
				process.getProcessIdentifier())).intValue();
	}
}
