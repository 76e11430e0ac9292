package emds.epi.impl.processengine.execute;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emds.epi.impl.serverstate.TestServer;

/**
 * A parent waits for its sub-process and goes on with its result, or takes its error path when
 * the sub-process fails; a parent that does not wait goes on at once.
 */
public class ActivitySubProcessTest {

	@Test
	public void parentGoesOnWithTheResultOfItsSubProcess() throws Exception {
		Scenarios.deploy("subprocess-call.xml");
		// 500 is graded large by the sub-process, and -5 makes it fail. The fire-in parent does
		// not wait, so its response has a null grade.
		Scenarios.drop("subprocess-call", "in", "large", "<order><amount>500</amount></order>");
		Scenarios.drop("subprocess-call", "in", "negative", "<order><amount>-5</amount></order>");
		Scenarios.drop("subprocess-call", "fire-in", "fired", "<order><amount>5</amount></order>");
		assertTrue(TestServer.await(() -> Scenarios.response("subprocess-call", "in", "large").contains("grade=large")));
		assertTrue(TestServer.await(() -> Scenarios.sent("subprocess-call", "failed").length == 1));
		assertTrue(TestServer.await(() -> Scenarios.response("subprocess-call", "fire-in", "fired").contains("grade=null")));
		// Two sub-processes end in state 3 and the failing one ends in state 9.
		assertTrue(TestServer.await(() -> Scenarios.count("subprocess-call", "grade", 3) == 2
				&& Scenarios.count("subprocess-call", "grade", 9) == 1));
	}
}
