package emds.epi.impl.deployment;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.deployment.JobDetail;
import emds.epi.decl.server.deployment.LifeCycleJob;
import emds.epi.decl.server.deployment.ScenarioLifeCycleManager;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the life cycle jobs on a background thread, one after the other in the order they were
 * registered: each run of executeJob in a unit of work of its own, again and again until it returns
 * false. A job that fails with a repeatable TechnicalException is tried again later, after the
 * other jobs; any other failure drops it. Persistent jobs are stored in ORC_DEPLOYMENT_LIFECYCLE_JOB when they
 * are registered (in the caller's unit of work), deleted when done, and reloaded by
 * aquireReloadFromDatabase when the server starts. A job is handed to the thread only when the unit
 * of work that registered it commits. While jobs are pending they decide whether their scenarios
 * may be deployed.
 */
public class ScenarioLifeCycleManagerImpl implements ScenarioLifeCycleManager {
	private static Logger logger = Logger.getLogger("emds.epi");

	private static final String SQL_INSERT = "insert into ORC_DEPLOYMENT_LIFECYCLE_JOB (DLJ_ID, DLJ_CLASS, DLJ_SCENARIO, DLJ_PROCESS_MODELL, DLJ_SNAPSHOT, DLJ_EXT_COL1, DLJ_EXT_COL2, DLJ_TARGET_NODE, DLJ_CREATED) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String SQL_DELETE = "delete from ORC_DEPLOYMENT_LIFECYCLE_JOB where DLJ_ID = ?";

	private static final String SQL_SELECT = "select DLJ_ID, DLJ_CLASS, DLJ_SCENARIO, DLJ_PROCESS_MODELL, DLJ_SNAPSHOT, DLJ_EXT_COL1, DLJ_EXT_COL2, DLJ_TARGET_NODE from ORC_DEPLOYMENT_LIFECYCLE_JOB where DLJ_TARGET_NODE = ? order by DLJ_CREATED, DLJ_ID";

	/** milliseconds before a job that failed is tried again */
	private static final long RETRY_DELAY = 5000;

	/** the jobs not yet done, in the order they run; the running job stays first until done */
	private final LinkedList<LifeCycleJob> pending = new LinkedList<LifeCycleJob>();

	private Thread worker;

	private volatile boolean running;


	/**
	 * Stores a persistent job in the unit of work of the caller (or in one of its own) and hands the
	 * job to the background thread when that unit of work commits.
	 */
	public void registerLifeCycleJob(final LifeCycleJob job) throws EpiBaseException {
		// Passing true joins the caller's unit of work when there is one; the commit and close are
		// then left to the caller.
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		try {
			if (job.isPersistent()) {
				if (job.getJobIdentifier() == null) {
					// The identifier is needed before storing: it is the row key, and enqueue uses
					// it to drop duplicates.
					job.setJobIdentifier(UUID.randomUUID().toString());
				}
				store(job);
			}
			// Enqueued only after the commit. A registration that is rolled back never runs, and
			// the thread never runs a job whose row is not yet committed.
			RuntimeContext.obtainContext().addPostProcessing(() -> enqueue(job));
			handle.commit();
		} catch (EpiBaseException | RuntimeException e) {
			handle.rollback();
			throw e;
		} finally {
			handle.close();
		}
	}


	public boolean isDeploymentPossible(String scenarioIdentifier, List<String> resultReasons) {
		boolean possible = true;
		// Every job is asked, without stopping at the first refusal, so that all reasons are
		// collected. The copy lets jobs be asked without holding the lock.
		for (LifeCycleJob job : pendingJobs()) {
			if (!job.isDeploymentPossible(scenarioIdentifier, resultReasons)) {
				possible = false;
			}
		}
		return possible;
	}


	/**
	 * Returns the scenarios of the pending jobs that run on the node (jobs that name no scenario,
	 * having no JobDetail, are left out).
	 */
	public Set<String> getScenarioPendingOnNode(String node) {
		Set<String> result = new HashSet<String>();
		for (LifeCycleJob job : pendingJobs()) {
			if (node.equals(job.getTargetNode())) {
				JobDetail details = job.getJobDetails();
				if (details != null && details.getScenario() != null) {
					result.add(details.getScenario());
				}
			}
		}
		return result;
	}


	/**
	 * Hands the stored jobs of this node that are not pending yet to the background thread.
	 */
	public void aquireReloadFromDatabase() throws EpiBaseException {
		List<LifeCycleJob> jobs = new ArrayList<LifeCycleJob>();
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
					Connection.class);
			statement = connection.prepareStatement(SQL_SELECT);
			// Only the jobs of this node are loaded, in the order they were created; DLJ_ID breaks
			// ties.
			statement.setString(1, BaseNodeData.getNodeId());
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// The stored class needs a no-argument constructor.
				LifeCycleJob job = (LifeCycleJob) Class.forName(resultSet.getString(2)).getDeclaredConstructor()
						.newInstance();
				job.intintializeByJobDetail(new JobDetail(resultSet.getString(3), resultSet.getString(4),
						resultSet.getLong(5), resultSet.getString(6), resultSet.getString(7), resultSet.getString(8)));
				job.setJobIdentifier(resultSet.getString(1));
				jobs.add(job);
			}
			handle.commit();
		} catch (ReflectiveOperationException | SQLException e) {
			handle.rollback();
			throw new TechnicalException("Failed to reload the life cycle jobs", e, true);
		} catch (EpiBaseException | RuntimeException e) {
			handle.rollback();
			throw e;
		} finally {
			ResourceHelper.close(resultSet);
			ResourceHelper.close(statement);
			handle.close();
		}
		// Enqueued after the commit. Jobs already pending keep their place, so a second reload
		// adds nothing.
		for (LifeCycleJob job : jobs) {
			enqueue(job);
		}
	}


	/**
	 * The jobs run the same in every operation mode.
	 */
	public void setOperationMode(int operationMode) {
	}


	public void resetOperationMode() {
	}


	/**
	 * Starts the background thread that runs the jobs.
	 */
	public synchronized void start() {
		running = true;
		worker = new Thread(this::runJobs, "ScenarioLifeCycleManager");
		worker.setDaemon(true);
		worker.start();
	}


	/**
	 * Stops the background thread after the step it runs; the pending jobs are kept.
	 */
	public synchronized void stop() {
		if (!running) {
			return;
		}
		// Cleared before the notify, so a woken worker sees it and returns. The worker is not
		// interrupted; a running step finishes first.
		running = false;
		synchronized (pending) {
			pending.notifyAll();
		}
		try {
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		worker = null;
	}


	/**
	 * Adds the job to the end of the pending jobs unless a job with its identifier is pending.
	 */
	private void enqueue(LifeCycleJob job) {
		synchronized (pending) {
			// Jobs without an identifier are never treated as duplicates.
			if (job.getJobIdentifier() != null) {
				for (LifeCycleJob other : pending) {
					if (job.getJobIdentifier().equals(other.getJobIdentifier())) {
						return;
					}
				}
			}
			pending.add(job);
			pending.notifyAll();
		}
	}


	private List<LifeCycleJob> pendingJobs() {
		synchronized (pending) {
			return new ArrayList<LifeCycleJob>(pending);
		}
	}


	private void runJobs() {
		while (running) {
			LifeCycleJob job;
			synchronized (pending) {
				while (running && pending.isEmpty()) {
					try {
						pending.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!running) {
					return;
				}
				// The job stays first while it runs, so enqueue sees it and a reload does not add
				// it twice.
				job = pending.getFirst();
			}
			Boolean done = runStep(job);
			// False leaves the job first, so it runs again in the next round.
			synchronized (pending) {
				if (done == null) {
					// failed, to be tried again after the other jobs
					pending.remove(job);
					// Moved behind the other jobs. The wait ends early when a job is enqueued or
					// stop is called.
					pending.addLast(job);
					try {
						pending.wait(RETRY_DELAY);
					} catch (InterruptedException e) {
						return;
					}
				}
				else if (done) {
					pending.remove(job);
				}
			}
		}
	}


	/**
	 * Runs executeJob once in a unit of work; a persistent job that is done is deleted in it.
	 *
	 * @return true when the job is done (or dropped), false when it must run again, null when it
	 *         failed and is to be tried again later
	 */
	private Boolean runStep(final LifeCycleJob job) {
		final boolean[] again = new boolean[1];
		try {
			RuntimeContext.execute(() -> {
				again[0] = job.executeJob();
				// Deleted in the same unit of work as the last step, so the step's work and the
				// removal of the row commit together.
				if (!again[0] && job.isPersistent()) {
					delete(job);
				}
			});
			return !again[0];
		} catch (TechnicalException e) {
			if (e.canRepeatAction()) {
				logger.log(Level.WARNING, "Life cycle job " + describe(job) + " failed; it is tried again later", e);
				return null;
			}
			logger.log(Level.SEVERE, "Life cycle job " + describe(job) + " failed and is dropped", e);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Life cycle job " + describe(job) + " failed and is dropped", e);
		}
		if (job.isPersistent()) {
			// A dropped job is deleted in a unit of work of its own, so it is not reloaded at the
			// next start.
			Exception failure = RuntimeContext.executeWithoutException(() -> delete(job));
			if (failure != null) {
				logger.log(Level.SEVERE, "Failed to delete the life cycle job " + describe(job), failure);
			}
		}
		return true;
	}


	private static String describe(LifeCycleJob job) {
		return job.getClass().getName() + (job.getJobIdentifier() == null ? "" : " " + job.getJobIdentifier());
	}


	private static void store(LifeCycleJob job) throws TechnicalException {
		// A persistent job must supply a JobDetail; its fields fill the columns.
		JobDetail details = job.getJobDetails();
		PreparedStatement statement = null;
		try {
			Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
					Connection.class);
			statement = connection.prepareStatement(SQL_INSERT);
			statement.setString(1, job.getJobIdentifier());
			statement.setString(2, job.getClass().getName());
			statement.setString(3, details.getScenario());
			statement.setString(4, details.getProcessModell());
			statement.setLong(5, details.getSnapshot());
			statement.setString(6, details.getExtCol1());
			statement.setString(7, details.getExtCol2());
			statement.setString(8, details.getTargetNode());
			// The creation time orders the jobs when they are reloaded.
			statement.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new TechnicalException("Failed to store the life cycle job " + describe(job), e, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}


	private static void delete(LifeCycleJob job) throws TechnicalException {
		PreparedStatement statement = null;
		try {
			Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
					Connection.class);
			statement = connection.prepareStatement(SQL_DELETE);
			statement.setString(1, job.getJobIdentifier());
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new TechnicalException("Failed to delete the life cycle job " + describe(job), e, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}
}
