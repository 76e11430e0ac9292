/*
 * Drives the housekeeping archive path of the test server. A monitored scenario is deployed and an
 * instance archived through the ArchivedScenario helper, then the tests inspect the archive
 * tables, the live tables, the message store, the monitoring service and the zip folder. The
 * second test backdates archived rows with direct SQL so the cleanup run treats them as old, and
 * it changes the cleanup setting only for that run.
 */
package emds.epi.impl.processengine.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.MessageData;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessVariables;
import emds.epi.impl.housekeeping.HouseKeepingServiceImpl;
import emds.epi.impl.messagestore.MessagePropertiesImpl;
import emds.epi.impl.processengine.core.MonitoredScenario;
import emds.epi.impl.serverstate.TestServer;

/**
 * The housekeeping archives an ended process with its history and messages before it removes
 * it; old archive data goes to zip files, is still read from there, and is removed in the end.
 */
public class LongtimeArchiveImplTest {

	/**
	 * Setting key for how long archive data is kept; its value is a count and a unit, such as
	 * "30,DAY".
	 */
	private static final String CLEANUP = "Housekeeping.LongtimeArchive.cleanup";

	@Test
	public void archivesTheEndedInstanceWithItsTokensKeysEventsAndMessages() throws Exception {
		MonitoredScenario.deploy("archive-keep", 5);
		ProcessIdentifier process = ArchivedScenario.archive("archive-keep", "ann", 5);
		String id = process.getProcessIdentifier();
		// The live state row is gone, while the business key, the events and the token history are
		// found in the archive.
		assertEquals(0, count("ORC_PROCESS_STATE where PRS_PROCESS_ID = ?", id));
		assertEquals("ann", TestServer.query("select PEK_BUSINESS_KEY from ORC_LTA_PROCESS_EXT_BSNS_KEYS "
				+ "where PEK_PROCESS_ID = ? and PEK_BUSINESS_KEY_NAME = 'customer'", id));
		assertEquals(2, count("ORC_LTA_PROCESS_BUS_EVENT where LPB_PROCESSID = ?", id));
		List<ProcessTokenInfo> log = archive().getProcessTokenInfo(process);
		assertEquals(9, log.size());
		String message = null;
		// The token entry at index 1 is expected to hold the message reference; if several
		// variables are references, the last one wins.
		for (ProcessVariables variable : log.get(1).getProcessVariables()) {
			if (variable.isMessageReference()) {
				message = variable.getValue();
			}
		}
		assertTrue(message, message.startsWith("archive:"));
		// The archive id maps to the removed live id by dropping its first seven characters and
		// its last four: "archive:42abcd" gives "persistent:42".
		assertEquals(0, count("ORC_MESSAGE where MSG_ID = ?", "persistent" + message.substring(7, message.length() - 4)));
		assertEquals(1, count("ORC_LTA_MESSAGE where MES_ID = ?", message));
		// Content and properties of the archived message are still reached through the monitoring
		// service and the message store by the archive id.
		MessageData data = ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class).getMessageData(message);
		assertEquals("<order><amount>5</amount><customer>ann</customer></order>", new String(data.getContent(), data.getEncoding()));
		assertEquals(message, ((MessagePropertiesImpl) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class)
				.getMessageFactory(message).getMessageProperties(message)).getMessageIdentifier());
	}

	@Test
	public void compressesOldDataToZipFilesReadsItThereAndRemovesItAfterTheConfiguredTime() throws Exception {
		MonitoredScenario.deploy("archive-old", 1);
		ProcessIdentifier old = ArchivedScenario.archive("archive-old", "old", 5);
		String expired = ArchivedScenario.archive("archive-old", "expired", 5).getProcessIdentifier();
		// old is backdated 8 days and expired 40, so under the 30-day cleanup only expired is
		// older than the limit; each zip name comes from the sub directory of its backdated time.
		String subDirectory = backdate(old.getProcessIdentifier(), 8);
		File zip = new File(TestServer.folder("archive/processCompressed"), ArchiveFileHelper.getZipFileName(subDirectory));
		File expiredZip = new File(zip.getParentFile(), ArchiveFileHelper.getZipFileName(backdate(expired, 40)));
		// The expired zip is created empty so that its deletion by the cleanup can be observed.
		assertTrue(expiredZip.createNewFile());
		// Reset to 365 days in finally so later tests keep their archived data.
		ArchivedScenario.settings().changeSettings(Collections.singletonMap(CLEANUP, "30,DAY"));
		try {
			ServiceRegistry.getServiceInstance("HouseKeeping", HouseKeepingServiceImpl.class).cleanupArchive();
		} finally {
			ArchivedScenario.settings().changeSettings(Collections.singletonMap(CLEANUP, "365,DAY"));
		}
		// old is compressed: its zip exists and its data rows are gone from the table, yet its
		// token history is still read, now from the zip.
		assertTrue(zip.exists());
		assertEquals(0, count("ORC_LTA_PROCESS_DATA where PRS_PROCESS_ID = ?", old.getProcessIdentifier()));
		assertEquals(1, archive().getProcessTokenInfo(old).size());
		assertFalse(expiredZip.exists());
		assertEquals(0, count("ORC_LTA_PROCESS_STATE where PRS_PROCESS_ID = ?", expired));
	}

	/** Lets the archived process look archived the days ago, and returns the sub directory of that time. */
	private static String backdate(String process, int days) throws Exception {
		// Days become milliseconds, so 8 days give 8*24*3600*1000 = 691,200,000; the final long
		// factor makes the product a long.
		Timestamp time = new Timestamp(System.currentTimeMillis() - days * 24 * 3600 * 1000L);
		String subDirectory = ArchiveFileHelper.getSubDirectory(time);
		// Both the data and the state row get the archive date, and the state row also gets the
		// sub directory, so the archive finds the zip named after it.
		ArchivedScenario.update("update ORC_LTA_PROCESS_DATA set PRS_ARCHIVE_DATE = ? where PRS_PROCESS_ID = ?", time, process);
		ArchivedScenario.update("update ORC_LTA_PROCESS_STATE set PRS_ARCHIVE_DATE = ?, PRS_SUB_DIR = ? where PRS_PROCESS_ID = ?",
				time, subDirectory, process);
		return subDirectory;
	}

	private static LongtimeArchive archive() {
		return ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
	}

	/**
	 * The from text is appended to select count(*) from, and the parameters bind its ? markers;
	 * the result is narrowed through Number to an int.
	 */
	static int count(String from, Object... parameters) throws Exception {
		return ((Number) TestServer.query("select count(*) from " + from, parameters)).intValue();
	}
}
