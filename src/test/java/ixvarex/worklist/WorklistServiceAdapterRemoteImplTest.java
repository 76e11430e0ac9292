package ixvarex.worklist;

import static ixvarex.worklist.WorklistScenario.deploy;
import static ixvarex.worklist.WorklistScenario.deployment;
import static ixvarex.worklist.WorklistScenario.sent;
import static ixvarex.worklist.WorklistScenario.submit;
import static ixvarex.worklist.WorklistScenario.user;
import static ixvarex.worklist.WorklistScenario.worklist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.serverstate.TestServer;

/**
 * With the remote adapter in place of the embedded one, the user task jobs reach the worklist that
 * the server serves over HTTP: deploying installs the types, a completed entry continues the
 * process, an aborted one takes the error path, undeploying removes the types.
 */
public class WorklistServiceAdapterRemoteImplTest {

	@Test
	public void userTasksReachTheWorklistOverHttp() throws Exception {
		WorklistServiceAdapterRemoteImpl remote = new WorklistServiceAdapterRemoteImpl();
		remote.loadConfiguration(WorklistScenario.endpoint());
		// Keep the adapter that was registered before, so the finally block can put it back even
		// when an assertion fails.
		Object embedded = ServiceRegistry.getServiceInstance(WorklistServiceAdapter.NAME, Object.class);
		ServiceRegistry.registerService(WorklistServiceAdapter.NAME, remote);
		try {
			deploy("worklist-remote");
			// Deploying installs the scenario's worklist types; undeploying at the end must bring
			// the count back to 0.
			assertEquals(4, WorklistServiceAdapterEmbeddedImplTest.types("worklist-remote"));
			String completed = submit("worklist-remote", "approve.xml");
			// The entry has to be started before it can be completed.
			worklist().startEntry(completed, user("anna"));
			worklist().completeEntry(completed, 1, "Approve", Map.of("comment", "fine"));
			// The process continues after the callback, so wait for its message rather than assert
			// at once.
			assertTrue(TestServer.await(() -> sent("worklist-remote", "approved") == 1));
			worklist().abortEntry(submit("worklist-remote", "reject.xml"), "rejected");
			assertTrue(TestServer.await(() -> sent("worklist-remote", "failed") == 1));
			deployment().undeploy("worklist-remote");
			assertEquals(0, WorklistServiceAdapterEmbeddedImplTest.types("worklist-remote"));
		} finally {
			ServiceRegistry.registerService(WorklistServiceAdapter.NAME, embedded);
		}
	}
}
