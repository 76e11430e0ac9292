/*
 * Queries archived processes through LongtimeArchiveMonitorImpl with paging, business-key filters,
 * token history, key-value lookup and the overview statistics. A second test restarts an archived
 * process in two ways, from its fetched start state and by the list restart, and counts the files
 * sent to the channel "out". Each test deploys the monitored scenario under an id of its own, so
 * that filtering by scenario sees only that test's processes.
 */
package emds.epi.impl.processengine.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.monitor.data.BusinessKeyEntry;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.epi.impl.processengine.core.MonitoredScenario;
import emds.epi.impl.serverstate.TestServer;

/**
 * The archive's monitor view: queries and statistics of archived processes, and their restart
 * from the archived start state once the runtime has removed them.
 */
public class LongtimeArchiveMonitorImplTest {

	@Test
	public void queriesTheArchiveAndShowsItsStatistics() throws Exception {
		MonitoredScenario.deploy("archive-query", 5);
		// An amount of 5 ends in a finished process. The amount -3 for bob ends in an aborted one,
		// so the archive holds one process of each kind.
		ArchivedScenario.archive("archive-query", "amy", 5);
		ProcessIdentifier aborted = ArchivedScenario.archive("archive-query", "bob", -3);
		ProcessFilter filter = new ProcessFilter();
		filter.setSuccessfull(true);
		filter.setAborted(true);
		filter.setProcessScenario(new ScenarioIdentifier("archive-query"));
		// The third argument caps the page at one row: getData returns one entry while getCount
		// still reports both matches.
		LazyMonitorProcessData page = monitor().getProcessInfosLazy(filter, null, 1, 0);
		assertEquals(2, page.getCount());
		assertEquals(1, page.getData().size());
		filter.setBusinessKeys(Collections.singletonList(new BusinessKeyEntry("customer", "bob")));
		MonitorProcessInfo info = monitor().getProcessInfosLazy(filter, null, 10, 0).getData().get(0);
		// Filtered to customer bob, the single result is the aborted process, and its state is 9.
		assertEquals(aborted.getProcessIdentifier() + " 9", info.getProcessID().getProcessIdentifier() + " " + info.getProcessState());
		// A key entry with an empty name and a null value is joined by "or". The count shows it
		// does not widen the match beyond bob's single process.
		BusinessKeyEntry unnamed = new BusinessKeyEntry("", null);
		unnamed.setAssignment("or");
		filter.setBusinessKeys(Arrays.asList(unnamed, new BusinessKeyEntry("customer", "bob")));
		assertEquals(1, monitor().getProcessInfosLazy(filter, null, 10, 0).getCount());
		List<Integer> activities = new ArrayList<>();
		for (ProcessTokenInfo entry : monitor().getProcessTokenInfo(aborted)) {
			activities.add(entry.getActivity());
		}
		assertEquals(Arrays.asList(1, 1, 2, 2, 3, 3, 6), activities);
		// The prefix "bo" matches only "bob"; "amy" is left out.
		assertEquals(Arrays.asList("bob"), monitor().getAllBusinessKeyValues("customer", "bo"));
		// The overview is rebuilt before it is read. It is expected to count amy's process as
		// finished and bob's as aborted.
		monitor().rebuildProcessOverview();
		ProcessOverviewInfo overview = monitor()
				.getCumulatedInfoForScenarios(Collections.singletonList(new ScenarioIdentifier("archive-query"))).get(0);
		assertEquals("1 finished, 1 aborted", overview.getFinishedProcesses() + " finished, "
				+ overview.getAbortedProcesses() + " aborted");
	}

	@Test
	public void restartsAnArchivedInstanceFromItsStartState() throws Exception {
		MonitoredScenario.deploy("archive-restart", 1);
		// The original run sends one file. The restart from the start state makes it two, and
		// restartPorcesses makes it three.
		ProcessIdentifier process = ArchivedScenario.archive("archive-restart", "cid", 5);
		File out = TestServer.folder("channels/archive-restart/out");
		LocalVariablesResult start = monitor().getProcessStartState(process);
		assertEquals("Message", start.getProcessVars().get("MSG").getType());
		monitor().restartProcessInstance(process, start);
		assertTrue(TestServer.await(() -> TestServer.files(out).length == 2));
		monitor().restartPorcesses(Collections.singletonList(process));
		assertTrue(TestServer.await(() -> TestServer.files(out).length == 3));
		// Every sent file has the same body, including the original one. This shows that both
		// restarts replay the archived start message of customer cid with amount 5.
		for (File sent : TestServer.files(out)) {
			assertEquals("<order><amount>5</amount><customer>cid</customer></order>",
					new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8));
		}
	}

	private static LongtimeArchiveMonitorImpl monitor() {
		return ServiceRegistry.getServiceInstance("LongtimeArchiveMonitor", LongtimeArchiveMonitorImpl.class);
	}
}
