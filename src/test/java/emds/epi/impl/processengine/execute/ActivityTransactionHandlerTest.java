/*
 * Deploys the booking scenario once for both tests. One test drops four orders in sequence and
 * checks the running totals of booked and duplicate outputs. The other runs the XA model with a
 * good amount and then a bad one, reading the process token event table. It checks that the start,
 * attach and prepare events carry one transaction id, and that the failing run is canceled.
 */
package emds.epi.impl.processengine.execute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import emds.epi.impl.serverstate.TestServer;

/**
 * A business transaction is opened once until it is undone; a model that asks for XA runs in one
 * global transaction, which its sub-process joins, and which is rolled back when it fails.
 */
public class ActivityTransactionHandlerTest {

	private static final String SCENARIO = "transaction-book";

	@BeforeClass
	public static void deploy() throws Exception {
		Scenarios.deploy("transaction-book.xml");
	}

	@Test
	public void transactionIsOpenedOnceUntilItIsUndone() throws Exception {
		// The counts are totals over shared folders, so these calls must stay in this order. A
		// second A counts as a duplicate, a cancelled B adds to neither count, and a later B is
		// booked, bringing booked to 2.
		book("a1", "<order><id>A</id></order>", 1, 0);
		book("a2", "<order><id>A</id></order>", 1, 1);
		book("b1", "<order><id>B</id><cancel>yes</cancel></order>", 1, 1);
		book("b2", "<order><id>B</id></order>", 2, 1);
	}

	@Test
	public void xaModelRunsInOneGlobalTransaction() throws Exception {
		Scenarios.drop(SCENARIO, "xa-in", "good", "<order><amount>5</amount></order>");
		assertTrue(TestServer.await(() -> Scenarios.count(SCENARIO, "xa", 3) == 1 && event("xa", "Global transaction prepared %") != null
				&& event("xa-check", "Attach %") != null));
		String started = (String) event("xa", "Global transaction started: %");
		// The id is the suffix from TA: onward, which the attach event of xa-check and the prepare
		// event of xa must repeat exactly.
		String transaction = started.substring(started.indexOf("TA:"));
		assertEquals("Attach process instance to global transaction: " + transaction, event("xa-check", "Attach %"));
		assertEquals("Global transaction prepared for commit: " + transaction, event("xa", "Global transaction prepared %"));

		Scenarios.drop(SCENARIO, "xa-in", "bad", "<order><amount>-5</amount></order>");
		assertTrue(TestServer.await(() -> Scenarios.count(SCENARIO, "xa", 9) == 1 && event("xa", "Global transaction canceled: %") != null));
	}

	private static void book(String name, String order, int booked, int duplicate) throws Exception {
		Scenarios.drop(SCENARIO, "in", name, order);
		// Waits for the reply to this order before counting, so that the counts include its
		// outcome.
		assertTrue(TestServer.await(() -> !Scenarios.response(SCENARIO, "in", name).isEmpty()));
		assertEquals(booked, Scenarios.sent(SCENARIO, "booked").length);
		assertEquals(duplicate, Scenarios.sent(SCENARIO, "duplicate").length);
	}

	/**
	 * info is a SQL LIKE pattern in which % matches the rest of the text; the model column holds
	 * identifiers in the {scenario:ProcessModell}name form.
	 */
	private static Object event(String model, String info) throws Exception {
		return TestServer.query("select EVT_INFO from ORC_EVENT_PROCESS_TOKEN where EVT_PROCESSMODELL = ? and EVT_INFO like ?",
				"{" + SCENARIO + ":ProcessModell}" + model, info);
	}
}
