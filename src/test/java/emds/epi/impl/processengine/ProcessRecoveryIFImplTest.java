/*
 * Exercises manual recovery of tokens held in state 10. Each test starts its own copy of
 * recovery.xml under a new scenario id and sends one order. It waits for exactly one instance in
 * state 10 and recovers it through ProcessRecoveryIF or the monitoring's recovery manager. It then
 * expects one output and one instance in state 3. The edited cases get the variables, change them,
 * and pass the same LocalVariablesResult back to recoverProcessToken.
 */
package emds.epi.impl.processengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.monitor.ProcessRecovery;
import emds.epi.decl.server.processengine.monitor.ProcessRecoveryIF;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.TokenRecoveryData;
import emds.epi.decl.server.processengine.monitor.data.Value;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.core.ProcessMonitoringImpl;
import emds.epi.impl.serverstate.TestServer;

/**
 * A failing token is suspended for manual recovery (state 10), listed, and recovered with edited
 * variables; a token held by a manual recovery event of a volatile model is recovered with edited
 * variables, or skipped; one held on a branch of a gateway is recovered as it is by recovering its
 * process.
 */
public class ProcessRecoveryIFImplTest {

	@Test
	public void recoversAFailedTokenWithEditedVariables() throws Exception {
		RecoveryTestScenario scenario = new RecoveryTestScenario("recovery.xml", "recovery-token");
		scenario.order("check-in", "<order><ok>no</ok></order>");
		// Waiting for state 10 makes sure the token is held before any recovery call is made.
		assertTrue(TestServer.await(() -> scenario.count(10) == 1));
		ProcessIdentifier process = scenario.instances(10).get(0);
		ProcessRecoveryIF recovery = ServiceRegistry.getServiceInstance("ProcessRecoveryIF", ProcessRecoveryIF.class);
		// the lookups run in the caller's unit of work
		RuntimeContextHandle handle = RuntimeContext.createContext(false);
		try {
			assertEquals(1, recovery.getRecoveryList(process).size());
		} finally {
			handle.close();
		}
		LocalVariablesResult variables = recovery.getLocalVariables(process, "");
		assertEquals("false", variables.getLocalVars().get("ok").getValue());
		// Replacing the value in the returned map is enough; recoverProcessToken receives that
		// same object.
		variables.getLocalVars().put("ok", new Value("true", "Boolean"));
		recovery.recoverProcessToken(process, "", variables);
		assertTrue(TestServer.await(() -> scenario.sent() == 1 && scenario.count(3) == 1));
		// A recovered token leaves no row behind in ORC_PROCESS_RECOVERY.
		assertEquals(0, ((Number) TestServer.query("select count(*) from ORC_PROCESS_RECOVERY where PRC_PROCESS_ID = ?",
				process.getProcessIdentifier())).intValue());
	}

	@Test
	public void recoversATokenHeldByAManualRecoveryEventWithEditedVariables() throws Exception {
		RecoveryTestScenario scenario = new RecoveryTestScenario("recovery.xml", "recovery-held-edited");
		scenario.order("hold-in", "<order/>");
		assertTrue(TestServer.await(() -> scenario.count(10) == 1));
		ProcessIdentifier process = scenario.instances(10).get(0);
		ProcessRecoveryIF recovery = ServiceRegistry.getServiceInstance("ProcessRecoveryIF", ProcessRecoveryIF.class);
		// the event has no input: its token has no local variables
		LocalVariablesResult variables = recovery.getLocalVariables(process, "");
		// The empty map shows that only process variables can carry an edit here.
		assertTrue(variables.getLocalVars().isEmpty());
		variables.getProcessVars().put("note", new Value("checked", "String"));
		recovery.recoverProcessToken(process, "", variables);
		assertTrue(TestServer.await(() -> scenario.sent() == 1 && scenario.count(3) == 1));
		File[] responses = TestServer.files(TestServer.folder("channels/recovery-held-edited/hold-in/response"));
		// The response written by the continued process shows the edited process variable reached
		// it.
		assertTrue(new String(Files.readAllBytes(responses[0].toPath()), StandardCharsets.UTF_8).startsWith("note=checked\n"));
	}

	@Test
	public void recoversAHeldVolatileProcess() throws Exception {
		RecoveryTestScenario scenario = new RecoveryTestScenario("recovery.xml", "recovery-held-process");
		scenario.order("split-in", "<order/>");
		assertTrue(TestServer.await(() -> scenario.count(10) == 1));
		ProcessIdentifier process = scenario.instances(10).get(0);
		// Recovers the whole process instead of naming a token, which is how a token held on a
		// gateway branch is freed.
		ServiceRegistry.getServiceInstance("ProcessRecoveryIF", ProcessRecoveryIF.class).recoverProcess(process);
		assertTrue(TestServer.await(() -> scenario.sent() == 1 && scenario.count(3) == 1));
	}

	@Test
	public void skipsATokenHeldByAManualRecoveryEvent() throws Exception {
		RecoveryTestScenario scenario = new RecoveryTestScenario("recovery.xml", "recovery-held");
		scenario.order("hold-in", "<order/>");
		assertTrue(TestServer.await(() -> scenario.count(10) == 1));
		String process = scenario.instances(10).get(0).getProcessIdentifier();
		// The test expects the identifier of this process to start with V:.
		assertTrue(process.startsWith("V:"));
		// The recovery manager takes the plain identifier string rather than a ProcessIdentifier.
		ProcessRecovery recovery = ((ProcessMonitoringImpl) RecoveryTestScenario.monitoring()).getRecoveryManager();
		// The lookup and the skip both run inside RuntimeContext.execute, because the lookup needs
		// an open context, as in the first test.
		RuntimeContext.execute(() -> {
			List<TokenRecoveryData> tokens = recovery.getRecoveryList(process);
			assertEquals(1, tokens.size());
			// The token identifier is taken from the single entry of the list, so the skip targets
			// exactly the held token.
			recovery.skipProcessToken(process, tokens.get(0).getTokenIdentifier(), null, null);
		});
		assertTrue(TestServer.await(() -> scenario.sent() == 1 && scenario.count(3) == 1));
	}
}
