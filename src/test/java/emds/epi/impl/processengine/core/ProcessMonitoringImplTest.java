/*
 * Deploys one scenario, starts three orders whose instances end finished, waiting and aborted, and
 * then checks the monitoring service's queries against them. The queries cover instance lists with
 * filters, paging and counts, the token log, business keys and events, stored messages, the model
 * layout and the runtime state. The three identifiers and the service are static fields, set once
 * before any test runs. The helpers turn each result into a list or string, so that each assertion
 * compares one value.
 */
package emds.epi.impl.processengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.BusinessEventEntry;
import emds.epi.decl.server.processengine.monitor.data.BusinessKeyEntry;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.MessageData;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessInfo;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessModellInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessNodeInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessVariables;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.ProcessRuntimeState;

/**
 * The monitor's queries on the history of a finished, a waiting and an aborted process.
 */
public class ProcessMonitoringImplTest {

	private static final String SCENARIO = "monitor-list";

	/**
	 * The exact text the finished instance's stored message must hold: the amount 5 and customer
	 * ann of the first order.
	 */
	private static final String ORDER = "<order><amount>5</amount><customer>ann</customer></order>";

	private static ProcessMonitoring monitoring;

	private static ProcessIdentifier finished;

	private static ProcessIdentifier waiting;

	private static ProcessIdentifier aborted;

	/**
	 * The three orders differ only in customer and amount: ann with 5, ben with 500 and cid with
	 * -3. Each result goes into the field named after the state its instance is expected to reach.
	 */
	@BeforeClass
	public static void run() throws Exception {
		MonitoredScenario.deploy(SCENARIO, 5);
		finished = MonitoredScenario.order(SCENARIO, "ann", 5);
		waiting = MonitoredScenario.order(SCENARIO, "ben", 500);
		aborted = MonitoredScenario.order(SCENARIO, "cid", -3);
		monitoring = ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class);
	}

	@Test
	public void listsFiltersPagesAndCountsTheInstances() throws Exception {
		ProcessFilter filter = filter(SCENARIO);
		// The helper sorts the states, so the three instances compare as one list whatever order
		// the service returns them in. Ben's waiting instance is the one with state 18, as the key
		// filter below shows.
		assertEquals(Arrays.asList(3, 9, 18), states(monitoring.getProcessInfos(filter)));
		assertEquals(3, monitoring.getProcessInfoCount(filter));
		// With three matching instances, a page of two taken after the first two holds only the
		// last instance, while getCount still reports all three.
		LazyMonitorProcessData page = monitoring.getProcessInfosLazy(filter, null, 2, 2);
		assertEquals(3, page.getCount());
		assertEquals(1, page.getData().size());
		filter.setBusinessKeys(Collections.singletonList(new BusinessKeyEntry("customer", "ben")));
		assertEquals(Arrays.asList(18), states(monitoring.getProcessInfos(filter)));
		// Adding an ORed key with an empty name and no value still leaves only ben's instance in
		// the result.
		BusinessKeyEntry unnamed = new BusinessKeyEntry("", null);
		unnamed.setAssignment("or");
		filter.setBusinessKeys(Arrays.asList(new BusinessKeyEntry("customer", "ben"), unnamed));
		assertEquals(Arrays.asList(18), states(monitoring.getProcessInfosLazy(filter, null, 10, 0).getData()));
		filter = filter(SCENARIO);
		// Clearing only the running flag drops state 18, leaving the finished and aborted
		// instances.
		filter.setRunning(false);
		assertEquals(Arrays.asList(3, 9), states(monitoring.getProcessInfosLazy(filter, null, 10, 0).getData()));
		// For a scenario without instances, every form of the query gives zero, including the
		// count of the lazy page.
		filter = filter("monitor-none");
		assertEquals(0, monitoring.getProcessInfos(filter).size());
		assertEquals(0, monitoring.getProcessInfoCount(filter));
		assertEquals(0, monitoring.getProcessInfosLazy(filter, null, 10, 0).getCount());
	}

	@Test
	public void showsTheTokenLogInFullAndPaged() throws Exception {
		List<ProcessTokenInfo> log = monitoring.getProcessTokenInfo(finished);
		// Activity numbers are compared in log order, unsorted; the last entry's variables include
		// the customer taken from the order.
		assertEquals("[1, 1, 2, 2, 3, 3, 5, 5, 7]", activities(log));
		assertTrue(values(log.get(log.size() - 1).getProcessVariables()).contains("customer=ann"));
		// The paged call with 2 and 3 must return entries 2 to 4 of the full log, here [2, 2, 3].
		assertEquals(activities(log.subList(2, 5)), activities(monitoring.getProcessTokenInfoPaged(finished, 2, 3)));
		// The aborted log shares the first six entries of the finished one and then ends on a
		// different activity.
		assertEquals("[1, 1, 2, 2, 3, 3, 6]", activities(monitoring.getProcessTokenInfo(aborted)));
	}

	@Test
	public void showsTheBusinessKeysAndEvents() throws Exception {
		assertEquals("customer", monitoring.getBusinessKeys(waiting).get(0).getKeyName());
		assertEquals("ben", monitoring.getBusinessKeys(waiting).get(0).getKeyValue());
		// Only one business key, customer, is known for the scenario, even though three instances
		// carry it.
		assertEquals(Arrays.asList("customer"), monitoring.getAllBusinessKeys(new ScenarioIdentifier(SCENARIO)));
		// Looking up the partial value "an" must find ann; other values may be returned too, since
		// only containment is checked.
		assertTrue(monitoring.getAllBusinessKeyValues("customer", "an").contains("ann"));
		List<String> events = new ArrayList<>();
		// Each event becomes its external element plus its direction, and the list is sorted so
		// that the check ignores the order of the events.
		for (BusinessEventEntry event : monitoring.getBusinessEvents(finished)) {
			events.add(event.getExternalElement() + (event.isThrowing() ? " thrown" : " caught"));
		}
		Collections.sort(events);
		assertEquals("[{" + SCENARIO + ":Channel}in caught, {" + SCENARIO + ":Channel}out thrown]", events.toString());
	}

	@Test
	public void showsTheMessageDataAndProperties() throws Exception {
		String message = null;
		// Takes the message reference among the variables of the finished log's second entry; if
		// several variables are references, the last one wins.
		for (ProcessVariables variable : monitoring.getProcessTokenInfo(finished).get(1).getProcessVariables()) {
			if (variable.isMessageReference()) {
				message = variable.getValue();
			}
		}
		MessageData data = monitoring.getMessageData(message);
		assertEquals(ORDER, new String(data.getContent(), data.getEncoding()));
		// The properties query must return the same properties that come with the full message
		// data.
		assertEquals(data.getMessageProps(), monitoring.getMessageProperties(message));
		// A limit equal to the content's byte length still returns the whole message.
		assertEquals(ORDER, new String(monitoring.getMessageDataWithLimit(message, data.getContent().length).getContent(), data.getEncoding()));
		try {
			// A limit of 5 bytes is below the message's length, so the call must throw; reaching
			// fail means it returned.
			monitoring.getMessageDataWithLimit(message, 5);
			fail("a message over the limit was shown");
		} catch (EpiBaseException e) {
			// An unknown message reference yields null rather than an exception; this check runs
			// only after the expected exception was caught.
			assertNull(monitoring.getMessageData("persistent:none"));
		}
	}

	@Test
	public void showsTheModelsOfTheScenarioAndTheirLayout() throws Exception {
		List<MonitorProcessModellInfo> models = monitoring.getProcessModellsForScenario(new ScenarioIdentifier(SCENARIO));
		assertEquals(1, models.size());
		assertEquals("{" + SCENARIO + ":ProcessModell}watch", models.get(0).getModellIdentifier());
		assertEquals(3, models.get(0).getProcessVariables().size());
		// The version tag comes from the finished instance, so the layout is read for the model
		// version that instance ran on.
		String version = monitoring.getProcessInfosForProcess(finished).getVersionTag();
		List<ProcessNodeInfo> nodes = monitoring.getProcessModellInfo(new ScenarioIdentifier(SCENARIO),
				models.get(0).getModellIdentifier(), version);
		assertEquals(7, nodes.size());
		// The start node comes first; its x and y print as decimals while width and height print
		// without a fraction.
		assertEquals("Start 20.0,100.0 40x40", nodes.get(0).getName() + " " + nodes.get(0).getX() + "," + nodes.get(0).getY()
				+ " " + nodes.get(0).getWidth() + "x" + nodes.get(0).getHeight());
	}

	@Test
	public void showsTheRuntimeStateOfAnInstance() throws Exception {
		// The runtime state is queried inside a runtime context, which the finally block closes
		// even when an assertion fails.
		RuntimeContextHandle context = RuntimeContext.createContext(false);
		try {
			ProcessRuntimeState state = monitoring.getProcessRuntimeState(waiting);
			assertEquals(1, state.getStartEvent());
			// The waiting instance's event variables must hold an entry named MSG.
			assertTrue(state.getEventVariables().getProperties().containsKey("MSG"));
		} finally {
			context.close();
		}
	}

	/**
	 * Sets all five status flags for the scenario, so the filter matches every instance there
	 * until a test clears a flag.
	 */
	private static ProcessFilter filter(String scenario) {
		ProcessFilter filter = new ProcessFilter();
		filter.setRunning(true);
		filter.setWarning(true);
		filter.setSuccessfull(true);
		filter.setAborted(true);
		filter.setPaused(true);
		filter.setProcessScenario(new ScenarioIdentifier(scenario));
		return filter;
	}

	/**
	 * Sorts the states so that comparisons ignore the order in which the service lists the
	 * instances.
	 */
	private static List<Integer> states(List<MonitorProcessInfo> infos) {
		List<Integer> states = new ArrayList<>();
		for (MonitorProcessInfo info : infos) {
			states.add(info.getProcessState());
		}
		Collections.sort(states);
		return states;
	}

	/**
	 * Unlike states, keeps the log order, so any change in the order of the entries fails the
	 * comparison.
	 */
	private static String activities(List<ProcessTokenInfo> log) {
		List<Integer> activities = new ArrayList<>();
		for (ProcessTokenInfo entry : log) {
			activities.add(entry.getActivity());
		}
		return activities.toString();
	}

	/**
	 * Renders each variable as key=value so that a test can search the result with contains.
	 */
	private static String values(List<ProcessVariables> variables) {
		List<String> values = new ArrayList<>();
		for (ProcessVariables variable : variables) {
			values.add(variable.getKey() + "=" + variable.getValue());
		}
		return values.toString();
	}
}
