package emds.util.jdbc;

import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Purges rows that are only marked deleted: the deletions registered here run every
 * {@link #INTERVAL_MILLIS} ms in a background thread, each in its own transaction on the
 * connection "default" of the service "DatabaseService". A deletion registered twice (by name,
 * or by its SQL text) runs once.
 */
public class DelayedDeletionManager {
	private static Logger logger = Logger.getLogger("emds.epi.util");

	/** time between two runs of the deletions */
	private static final long INTERVAL_MILLIS = 60000L;

	/**
	 * The single timer and job list are shared by all callers.
	 */
	private static final DelayedDeletionManager instance = new DelayedDeletionManager();

	/**
	 * One deletion.
	 */
	interface Job {
		/** @return the name the deletion is registered under */
		String getName();

		/** runs the deletion; the manager commits afterwards */
		void run(Connection connection) throws SQLException;
	}

	private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();

	private Timer timer;

	private DelayedDeletionManager() {
	}

	public static DelayedDeletionManager getInstance() {
		return instance;
	}

	/**
	 * Registers an SQL statement (without parameters) that deletes the marked rows.
	 */
	public void registerStatement(final String sql) {
		register(new Job() {
			public String getName() {
				return sql;
			}

			public void run(Connection connection) throws SQLException {
				try (Statement statement = connection.createStatement()) {
					statement.executeUpdate(sql);
				}
			}
		});
	}

	public void registerStatement(DelayedBulkDeletion deletion) {
		register(deletion);
	}

	synchronized void register(Job job) {
		// The first job registered under a name is kept; later ones are ignored.
		if (!jobs.containsKey(job.getName())) {
			jobs.put(job.getName(), job);
		}
		if (timer == null) {
			// Created on the first registration. It is a daemon thread, so it does not keep the
			// virtual machine running.
			timer = new Timer("DelayedDeletion", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runJobs();
				}
			}, INTERVAL_MILLIS, INTERVAL_MILLIS);
		}
	}

	/**
	 * Runs every registered deletion once; a failed one is rolled back and logged.
	 */
	void runJobs() {
		RuntimeDatabaseService databaseService = ServiceRegistry.getServiceInstance("DatabaseService",
				RuntimeDatabaseService.class);
		if (databaseService == null) {
			// With no database service yet, this run is skipped and the next tick tries again.
			return;
		}
		List<Job> toRun;
		synchronized (this) {
			// The list is copied under the lock, so registering during a run is safe and the jobs
			// run outside the lock.
			toRun = new ArrayList<Job>(jobs.values());
		}
		Connection connection = null;
		try {
			connection = databaseService.getConnection("default");
			for (Job job : toRun) {
				try {
					job.run(connection);
					// Committing after each job keeps one job's failure from undoing the others.
					connection.commit();
				} catch (SQLException e) {
					logger.log(Level.WARNING, "Delayed deletion " + job.getName() + " failed", e);
					// If the rollback itself fails, the outer catch ends the run and the remaining
					// jobs wait for the next tick.
					connection.rollback();
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Delayed deletion failed", e);
		} finally {
			if (connection != null) {
				// The connection is always released, whatever failed.
				databaseService.releaseConnection(connection);
			}
		}
	}
}
