package emds.epi.impl.processengine.core.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.ProcessTokenEventLog;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This writer flushes the internal queue memory for the generated protocol
 * If there is some idle time the persistence is asked to check for buckets waiting too long
 */
public class ProcessEventWriter extends Thread {
	/**
	 * This thread takes log buckets from the queue and writes them. When the queue stays empty, it
	 * asks the persistence to hand over buckets that have waited too long.
	 */
	private static Logger logger = Logger.getLogger("emds.epi");
	
	static final String SQL_INSERT_PROCESS_EVENT = SQLStatementRepository.get("emds.epi.impl.processengine.core.monitor.ProcessEventWriter.SQL_INSERT_EVENT_PROCESS_TOKEN");
	
	/* queue where the log buckets are stored */
	private LinkedBlockingQueue<ProcessLogBucket> blockingQueue;
	
	/* persistence handle of that class */
	private ProcessLogPersistence logPersistence;
	
	/* control variable for thread termination, set when we should shutdown */
	private transient boolean isRunning = true;
	
	/**
	 * Constructor
	 * @param logPersistence
	 * @param blockingQueue
	 */
	public ProcessEventWriter(final ProcessLogPersistence logPersistence, final LinkedBlockingQueue<ProcessLogBucket> blockingQueue) {
		this.blockingQueue = blockingQueue;
		this.logPersistence = logPersistence;
	}
	
	/**
	 * Internal handling of database stuff
	 * @param dataLogToWrite
	 */
	private static void intPushChangesToDatabase(final List<ProcessTokenEventLog> dataLogToWrite) {
		// exclusive new context for this database
		final RuntimeContextHandle handle = RuntimeContext.createContext(false);
		try {
			pushChangesToDatabase(dataLogToWrite);
			// The list is cleared only after a successful commit, so an empty bucket means it was
			// written.
			handle.commit();
			dataLogToWrite.clear();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to write process log entries", e);
			// discard the transaction; on database errors (also a connection that cannot be opened)
			// the entries stay in the list for the next attempt
			handle.rollback();
			// Entries are kept for another attempt only on EpiBaseException (SQL errors arrive as
			// TechnicalException) or IllegalStateException.
			if (!(e instanceof EpiBaseException) && !(e instanceof IllegalStateException)) {
				// entries that cannot be written at all are dropped so the queue can drain
				dataLogToWrite.clear();
			}
		}
		finally {
			handle.close();
		}		
	}

	/**
	 * Writes the complete queue data into the database
	 * @param dataLogToWrite
	 */
	public static void pushChangesToDatabase(final List<ProcessTokenEventLog> dataLogToWrite) throws EpiBaseException, RuntimeException {
		Connection connection = null;
		
		PreparedStatement statement = null;
		
		try {
			// The connection belongs to the current runtime context, so a context must be open.
			// Only the statement is closed here.
			connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			statement = connection.prepareStatement(SQL_INSERT_PROCESS_EVENT);

			// insert each value into the database
			for (ProcessTokenEventLog entry : dataLogToWrite) {
				statement.setLong(1, entry.getOrderCol());
				statement.setTimestamp(2, new Timestamp(entry.getDate().getTime()));
				statement.setInt(3, entry.getEventType());
				statement.setInt(4, entry.getEventSource());
				statement.setInt(5, entry.getEventAction());
				statement.setString(6,  entry.getProcessID());
				statement.setString(7, entry.getTokenID());
				statement.setInt(8, entry.getActivity());
				// The info value is limited to 255 characters.
				statement.setString(9, truncateValue(entry.getInfoField(), 255));
				statement.setString(10, entry.getProcessModell());
				statement.setString(11, entry.getOrchestraLink() != null ? entry.getOrchestraLink().getURN() : null);
				statement.setInt(12, entry.getCompleteShapshot());
				statement.setBytes(13, entry.getVarLog());
				statement.setInt(14, entry.getUseVarLog());
				statement.addBatch();
			}
			// All entries go in one batch. The list is not cleared here; the caller decides what
			// happens to it.
			statement.executeBatch();
		}
		catch (SQLException sql) {
			logger.log(Level.SEVERE, "Failed to write process log to database", sql);
			throw new TechnicalException("Failed to write logdata", sql, true);
		}
		finally {
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Make sure we fit into the database
	 * @param value
	 */
	private static String truncateValue(String value, int columnLength) {
		// Keeps columnLength-16 characters and appends the 13-character marker. For example, 300
		// characters with columnLength 255 become 239 + 13 = 252 characters. columnLength must be
		// at least 16.
		if (value != null && value.length() > columnLength) {
			return value.substring(0, columnLength-16) + "..(truncated)";
		}
		return value;
	}
	
	@Override
	public void run() {
		setName("ProcessEventWriter");
		// Any Throwable, including an interrupt while polling, only ends the current pass of the
		// loop.
		while (true) {
			ProcessLogBucket value = null;
			
			try {
				// wait max 2 seconds for the next bucket so a shutdown request is noticed
				value = blockingQueue.poll(2000, TimeUnit.MILLISECONDS);
				if (value != null) {
					intPushChangesToDatabase(value.getProcessLogCache());
					
					// entries that could not be written are queued again
					if (value.size() > 0) {
						// A failed bucket goes back to the tail of the queue. Shutdown waits until
						// the queue is empty, so a bucket that keeps failing keeps this thread
						// running.
						blockingQueue.add(value);
					}
				}
				else {
					// we have a timeout and this leads into a check if we have any items to persist
					logPersistence.checkBucketOverTime();
				}
				
				// it is important to close the thread after all other queued items are consumed
				if (!isRunning && blockingQueue.size() == 0) {
					return;
				}
			}
			catch (Throwable e) {
				// loop must run for ever 
			}
		}
	}
	
	/**
	 * Will be called upon the logClass close 
	 */
	public void shutdownThread() {
		// simply set the control variable to false, which will lead to a shutdown of the daemon when all queued
		// items are handled by the consumer
		isRunning = false;
	}
}
