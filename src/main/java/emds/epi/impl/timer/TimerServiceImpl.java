package emds.epi.impl.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.queuing.ObjectSerializer;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * The timer jobs of one quality of service. Registering and removing a job take effect when the
 * current unit of work commits; the jobs of the persistent service are stored in ORC_TIMER_JOB in
 * that unit of work and registered again when the server starts, so that a firing missed while the
 * server was down happens at its start.
 */
class TimerServiceImpl implements TimerService {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	/** Delay before a job whose execution or firing failed runs again. */
	static final long RETRY_DELAY = 5000L;

	private static final String SQL_INSERT = "insert into ORC_TIMER_JOB (JOB_ID, TIMING_NAME, NODE_ID, NEXT_EXECUTION, JOB, TIMING) "
			+ "values (?, ?, ?, ?, ?, ?)";

	private static final String SQL_DELETE = "delete from ORC_TIMER_JOB where JOB_ID = ?";

	private static final String SQL_UPDATE = "update ORC_TIMER_JOB set NEXT_EXECUTION = ? where JOB_ID = ?";

	private static final String SQL_SELECT = "select JOB_ID, TIMING_NAME, NEXT_EXECUTION, JOB, TIMING from ORC_TIMER_JOB "
			+ "where NODE_ID = ?";

	private final TimerFactoryImpl factory;

	private final QualityOfService qualityOfService;

	private final boolean persistent;

	/**
	 * The key of the pending changes in the unit of work. There is one per quality of service, so
	 * the services do not share them.
	 */
	private final String pendingName;

	/** The registered jobs by identifier; guarded by the lock of the factory. */
	final Map<String, JobEntry> jobs = new HashMap<String, JobEntry>();

	TimerServiceImpl(TimerFactoryImpl factory, QualityOfService qualityOfService) {
		this.factory = factory;
		this.qualityOfService = qualityOfService;
		this.persistent = qualityOfService == QualityOfService.PERSISTENT;
		this.pendingName = TimerServiceImpl.class.getName() + "." + qualityOfService;
	}

	public void registerTimerJob(TimerJob job, Timing timing) throws EpiBaseException {
		register(job, null, timing);
	}

	/**
	 * The timing is also registered under its name at the factory, unless one is registered there
	 * already.
	 */
	public void registerTimerJob(TimerJob job, QName timingName, Timing timing, TimingDesc description)
			throws EpiBaseException {
		factory.registerTimingIfAbsent(timingName, description, timing);
		register(job, timingName, timing);
	}

	/**
	 * True if the job is registered, including what the current unit of work registered and removed.
	 */
	public boolean checkJobExistence(String jobIdentifier) throws EpiBaseException {
		boolean exists;
		synchronized (factory.lock) {
			exists = jobs.containsKey(jobIdentifier);
		}
		PendingJobs pending = RuntimeContext.obtainContext().getContextObject(pendingName, PendingJobs.class);
		// A change of the current unit of work overrides what is registered: a pending removal
		// (null) gives false, a pending registration true.
		if (pending != null && pending.changes.containsKey(jobIdentifier)) {
			exists = pending.changes.get(jobIdentifier) != null;
		}
		return exists;
	}

	public void unRegisterTimerEvent(String jobIdentifier) throws EpiBaseException {
		RuntimeContext context = RuntimeContext.obtainContext();
		if (persistent) {
			deleteRow(context, jobIdentifier);
		}
		// A later change to the same identifier in one unit of work replaces the earlier one.
		pending(context).changes.put(jobIdentifier, null);
	}

	private void register(TimerJob job, QName timingName, Timing timing) throws EpiBaseException {
		Date next = timing.getNextExecution(new Date());
		// A timing that fires no more also removes a job already registered under the same
		// identifier.
		if (next == null) {
			logger.fine("Timer job " + job.getIdentifier() + " is not registered, its timing fires no more");
			unRegisterTimerEvent(job.getIdentifier());
			return;
		}
		RuntimeContext context = RuntimeContext.obtainContext();
		JobEntry entry = new JobEntry(job, timingName, timing, next.getTime());
		if (persistent) {
			// Deleting first lets a job registered again under its identifier replace its row
			// instead of adding a second one.
			deleteRow(context, job.getIdentifier());
			insertRow(context, entry);
		}
		pending(context).changes.put(job.getIdentifier(), entry);
	}

	private PendingJobs pending(RuntimeContext context) {
		PendingJobs pending = context.getContextObject(pendingName, PendingJobs.class);
		if (pending == null) {
			pending = new PendingJobs();
			context.addContextObject(pendingName, pending);
		}
		return pending;
	}

	/**
	 * Removes every job that follows the named timing.
	 */
	void unRegisterByTiming(QName timingName) throws EpiBaseException {
		List<String> identifiers = new ArrayList<String>();
		synchronized (factory.lock) {
			for (JobEntry entry : jobs.values()) {
				if (timingName.equals(entry.timingName)) {
					identifiers.add(entry.job.getIdentifier());
				}
			}
		}
		for (String identifier : identifiers) {
			unRegisterTimerEvent(identifier);
		}
	}

	/**
	 * Runs the job in a unit of work of this quality of service and schedules its next firing.
	 * A failed job runs again after a delay if it asks for it, else the firing is skipped.
	 */
	void fire(final JobEntry entry) {
		final String identifier = entry.job.getIdentifier();
		// Counts from the later of the planned and the current time. A job planned at 1000 and
		// fired at 4000 asks the timing from 4000, not 1000.
		Date nextDate = entry.timing.getNextExecution(new Date(Math.max(entry.next, System.currentTimeMillis())));
		long next = nextDate == null ? -1 : nextDate.getTime();
		Exception failure = null;
		RuntimeContextHandle handle = RuntimeContext.createContext(false, qualityOfService);
		try {
			entry.job.execute();
			if (persistent) {
				// Stored in the unit of work of the job, so a rollback of the job also keeps the
				// old stored firing.
				storeNext(RuntimeContext.obtainContext(), identifier, next);
			}
			handle.commit();
		} catch (Exception e) {
			handle.rollback();
			failure = e;
		} finally {
			handle.close();
		}
		if (failure != null) {
			if (entry.job.reExecuteOnError()) {
				logger.log(Level.WARNING, "Timer job " + identifier + " failed, it runs again in " + RETRY_DELAY + " ms: "
						+ entry.job.getDescription(), failure);
				// Only the firing in memory moves. The stored firing stays as it was, so after a
				// restart the job fires at start.
				next = System.currentTimeMillis() + RETRY_DELAY;
			} else {
				logger.log(Level.WARNING, "Timer job " + identifier + " failed, this firing is skipped: "
						+ entry.job.getDescription(), failure);
				if (persistent) {
					final long skippedTo = next;
					// Runs in a unit of work of its own, since the one of the job was rolled back.
					Exception e = RuntimeContext.executeWithoutException(
							() -> storeNext(RuntimeContext.obtainContext(), identifier, skippedTo));
					if (e != null) {
						logger.log(Level.WARNING, "Failed to store the next firing of timer job " + identifier, e);
					}
				}
			}
		}
		synchronized (factory.lock) {
			entry.running = false;
			// Applies only if the entry was neither replaced nor removed while it fired. A newer
			// registration keeps its own firing.
			if (jobs.get(identifier) == entry) {
				if (next < 0) {
					jobs.remove(identifier);
				} else {
					entry.next = next;
				}
			}
			// Wakes the scheduler to reconsider this job and its wait.
			factory.lock.notifyAll();
		}
	}

	/**
	 * Registers the stored jobs of this node again.
	 */
	void restore(RuntimeContext context) throws EpiBaseException {
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			statement = context.getContextObject("DATABASECONTEXT", Connection.class).prepareStatement(SQL_SELECT);
			statement.setString(1, BaseNodeData.getNodeId());
			result = statement.executeQuery();
			// Entries go in directly, not through a unit of work. This runs from startupContainer,
			// before the scheduler starts.
			synchronized (factory.lock) {
				while (result.next()) {
					// Rows without a timing name give jobs that follow no timing and are never
					// paused.
					String timingName = result.getString(2);
					try {
						JobEntry entry = new JobEntry((TimerJob) ObjectSerializer.fromBytes(result.getBytes(4)),
								timingName == null ? null : QName.valueOf(timingName),
								(Timing) ObjectSerializer.fromBytes(result.getBytes(5)), result.getLong(3));
						jobs.put(result.getString(1), entry);
					} catch (TechnicalException e) {
						logger.log(Level.SEVERE, "Stored timer job " + result.getString(1)
								+ " cannot be restored, it stays in the database", e);
					}
				}
				factory.lock.notifyAll();
			}
		} catch (SQLException e) {
			throw new TechnicalException("Failed to read the stored timer jobs", e, true);
		} finally {
			ResourceHelper.close(result);
			ResourceHelper.close(statement);
		}
	}

	/* the table of the persistent jobs */

	private void insertRow(RuntimeContext context, JobEntry entry) throws EpiBaseException {
		byte[] job;
		byte[] timing;
		try {
			job = ObjectSerializer.toBytes(entry.job);
			timing = ObjectSerializer.toBytes(entry.timing);
		} catch (TechnicalException e) {
			logger.log(Level.WARNING, "Timer job " + entry.job.getIdentifier()
					+ " kept in memory only, it cannot be stored", e);
			// The entry is still registered, but any old row was already deleted, so the job is
			// gone at the next start.
			return;
		}
		PreparedStatement statement = null;
		try {
			statement = context.getContextObject("DATABASECONTEXT", Connection.class).prepareStatement(SQL_INSERT);
			statement.setString(1, entry.job.getIdentifier());
			statement.setString(2, entry.timingName == null ? null : entry.timingName.toString());
			statement.setString(3, BaseNodeData.getNodeId());
			statement.setLong(4, entry.next);
			statement.setBytes(5, job);
			statement.setBytes(6, timing);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new TechnicalException("Failed to store timer job " + entry.job.getIdentifier(), e, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}

	private void deleteRow(RuntimeContext context, String identifier) throws EpiBaseException {
		PreparedStatement statement = null;
		try {
			statement = context.getContextObject("DATABASECONTEXT", Connection.class).prepareStatement(SQL_DELETE);
			statement.setString(1, identifier);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new TechnicalException("Failed to remove timer job " + identifier, e, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Stores the next firing of the job, or removes the job if it fires no more (next < 0).
	 */
	private void storeNext(RuntimeContext context, String identifier, long next) throws EpiBaseException {
		if (next < 0) {
			deleteRow(context, identifier);
			return;
		}
		PreparedStatement statement = null;
		try {
			statement = context.getContextObject("DATABASECONTEXT", Connection.class).prepareStatement(SQL_UPDATE);
			statement.setLong(1, next);
			statement.setString(2, identifier);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new TechnicalException("Failed to store the next firing of timer job " + identifier, e, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}

	/**
	 * A registered job with its timing and next firing.
	 */
	static final class JobEntry {

		final TimerJob job;

		/** The name of the timing whose pause and resume the job follows, or null. */
		final QName timingName;

		final Timing timing;

		/** Next firing in milliseconds; guarded by the lock of the factory. */
		long next;

		boolean running = false;

		JobEntry(TimerJob job, QName timingName, Timing timing, long next) {
			this.job = job;
			this.timingName = timingName;
			this.timing = timing;
			this.next = next;
		}
	}

	/**
	 * What one unit of work registered (entry) and removed (null) by job identifier, applied when
	 * it commits.
	 */
	private final class PendingJobs extends TransactionAdapter {

		final Map<String, JobEntry> changes = new HashMap<String, JobEntry>();

		@Override
		public void commit() throws EpiBaseException {
			synchronized (factory.lock) {
				for (Map.Entry<String, JobEntry> change : changes.entrySet()) {
					// Null marks a removal.
					if (change.getValue() == null) {
						jobs.remove(change.getKey());
					} else {
						jobs.put(change.getKey(), change.getValue());
					}
				}
				factory.lock.notifyAll();
			}
			// Cleared after applying, so the same object applied again does not repeat these
			// changes.
			changes.clear();
		}

		@Override
		public void rollback() {
			changes.clear();
		}
	}
}
