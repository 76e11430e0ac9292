/*
 * Subscribes a lambda to the engine's PROCESS.AVAILABLE and PROCESS.INSTALLED alert variables,
 * deploys and undeploys the scenario built by ProcessKpiHandlerTest.scenario, and checks the
 * recorded events. Each event is recorded as the variable, its SOURCE_ID property and its value.
 * The model {kpi-alert:ProcessModell}quick thus appears with true after the deploy and with false
 * after the undeploy. The subscriber is removed in the finally block, so it stops receiving events
 * from the shared server.
 */
package emds.epi.impl.processengine.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.impl.processengine.kpi.ProcessKpiHandlerTest;
import emds.epi.impl.serverstate.TestServer;
import ixvarex.alert.decl.VariableReference;
import ixvarex.alert.server.decl.AlertPublisher;
import ixvarex.alert.server.decl.AlertSubscriber;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * The alert variables PROCESS.AVAILABLE and PROCESS.INSTALLED that the process engine publishes
 * per process model to its subscribers as a scenario is deployed and undeployed.
 */
public class ProcessEngineImplAlertTest {

	@Test
	public void publishesAvailableAndInstalledPerModel() throws Exception {
		TestServer.get();
		AlertPublisher engine = ServiceRegistry.getServiceInstance("ProcessEngine", AlertPublisher.class);
		DeploymentService deployment = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
		// A copy-on-write list, so that adds from the subscriber and reads by the assertions do
		// not interfere if they come from different threads.
		List<String> received = new CopyOnWriteArrayList<String>();
		AlertSubscriber subscriber = (VariableReference variable, Map<VariablePropertyDef, String> properties, Object value) -> received
				.add(variable + " " + properties.get(VariablePropertyDef.SOURCE_ID) + " " + value);
		Set<VariableReference> variables = new HashSet<VariableReference>();
		variables.add(new VariableReference("ProcessEngine", "PROCESS.AVAILABLE"));
		variables.add(new VariableReference("ProcessEngine", "PROCESS.INSTALLED"));
		engine.subscribe(subscriber, variables);
		try {
			deployment.deploy(ProcessKpiHandlerTest.scenario("kpi-alert"));
			// The whole list is the assertion message, so a failure shows every event that
			// arrived.
			assertTrue(received.toString(), received.contains("ProcessEngine:PROCESS.AVAILABLE {kpi-alert:ProcessModell}quick true"));
			assertTrue(received.toString(), received.contains("ProcessEngine:PROCESS.INSTALLED {kpi-alert:ProcessModell}quick true"));
			deployment.undeploy("kpi-alert");
			assertTrue(received.toString(), received.contains("ProcessEngine:PROCESS.AVAILABLE {kpi-alert:ProcessModell}quick false"));
			assertTrue(received.toString(), received.contains("ProcessEngine:PROCESS.INSTALLED {kpi-alert:ProcessModell}quick false"));
			// The list is cleared so that the next check sees only what resendEvents publishes. At
			// that point the undeployed model must not be reported as installed.
			received.clear();
			engine.resendEvents();
			assertFalse(received.toString(), received.contains("ProcessEngine:PROCESS.INSTALLED {kpi-alert:ProcessModell}quick true"));
		} finally {
			engine.unsubscribe(subscriber);
		}
	}
}
