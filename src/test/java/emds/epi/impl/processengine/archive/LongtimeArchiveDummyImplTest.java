/*
 * Registers LongtimeArchiveDummyImpl as the LongtimeArchive, runs one order of the monitored
 * scenario through the housekeeping, and checks three things: the process is gone from the runtime
 * table, the archive table holds nothing, and the archive monitor holds nothing. The finally block
 * registers the previous archive again, so later tests on the shared server get it back.
 */
package emds.epi.impl.processengine.archive;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.impl.processengine.core.MonitoredScenario;

/**
 * With the dummy as the LongtimeArchive, the housekeeping removes ended processes without
 * archiving them.
 */
public class LongtimeArchiveDummyImplTest {

	@Test
	public void housekeepingArchivesNothing() throws Exception {
		MonitoredScenario.deploy("archive-none", 1);
		// The current archive is fetched before the dummy replaces it, so that it can be restored.
		LongtimeArchive archive = ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		ServiceRegistry.registerService("LongtimeArchive", new LongtimeArchiveDummyImpl());
		try {
			ProcessIdentifier process = ArchivedScenario.archive("archive-none", "dot", 5);
			// An amount of 5 lets the process finish normally, so it is one that the housekeeping
			// removes.
			assertEquals(0, LongtimeArchiveImplTest.count("ORC_PROCESS_STATE where PRS_PROCESS_ID = ?", process.getProcessIdentifier()));
			assertEquals(0, LongtimeArchiveImplTest.count("ORC_LTA_PROCESS_STATE where PRS_SCENARIO_ID = ?", "archive-none"));
			ProcessFilter filter = new ProcessFilter();
			filter.setSuccessfull(true);
			filter.setProcessScenario(new ScenarioIdentifier("archive-none"));
			assertEquals(0, ServiceRegistry.getServiceInstance("LongtimeArchiveMonitor", LongtimeArchiveMonitorImpl.class)
					.getProcessInfosLazy(filter, null, 10, 0).getCount());
		} finally {
			ServiceRegistry.registerService("LongtimeArchive", archive);
		}
	}
}
