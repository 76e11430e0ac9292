/*
 * Deploys the run-calls scenario once for the class and runs its model calc with a variable x,
 * both through ProcessEngineImpl and through ProcessMonitoringImpl. Per the assertions, an x of 20
 * or 30 gives "big", an x of 1 gives "small", and a negative x matches no condition, so the call
 * fails. A timeout too short for an x of 5 also fails. A process created inside a runtime context
 * is found again by its identifier and then reaches state 3.
 */
package emds.epi.impl.processengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.serverstate.TestServer;

/**
 * Processes created and executed by call: synchronously, with and without a timeout, through the
 * monitor, and asynchronously, found again by their identifier.
 */
public class ProcessEngineImplTest {

	/**
	 * The model's name as a QName string in the form {namespace}local. CALC is the reference built
	 * from the same string, so both ways of calling address one model.
	 */
	private static final String MODELL = "{run-calls:ProcessModell}calc";

	private static final Reference<ProcessModell> CALC = ReferenceFactory.createReferenceFromQName(QName.valueOf(MODELL),
			ProcessModell.class);

	private static ProcessEngineImpl engine;

	@BeforeClass
	public static void deploy() throws Exception {
		TestServer.get();
		try (InputStream in = ProcessEngineImplTest.class.getResourceAsStream("/scenarios/run-calls.xml")) {
			ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class).deploy(in.readAllBytes());
		}
		engine = ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngineImpl.class);
	}

	@Test
	public void executesAProcessAndReturnsItsVariables() throws Exception {
		assertEquals("big 20", engine.executeProcess("test", 1, CALC, 1, x(20)).getVariable("result"));
		// The same call with a timeout of 5000 returns the result for an x of 1.
		assertEquals("small 1", engine.executeProcess("test", 1, CALC, 1, x(1), 5000).getVariable("result"));
		assertEquals("big 30", ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoringImpl.class)
				.executeProcess(MODELL, x(30)).getVariable("result"));
	}

	@Test
	public void failsWhenTheProcessFailsOrOutlastsTheTimeout() throws Exception {
		try {
			engine.executeProcess("test", 1, CALC, 1, x(-1));
			fail("no path for a negative x");
		} catch (TechnicalException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("None of the conditions was evaluated to true"));
		}
		try {
			// With a timeout of 200, the process for an x of 5 has not ended in time. The
			// exception carries a general execution error message, which is compared in full.
			engine.executeProcess("test", 1, CALC, 1, x(5), 200);
			fail("returned before the process ended");
		} catch (TechnicalException e) {
			assertEquals("An error occurred during the execution of the process", e.getMessage());
		}
	}

	@Test
	public void createsAProcessThatIsFoundByItsIdentifier() throws Exception {
		String id;
		// The creation runs in a context of its own and is committed before the close. If the
		// creation throws, the finally block closes the context without a commit.
		RuntimeContextHandle handle = RuntimeContext.createContext(false);
		try {
			id = engine.createProcessInstance("test", CALC, 1, x(2), null, null, null, true, null, false, false, false,
					false, null, null).getProcessIdentifier();
			handle.commit();
		} finally {
			handle.close();
		}
		// The lookup uses a second context, so it finds the instance through the committed
		// identifier.
		handle = RuntimeContext.createContext(false);
		try {
			ProcessInstance instance = engine.getProcessInstanceByExtID(id);
			assertEquals(CALC, instance.getProcessModell());
			// The root token is asserted not to have ended, which means the process is still
			// running when it is looked up.
			assertFalse(instance.getRootToken().isEnded());
			handle.commit();
		} finally {
			handle.close();
		}
		// Polls the process's row until its state becomes 3.
		assertTrue(TestServer.await(() -> ((Number) TestServer.query(
				"select PRS_STATE from ORC_PROCESS_STATE where PRS_PROCESS_ID = ?", id)).intValue() == 3));
	}

	/**
	 * Builds a LocalVars container that holds only the variable x.
	 */
	private static VariableContainer x(int x) {
		VariableContainer variables = new LocalVars();
		variables.setVariable("x", x);
		return variables;
	}
}
