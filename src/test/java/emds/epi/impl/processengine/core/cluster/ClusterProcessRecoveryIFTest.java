/*
 * Runs the recovery scenario on the cluster test server and lets one order stop on node1. It then
 * recovers that token through the cluster's recovery service: it reads the token's local
 * variables, sets ok to true and passes them back. After that, the process must send once and
 * reach state 3.
 */
package emds.epi.impl.processengine.core.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.monitor.ProcessRecoveryIF;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.Value;
import emds.epi.impl.cluster.ClusterTestServer;
import emds.epi.impl.processengine.RecoveryTestScenario;
import emds.epi.impl.serverstate.TestServer;

/**
 * The recovery of the cluster reads and recovers a failed token through a command to the node of
 * its process.
 */
public class ClusterProcessRecoveryIFTest {

	@Test
	public void recoversAFailedTokenOnTheNodeOfItsProcess() throws Exception {
		ClusterTestServer.get();
		RecoveryTestScenario scenario = new RecoveryTestScenario("recovery.xml", "cluster-recovery");
		scenario.order("check-in", "<order><ok>no</ok></order>");
		// The order carries ok=no, so one instance ends up with state 10; the boolean from await
		// is asserted.
		assertTrue(TestServer.await(() -> scenario.count(10) == 1));
		ProcessIdentifier process = scenario.instances(10).get(0);
		assertEquals("node1", process.getNode());
		ProcessRecoveryIF recovery = ServiceRegistry.getServiceInstance("ProcessRecoveryIF", ProcessRecoveryIF.class);
		// The registry must return the cluster variant, so the calls below go to the node of the
		// process.
		assertTrue(recovery instanceof ClusterProcessRecoveryIF);
		LocalVariablesResult variables = recovery.getLocalVariables(process, "");
		// The variables read are changed in place and passed back, so only ok differs from what
		// the token held.
		variables.getLocalVars().put("ok", new Value("true", "Boolean"));
		recovery.recoverProcessToken(process, "", variables);
		assertTrue(TestServer.await(() -> scenario.sent() == 1 && scenario.count(3) == 1));
	}
}
