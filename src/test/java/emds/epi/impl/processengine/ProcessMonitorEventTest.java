package emds.epi.impl.processengine;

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
 * The history of the processes as the trace mode of their model says, written in the unit of work
 * of each step or by the writer threads.
 */
public class ProcessMonitorEventTest {

	@Test
	public void writesTheHistoryAsTheTraceModeSays() throws Exception {
		// log level 0: the server's trace mode 1, which logs only the start
		MonitoredScenario.deploy("monitor-start", 0);
		// Only the start is logged, so one entry.
		assertEquals(1, entries(MonitoredScenario.order("monitor-start", "gus", 5)));
		// log level 5: trace mode 4, each step with its process and local variables
		MonitoredScenario.deploy("monitor-trace", 5);
		ProcessIdentifier process = MonitoredScenario.order("monitor-trace", "hal", 5);
		// Nine entries, one for each step, and each of them carries a variable log.
		assertEquals(9, entries(process));
		assertEquals(9, ((Number) TestServer.query("select count(*) from ORC_EVENT_PROCESS_TOKEN where EVT_PROCESS = ? "
				+ "and EVT_VARLOG is not null", process.getProcessIdentifier())).intValue());

		EnvironmentSettingsServiceImpl settings = ServiceRegistry.getServiceInstance("EnvironmentSettingsService",
				EnvironmentSettingsServiceImpl.class);
		Map<String, String> writers = new HashMap<>();
		// With a writer thread the history is written after the step, so the count is awaited, not
		// read at once.
		writers.put("ProcessEngine.process.log.threads", "1");
		writers.put("ProcessEngine.process.log.queue.time", "100");
		settings.changeSettings(writers);
		try {
			ProcessIdentifier written = MonitoredScenario.order("monitor-trace", "ida", 5);
			assertTrue(TestServer.await(() -> entries(written) == 9));
		} finally {
			// Runs in finally, so the null values are applied even when the await fails.
			writers.replaceAll((name, value) -> null);
			settings.changeSettings(writers);
		}
	}

	private static int entries(ProcessIdentifier process) throws Exception {
		return ((Number) TestServer.query("select count(*) from ORC_EVENT_PROCESS_TOKEN where EVT_PROCESS = ?",
				process.getProcessIdentifier())).intValue();
	}
}
