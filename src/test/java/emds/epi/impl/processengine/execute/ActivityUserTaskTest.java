/*
 * Deploys the worklist scenario and submits two orders as worklist entries. The user anna starts
 * the first entry, which is then completed with a comment; that must reach the approved channel
 * and the order's response file. The second entry is aborted, which must send one message to the
 * failed channel.
 */
package emds.epi.impl.processengine.execute;

import static ixvarex.worklist.WorklistScenario.deploy;
import static ixvarex.worklist.WorklistScenario.sent;
import static ixvarex.worklist.WorklistScenario.submit;
import static ixvarex.worklist.WorklistScenario.user;
import static ixvarex.worklist.WorklistScenario.worklist;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import emds.epi.impl.serverstate.TestServer;

/**
 * A user task submits a worklist entry; completing it continues the token with the result,
 * aborting it takes the error path.
 */
public class ActivityUserTaskTest {

	@Test
	public void completionContinuesTheTokenAndFailureTakesTheErrorPath() throws Exception {
		deploy("worklist-task");
		String completed = submit("worklist-task", "approve.xml");
		// The entry is started by a user before it is completed with result 1 and the comment.
		worklist().startEntry(completed, user("anna"));
		worklist().completeEntry(completed, 1, "Approve", Map.of("comment", "fine"));
		assertTrue(TestServer.await(() -> sent("worklist-task", "approved") == 1));
		File response = TestServer.folder("channels/worklist-task/orders/response/approve.txt");
		// Existence is checked before reading inside the polled condition, so the read does not
		// run while the response file is still absent.
		assertTrue(TestServer.await(() -> response.exists() && Files.readString(response.toPath()).contains("comment=fine")));

		worklist().abortEntry(submit("worklist-task", "reject.xml"), "rejected");
		assertTrue(TestServer.await(() -> sent("worklist-task", "failed") == 1));
	}
}
