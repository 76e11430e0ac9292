package emds.epi.impl.housekeeping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ConfigurationUtil;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessState;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.core.ProcessEngineImpl;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Duration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The housekeeping of the server (service "HouseKeeping"): every "housekeeping.interval" seconds
 * it removes the finished and aborted processes of this node whose lease has run out, with their
 * history, through {@link ProcessMonitoring#cleanupProcessInformation(List)}. The lease of a
 * process is the one the ProcessEngine gives for its end (the environment settings
 * Housekeeping.ProcessCleanup.SUCCESS|FAILURE.cleanup); a process without a lease is kept.
 * When the LongtimeArchive is active, each process is archived before it is removed, and the
 * archive is cleaned up: what was archived longer ago than the environment setting
 * Housekeeping.LongtimeArchive.cleanup (e.g. "365,DAY") is removed, older data is compressed.
 */
public class HouseKeepingServiceImpl extends ManagedServiceBase {
	private static Logger logger = Logger.getLogger("emds.runtime");

	/** parameter: seconds between two runs */
	static final String PARAMETER_INTERVAL = "housekeeping.interval";

	private static final String SQL_SELECT_EXPIRED = "select PRS_SCENARIO_ID, PRS_PROCESS_ID, PRS_STATE, PRS_DELETED, PRS_UNLOCK_PENDING "
			+ "from ORC_PROCESS_STATE where PRS_NODE = ? and ((PRS_STATE = 3 and PRS_END_TIME < ?) or (PRS_STATE = 9 and PRS_END_TIME < ?))";

	/** environment setting: how long the LongtimeArchive keeps what it archived ("n,UNIT") */
	static final String PARAMETER_ARCHIVE_CLEANUP = "Housekeeping.LongtimeArchive.cleanup";

	/** the most archived processes and messages removed per run and step */
	private static final int ARCHIVE_CLEANUP_LIMIT = 500;

	private long interval;

	private ScheduledExecutorService scheduler;

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		// In seconds, 300 when the parameter is absent. It is also the delay before the first run.
		interval = Long.parseLong(ConfigurationUtil.getParameterValue(configurationElement, PARAMETER_INTERVAL, "300"));
	}

	public void releaseService() {
	}

	public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) {
	}

	public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) {
	}

	public void onUnDeploy(String scenarioIdentifier, DeploymentManager deploymentManager) {
	}

	@Override
	public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
		// A daemon thread, so housekeeping never keeps the JVM from exiting.
		scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "HouseKeeping");
			thread.setDaemon(true);
			return thread;
		});
		// Fixed delay, so a slow run pushes the next one back instead of overlapping it.
		scheduler.scheduleWithFixedDelay(() -> {
			// Each step catches its own failure. An exception escaping the task would stop all
			// later runs, and a failure with the processes must not skip the archive.
			try {
				cleanupProcesses();
			}
			catch (Exception e) {
				logger.log(Level.WARNING, "Housekeeping of the processes failed", e);
			}
			try {
				cleanupArchive();
			}
			catch (Exception e) {
				logger.log(Level.WARNING, "Housekeeping of the long time archive failed", e);
			}
		}, interval, interval, TimeUnit.SECONDS);
	}

	@Override
	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {
		if (scheduler != null) {
			scheduler.shutdown();
			try {
				// Waits up to 30 seconds for a running pass, then goes on without it.
				scheduler.awaitTermination(30, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				// Restores the interrupt flag for the caller.
				Thread.currentThread().interrupt();
			}
			scheduler = null;
		}
	}

	/**
	 * Removes the finished and aborted processes whose lease has run out.
	 *
	 * @return the number of processes removed; 0 also when another housekeeping was running
	 */
	public int cleanupProcesses() throws EpiBaseException {
		// When nothing has expired, neither the archive nor ProcessMonitoring is called.
		List<ProcessState> expired = loadExpiredProcesses();
		if (expired.isEmpty()) {
			return 0;
		}
		LongtimeArchive archive = getActiveArchive();
		if (archive != null) {
			// Processes that fail to archive are taken out of expired, so they are not removed
			// from the database either.
			archiveProcesses(archive, expired);
			// Every process failed to archive, so nothing is left to remove.
			if (expired.isEmpty()) {
				return 0;
			}
		}
		ProcessMonitoring processMonitoring = ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class);
		// Any result other than 0 counts as nothing removed, as when another housekeeping was
		// running.
		if (processMonitoring.cleanupProcessInformation(expired) != 0) {
			return 0;
		}
		logger.info("Housekeeping removed " + expired.size() + " processes");
		return expired.size();
	}

	/**
	 * Archives each process in a unit of work of its own; a process that fails to be archived is
	 * kept for the next run.
	 */
	private static void archiveProcesses(LongtimeArchive archive, List<ProcessState> processes) {
		for (Iterator<ProcessState> it = processes.iterator(); it.hasNext();) {
			ProcessState process = it.next();
			// A unit of work per process, so a failure rolls back only that process.
			RuntimeContextHandle context = RuntimeContext.createContext(false);
			try {
				archive.archiveProcessData(process.getProcessIdentifier());
				context.commit();
			}
			catch (EpiBaseException e) {
				context.rollback();
				// Removed through the iterator, which is what allows removal during the loop.
				it.remove();
				logger.log(Level.WARNING, "Failed to archive process " + process.getProcessIdentifier(), e);
			}
			finally {
				context.close();
			}
		}
	}

	/**
	 * Removes from the active LongtimeArchive what was archived longer ago than the configured
	 * time, and compresses older archive data to zip files; without an active archive or that
	 * setting nothing is done.
	 */
	public void cleanupArchive() throws EpiBaseException {
		LongtimeArchive archive = getActiveArchive();
		EnvironmentSettingsService settings = ServiceRegistry.getServiceInstance("EnvironmentSettingsService",
				EnvironmentSettingsService.class);
		// The setting is read as milliseconds. It is negative when it is not set, which stops the
		// run below.
		long keep = ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngineImpl.class)
				.loadDuration(settings.getParameterValue(PARAMETER_ARCHIVE_CLEANUP));
		if (archive == null || keep < 0) {
			return;
		}
		HouseKeepingStatisticImpl statistic = new HouseKeepingStatisticImpl("Housekeeping of the long time archive");
		// Milliseconds become whole seconds in an int: "365,DAY" is 31,536,000,000 ms, or
		// 31,536,000 s.
		archive.cleanupArchive(statistic, new Duration((int) (keep / 1000), emds.util.TimeUnit.SECOND),
				ARCHIVE_CLEANUP_LIMIT);
		statistic.end();
	}

	/** @return the LongtimeArchive, when it is configured and active */
	private static LongtimeArchive getActiveArchive() {
		LongtimeArchive archive = ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		return archive != null && archive.isLongtimeArchiveActive() ? archive : null;
	}

	private List<ProcessState> loadExpiredProcesses() throws EpiBaseException {
		ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		RuntimeDatabaseService database = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
		// A single now for both cut-offs, so they refer to the same moment.
		long now = System.currentTimeMillis();
		List<ProcessState> result = new ArrayList<ProcessState>();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resSet = null;
		try {
			connection = database.getConnection("monitor");
			statement = connection.prepareStatement(SQL_SELECT_EXPIRED);
			statement.setString(1, BaseNodeData.getNodeId());
			statement.setTimestamp(2, endedBefore(now, processEngine.getLeaseTime(false)));
			statement.setTimestamp(3, endedBefore(now, processEngine.getLeaseTime(true)));
			resSet = statement.executeQuery();
			while (resSet.next()) {
				result.add(new ProcessState(resSet.getString(1), resSet.getString(2), resSet.getInt(3), resSet.getInt(4),
						resSet.getInt(5)));
			}
		}
		catch (SQLException e) {
			throw new TechnicalException("Failed to select the processes to remove", e, true);
		}
		finally {
			// Closed in reverse order of opening, and the connection goes back to the database
			// service even after a failure.
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
			database.releaseConnection(connection);
		}
		return result;
	}

	/**
	 * @return the end time before which a process has outlived the lease; a negative lease (none
	 *         configured) gives a time that no process ended before
	 */
	private static Timestamp endedBefore(long now, long leaseTime) {
		// A lease of 86,400,000 ms cuts off one day before now. A negative lease gives the epoch,
		// which no end time precedes, so those processes are kept.
		return new Timestamp(leaseTime < 0 ? 0 : now - leaseTime);
	}
}
