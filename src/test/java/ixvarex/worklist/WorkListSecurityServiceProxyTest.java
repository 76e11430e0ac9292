/*
 * Runs the worklist administration proxy against the worklist that the test server serves over
 * HTTP. The test configures the proxy, deploys the "worklist-admin" scenario, adds a handling
 * permission, and links and then unlinks an escalation rule. It then aborts a submitted entry and
 * checks each effect through the proxy or the failed channel.
 */
package ixvarex.worklist;

import static ixvarex.worklist.WorklistScenario.deploy;
import static ixvarex.worklist.WorklistScenario.sent;
import static ixvarex.worklist.WorklistScenario.submit;
import static ixvarex.worklist.WorklistScenario.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.serverstate.TestServer;
import ixvarex.worklist.model.EscalationRule;
import ixvarex.worklist.model.HandlingPermission;

/**
 * The administration calls reach the worklist that the server serves over HTTP.
 */
public class WorkListSecurityServiceProxyTest {

	@Test
	public void administrationCallsReachTheServedWorklist() throws Exception {
		WorkListSecurityServiceProxy proxy = ServiceRegistry.getServiceInstance("WorkListAdministrationService", WorkListSecurityServiceProxy.class);
		// This must come before any proxy call, because the element carries the test server's HTTP
		// port, the /worklist path and the admin user.
		proxy.loadConfiguration(WorklistScenario.endpoint());
		deploy("worklist-admin");
		// For the id worklist-admin this gives {worklist-admin:HumanInteraction}approve.
		String approve = type("worklist-admin", "approve");
		proxy.createHandlingPermission(new HandlingPermission("worklist-admin-anna", approve, "anna"));
		assertEquals(List.of("anna"), proxy.getAllowedCredentials(approve));
		assertTrue(proxy.getAllTypes().stream().anyMatch(t -> t.toString().startsWith(approve)));
		proxy.createEscalationRule(new EscalationRule("worklist-admin-late", "late"));
		proxy.registerEscalationRuleForWorklistType("worklist-admin-late", approve);
		proxy.removeEscalationRuleForWorklistType("worklist-admin-late", approve);
		// Registering the one rule and then removing it leaves the type with no rules, so the list
		// is empty.
		assertEquals(List.of(), proxy.getEscalationRulesForType(approve));

		proxy.abortItem(submit("worklist-admin", "order.xml"));
		// The aborted entry's process writes to the failed channel, and the wait passes once
		// exactly one file is there.
		assertTrue(TestServer.await(() -> sent("worklist-admin", "failed") == 1));
	}
}
