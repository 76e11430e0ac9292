/*
 * Moves database rows selected by a cutoff timestamp, covering process data, messages with their
 * pages, and message lists, into zip files, deleting each moved row on the same connection. Each
 * public method computes the cutoff from compressAfter, streams rows through a paged query, and
 * starts a new temporary zip whenever a row's sub directory differs from the previous row's.
 * Deletions are committed only once the zip holding those rows is finished. On any failure the
 * open temporary zip is discarded and uncommitted deletions are rolled back.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Duration;
import emds.util.SQLStatementRepository;
import emds.util.file.DirectoryZipUtil;
import emds.util.jdbc.PagedStatement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.zip.ZipOutputStream;

/**
 * Moves old process data, messages and message lists from the database into
 * zip files, one zip file per sub directory, and deletes the moved rows.
 */
public class DBToFileCompressor {

	/**
	 * Clears minutes and seconds but leaves milliseconds untouched, in the default time zone; for
	 * example 14:37:25.400 becomes 14:00:00.400.
	 */
	private final GregorianCalendar roundTimestampToHour(long timestampInMillis) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(timestampInMillis);
		calendar.set(GregorianCalendar.MINUTE, 0);
		calendar.set(GregorianCalendar.SECOND, 0);
		return calendar;
	}

	/**
	 * All statements are looked up by key once, when the class is initialised; the methods below
	 * bind the cutoff as parameter 1 of the select statements and the row id as parameter 1 of the
	 * delete statements.
	 */
	static final String SQL_SELECT_MESSAGES = SQLStatementRepository
			.get("emds.epi.impl.processengine.archive.DBToFileCompressor.SQL_SELECT_MESSAGES");

	static final String SQL_SELECT_MESSAGE_DATA = SQLStatementRepository
			.get("emds.epi.impl.processengine.archive.DBToFileCompressor.SQL_SELECT_MESSAGE_DATA");
	static final String SQL_DELETE_MESSAGE_DATA = SQLStatementRepository
			.get("emds.epi.impl.processengine.archive.DBToFileCompressor.SQL_DELETE_MESSAGE_DATA");

	static final String SQL_SELECT_PAGES = SQLStatementRepository
			.get("emds.epi.impl.processengine.archive.DBToFileCompressor.SQL_SELECT_PAGES");
	static final String SQL_DELETE_PAGES = SQLStatementRepository
			.get("emds.epi.impl.processengine.archive.DBToFileCompressor.SQL_DELETE_PAGES");

	static final String SQL_SELECT_PROCESSES = SQLStatementRepository
			.get("emds.epi.impl.processengine.archive.DBToFileCompressor.SQL_SELECT_PROCESSES");

	static final String SQL_SELECT_PROCESS_DATA = SQLStatementRepository
			.get("emds.epi.impl.processengine.archive.DBToFileCompressor.SQL_SELECT_PROCESS_DATA");
	static final String SQL_DELETE_PROCESS_DATA = SQLStatementRepository
			.get("emds.epi.impl.processengine.archive.ProcessContentArchiver.SQL_DELETE_PROCESS_DATA");

	static final String SQL_SELECT_MESSAGE_LIST_INFO = SQLStatementRepository
			.get("emds.epi.impl.processengine.archive.DBToFileCompressor.SQL_SELECT_MESSAGE_LIST_INFO");
	static final String SQL_SELECT_MESSAGE_LIST_DATA = SQLStatementRepository
			.get("emds.epi.impl.processengine.archive.DBToFileCompressor.SQL_READ_MESSAGELIST_DATA");
	static final String SQL_DELETE_MESSAGE_LIST_DATA = SQLStatementRepository
			.get("emds.epi.impl.processengine.archive.DBToFileCompressor.SQL_DELETE_MESSAGE_LIST_DATA");

	/**
	 * The age subtracted from the current time to get the cutoff timestamp passed to every select.
	 */
	private Duration compressAfter;
	private RuntimeDatabaseService dbService;

	/**
	 * The constructor always overwrites this default; it is also the number of rows processed
	 * before a select is re-run.
	 */
	private int bucketSize = 1000;

	/**
	 * The database service is fetched from the registry once here and shared by all three move
	 * methods, each of which takes and releases its own "archive" connection.
	 */
	public DBToFileCompressor(Duration compressAfter, int bucketSize) {
		this.compressAfter = compressAfter;
		this.bucketSize = bucketSize;
		this.dbService = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance("DatabaseService",
				RuntimeDatabaseService.class);
	}

	/**
	 * Reads process id, timestamp and content from columns 1 to 3 and writes each row as an
	 * "<id>.xml.zip" entry in the zip for its sub directory.
	 */
	public void moveProcessDataFromDBToZipFiles(File processZipDirectory) throws EpiBaseException {
		Connection connection = dbService.getConnection("archive");

		PagedStatement selectProcessData = null;
		int fetchCount = 0;

		PreparedStatement deleteProcessData = null;
		ResultSet processDataSet = null;

		long diffMillis = compressAfter.getMillis();
		long maxTimestamp = System.currentTimeMillis() - diffMillis;

		// Because the cutoff is truncated to the hour, calls within the same hour bind almost the
		// same timestamp.
		GregorianCalendar maxTimestampRounded = roundTimestampToHour(maxTimestamp);

		Timestamp dateBefore = new Timestamp(maxTimestampRounded.getTimeInMillis());

		DirectoryZipUtil zipUtil = null;
		ZipOutputStream zipOutput = null;

		try {
			selectProcessData = new PagedStatement(connection, SQL_SELECT_PROCESS_DATA, bucketSize, true);

			deleteProcessData = connection.prepareStatement(SQL_DELETE_PROCESS_DATA);

			selectProcessData.setTimestamp(1, dateBefore);
			processDataSet = selectProcessData.executeQuery(ResultSet.TYPE_FORWARD_ONLY, 1);

			String oldSubDir = null;
			while (processDataSet.next()) {

				String processId = processDataSet.getString(1);
				String subDirectory = ArchiveFileHelper.getSubDirectory(processDataSet.getTimestamp(2));

				// Only consecutive rows with the same sub directory share a zip; on the first row
				// oldSubDir is null, so a zip is always opened.
				if (!subDirectory.equals(oldSubDir)) {
					zipOutput = closeZipFile(zipUtil, zipOutput);

					// Commits the deletions of rows already written to the zip just finished, so a
					// later failure cannot roll them back while their data sits in a completed
					// file.
					connection.commit();
					// open new file
					oldSubDir = subDirectory;

					zipUtil = createZipUtil(processZipDirectory, subDirectory);

					zipOutput = zipUtil.openTemporaryZip(true);
				}

				String baseName = ArchiveFileHelper.normalizeName(processId);
				InputStream processContent = processDataSet.getBinaryStream(3);
				String entryName = baseName + ".xml.zip";
				zipUtil.addEntryToZipStream(entryName, processContent, zipOutput);

				// The delete runs after the entry is written, so a row is removed only if its
				// content reached the zip stream.
				deleteProcessData.setString(1, processId);
				deleteProcessData.executeUpdate();

				fetchCount++;

				// Deleted rows are gone for this connection's own transaction, so re-running the
				// query with the same cutoff does not return them again. With a bucket size of
				// zero or less the counter never matches and the query is never re-run.
				if (bucketSize == fetchCount) {
					// fetch again
					fetchCount = 0;
					ResourceHelper.close(processDataSet);

					selectProcessData.setTimestamp(1, dateBefore);
					processDataSet = selectProcessData.executeQuery();
				}
			}

			// The last zip is finished before the final commit, in the same order as at each sub
			// directory change.
			processDataSet.close();
			processDataSet = null;

			// close last zip file.
			zipOutput = closeZipFile(zipUtil, zipOutput);

			// all process archived, commit deletions
			connection.commit();
		} catch (Exception e) {
			// Closes the partial stream and removes its temporary file, so only fully finished
			// zips remain on disk.
			ResourceHelper.close(zipOutput);
			if (zipUtil != null)
				zipUtil.deleteTemporaryFileOnError();
			// A failing rollback is ignored so that the original exception is the cause of the
			// TechnicalException.
			try {
				connection.rollback();
			} catch (SQLException e1) {
			}
			throw new TechnicalException("failed to delete process data", e, true);
		} finally {
			// Closing here as well covers the failure path, since processDataSet is set to null
			// only after a successful close.
			ResourceHelper.close(processDataSet);
			ResourceHelper.close(selectProcessData);
			ResourceHelper.close(deleteProcessData);
			dbService.releaseConnection(connection);
		}
	}

	/**
	 * Names the zip file after the sub directory and places it directly in the given directory.
	 */
	private DirectoryZipUtil createZipUtil(File processZipDirectory, String subDirectory) {
		String zipfileName = ArchiveFileHelper.getZipFileName(subDirectory);

		File zipFile = new File(processZipDirectory, zipfileName);

		DirectoryZipUtil zipUtil = new DirectoryZipUtil(zipFile);
		return zipUtil;

	}

	/**
	 * Returns null so callers can clear their stream variable in one assignment; with a null
	 * stream, as on the first row, nothing happens and zipUtil may be null.
	 */
	private ZipOutputStream closeZipFile(DirectoryZipUtil zipUtil, ZipOutputStream zipOutput) throws IOException {
		if (zipOutput != null) {
			zipOutput.close();
			zipOutput = null;
			zipUtil.finishTemporaryZip();
		}
		return zipOutput;
	}

	/**
	 * For each message, writes its content, properties and all its pages into the zip for its sub
	 * directory, then deletes both the message row and its page rows.
	 */
	public void moveMessagesFromDBToZipFiles(File messageZipDirectory) throws EpiBaseException {
		Connection connection = dbService.getConnection("archive");

		PagedStatement selectMessageData = null;
		int fetchCount = 0;

		PreparedStatement deleteMessageData = null;
		PreparedStatement selectPages = null, deletePages = null;

		long diffMillis = compressAfter.getMillis();
		long maxTimestamp = System.currentTimeMillis() - diffMillis;

		GregorianCalendar maxTimestampRounded = roundTimestampToHour(maxTimestamp);

		Timestamp dateBefore = new Timestamp(maxTimestampRounded.getTimeInMillis());

		DirectoryZipUtil zipUtil = null;
		ZipOutputStream zipOutput = null;

		try {
			selectMessageData = new PagedStatement(connection, SQL_SELECT_MESSAGE_DATA, bucketSize, true);

			selectPages = connection.prepareStatement(SQL_SELECT_PAGES);

			deleteMessageData = connection.prepareStatement(SQL_DELETE_MESSAGE_DATA);
			deletePages = connection.prepareStatement(SQL_DELETE_PAGES);

			selectMessageData.setTimestamp(1, dateBefore);
			ResultSet msgSet = selectMessageData.executeQuery(ResultSet.TYPE_FORWARD_ONLY, 1);

			String oldSubDir = null;
			while (msgSet.next()) {

				String messageId = msgSet.getString(1);

				String subDirectory = ArchiveFileHelper.getSubDirectory(msgSet.getTimestamp(2));

				if (!subDirectory.equals(oldSubDir)) {
					zipOutput = closeZipFile(zipUtil, zipOutput);

					connection.commit();
					// open new file
					oldSubDir = subDirectory;

					zipUtil = createZipUtil(messageZipDirectory, subDirectory);

					zipOutput = zipUtil.openTemporaryZip(true);
				}

				String baseName = ArchiveFileHelper.normalizeName(messageId);

				InputStream msgContent = msgSet.getBinaryStream(3);
				// A null content column is skipped, so such a message gets no ".data.zip" entry.
				if (msgContent != null) {
					String entryName = baseName + ".data.zip";
					zipUtil.addEntryToZipStream(entryName, msgContent, zipOutput);
				}

				// The properties are read as a byte array and always written as
				// "<id>.prop.xml.zip".
				byte[] propdata = msgSet.getBytes(4);
				String entryName = baseName + ".prop.xml.zip";
				zipUtil.addEntryToZipStream(entryName, new ByteArrayInputStream(propdata), zipOutput);

				// pages;
				selectPages.setString(1, messageId);
				// Pages are read on the same connection while msgSet is still open, once per
				// message.
				ResultSet msgPageSet = selectPages.executeQuery();

				while (msgPageSet.next()) {
					String pageId = msgPageSet.getString(1);
					String pageType = msgPageSet.getString(2);

					// For message "M1", page "3" of type "tif" gives the entry "M1_3_tif.opg",
					// where "M1" is the normalized name.
					entryName = baseName + "_" + pageId + "_" + pageType + ".opg";
					InputStream pageData = msgPageSet.getBinaryStream(3);
					zipUtil.addEntryToZipStream(entryName, pageData, zipOutput);

				}
				msgPageSet.close();

				deleteMessageData.setString(1, messageId);
				deleteMessageData.executeUpdate();

				// Pages are deleted by message id after the message row, within the same
				// uncommitted transaction.
				deletePages.setString(1, messageId);
				deletePages.executeUpdate();

				fetchCount++;

				if (bucketSize == fetchCount) {
					// fetch again
					fetchCount = 0;
					ResourceHelper.close(msgSet);

					selectMessageData.setTimestamp(1, dateBefore);
					msgSet = selectMessageData.executeQuery();
				}
			}

			// After the loop, msgSet refers to the result set from the latest re-run, so this
			// closes the one that is still open.
			msgSet.close();

			// close last zip file.
			zipOutput = closeZipFile(zipUtil, zipOutput);

			connection.commit();
		} catch (Exception e) {
			ResourceHelper.close(zipOutput);
			if (zipUtil != null)
				zipUtil.deleteTemporaryFileOnError();
			try {
				connection.rollback();
			} catch (SQLException e1) {
			}
			throw new TechnicalException("failed to delete messages", e, true);
		} finally {
			ResourceHelper.close(selectMessageData);
			ResourceHelper.close(selectPages);
			ResourceHelper.close(deleteMessageData);
			ResourceHelper.close(deletePages);

			dbService.releaseConnection(connection);
		}
	}

	/**
	 * Same flow as the process data move, writing each message list from column 3 as a
	 * "<id>.msglist.xml" entry.
	 */
	public void moveMessageListsFromDBToZipFiles(File messageZipDirectory) throws EpiBaseException {
		Connection connection = dbService.getConnection("archive");

		PagedStatement selectMessageListData = null;
		int fetchCount = 0;

		PreparedStatement deleteMessageListData = null;
		ResultSet msgListSet = null;

		long diffMillis = compressAfter.getMillis();
		long maxTimestamp = System.currentTimeMillis() - diffMillis;

		GregorianCalendar maxTimestampRounded = roundTimestampToHour(maxTimestamp);

		Timestamp dateBefore = new Timestamp(maxTimestampRounded.getTimeInMillis());

		DirectoryZipUtil zipUtil = null;
		ZipOutputStream zipOutput = null;

		try {
			selectMessageListData = new PagedStatement(connection, SQL_SELECT_MESSAGE_LIST_DATA, bucketSize, true);

			deleteMessageListData = connection.prepareStatement(SQL_DELETE_MESSAGE_LIST_DATA);

			selectMessageListData.setTimestamp(1, dateBefore);
			msgListSet = selectMessageListData.executeQuery(ResultSet.TYPE_FORWARD_ONLY,
					1);

			String oldSubDir = null;
			while (msgListSet.next()) {

				String messageListId = msgListSet.getString(1);
				String subDirectory = ArchiveFileHelper.getSubDirectory(msgListSet.getTimestamp(2));

				if (!subDirectory.equals(oldSubDir)) {
					zipOutput = closeZipFile(zipUtil, zipOutput);

					connection.commit();
					// open new file
					oldSubDir = subDirectory;

					zipUtil = createZipUtil(messageZipDirectory, subDirectory);

					zipOutput = zipUtil.openTemporaryZip(true);
				}

				// Unlike the other two methods, this entry name carries no ".zip" suffix.
				String entryName = ArchiveFileHelper.normalizeName(messageListId) + ".msglist.xml";
				InputStream processContent = msgListSet.getBinaryStream(3);
				zipUtil.addEntryToZipStream(entryName, processContent, zipOutput);

				deleteMessageListData.setString(1, messageListId);
				deleteMessageListData.executeUpdate();

				fetchCount++;

				if (bucketSize == fetchCount) {
					// fetch again
					fetchCount = 0;
					ResourceHelper.close(msgListSet);

					selectMessageListData.setTimestamp(1, dateBefore);
					msgListSet = selectMessageListData.executeQuery();
				}
			}

			msgListSet.close();
			msgListSet = null;

			// close last zip file.
			zipOutput = closeZipFile(zipUtil, zipOutput);

			// all message lists archived, commit deletions
			connection.commit();
		} catch (Exception e) {
			ResourceHelper.close(zipOutput);
			if (zipUtil != null)
				zipUtil.deleteTemporaryFileOnError();
			try {
				connection.rollback();
			} catch (SQLException e1) {
			}
			// The rollback has already undone every deletion since the last commit, so rows in the
			// discarded zip stay in the database.
			throw new TechnicalException("failed to delete message lists", e, true);
		} finally {

			ResourceHelper.close(msgListSet);
			ResourceHelper.close(selectMessageListData);
			ResourceHelper.close(deleteMessageListData);

			dbService.releaseConnection(connection);
		}
	}

}
