package emds.epi.impl.processengine.execute;

import static ixvarex.worklist.WorklistScenario.deploy;
import static ixvarex.worklist.WorklistScenario.entries;
import static ixvarex.worklist.WorklistScenario.type;
import static ixvarex.worklist.WorklistScenario.user;
import static ixvarex.worklist.WorklistScenario.worklist;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import emds.epi.impl.serverstate.TestServer;

/**
 * A person who starts an entry type that starts processes starts the process of its human start
 * event, with the values the person entered.
 */
public class HumanStaticTriggerHandlerTest {

	@Test
	public void startingTheEntryTypeStartsTheProcess() throws Exception {
		deploy("worklist-start");
		// carl enters the customer when starting the process, and the process must pass it on to
		// the approve entry it creates.
		worklist().startProcess(type("worklist-start", "request"), Map.of("customer", "Carl"), user("carl"));
		assertTrue(TestServer.await(() -> entries(type("worklist-start", "approve")).stream()
				.anyMatch(entry -> "Carl".equals(entry.getParameters().get("customer")))));
	}
}
