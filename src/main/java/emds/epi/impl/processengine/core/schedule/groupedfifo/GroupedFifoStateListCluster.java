/*
 * Keeps grouped first-in-first-out scheduling state for one process model in the table
 * ORC_PROCESS_FIFO_SCHEDULE_GRP, so that all cluster nodes see the same state, and caches each
 * group's head entry in memory. A process first gets a row in state AQUIRED, which is then filled
 * with its data and set to WAITING; if there is no such row, a new WAITING row is inserted.
 * canScheduleNext and peek read a group's head from the cache or, on a miss, with a two-step
 * database query. switchToRunning moves a head row from WAITING to RUNNING with a conditional
 * update, and releaseProcess marks the row DELETED. The locks and cache evictions are tied to the
 * current RuntimeContext transaction, and init must run before any method that uses the model
 * reference.
 */
package emds.epi.impl.processengine.core.schedule.groupedfifo;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ClusterConcurrentModificationFifoListException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.processengine.lifecycle.LifeCycleJobBase;
import emds.epi.impl.util.ResourceHelper;
import emds.util.FifoCache;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.DelayedBulkDeletion;
import emds.util.jdbc.DelayedDeletionManager;
import emds.util.jdbc.PagedStatement;
import emds.util.jdbc.PreparedEnforcedStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implemenatation of {@link GroupedFifoStateList}  usable in cluster environment
 *
 */
public class GroupedFifoStateListCluster implements GroupedFifoStateList, ConfigurableObject {
	/**
	 * Configuration attribute read by loadConfiguration; it is parsed into maxFifoSize.
	 */
	private static final String ATT_CACHE_LIMIT = "cacheSize";
	/**
	 * Fallback size, used when the configured value is 10 or less.
	 */
	private static final int CACHE_LEVEL_DEFAULT = 250;

	/**
	 * Holds the current head entry of each group, keyed by group name; the two-step database load
	 * fills it and cache evictions empty it.
	 */
	private FifoCache<String,ProcessData> fifoCache = new FifoCache<String,ProcessData>(100);

	/**
	 * Held from a head lookup or release until the surrounding transaction closes, so that lookups
	 * and releases in this JVM run one after another.
	 */
	private ReentrantLock databaseLock = new ReentrantLock();
	/**
	 * Guards fifoCache and the check of disableDelivery against concurrent threads.
	 */
	private ReentrantLock internalLock = new ReentrantLock();
	/**
	 * Taken only through lockIt and released when the transaction closes.
	 */
	private ReentrantLock externalLock  = new ReentrantLock();

	/**
	 * While true, peek returns null; onScenarioStateChange sets it and its transaction close hook
	 * clears it.
	 */
	private volatile boolean disableDelivery = false;

	// maximum number of entries in the cache
	private int maxFifoSize = CACHE_LEVEL_DEFAULT;

	/**
	 * Set by onClusterSwitchOccured and cleared by the next canScheduleNext after it has emptied
	 * the whole cache.
	 */
	private volatile boolean clusterSwitchOccured = false;

	/**
	 * Values written to PFS_STATE: AQUIRED by pre-allocation, WAITING once data is stored, RUNNING
	 * by switchToRunning, and DELETED by removal; RESTART is set by the restart job.
	 */
	private static final String STATE_WAITING   = "WAITING";
	private static final String STATE_RUNNING   = "RUNNING";
	private static final String STATE_AQUIRED   = "AQUIRED";
	private static final String STATE_RESTART  = "RESTART";  // process did not finish execution
	private static final String STATE_DELETED  = "DELETED";

	/**
	 * Statement texts are looked up by key in SQLStatementRepository when the class loads.
	 */
	private static final String SQL_INSERT_DATA = SQLStatementRepository.get("emds.epi.impl.processengine.core.schedule.groupedfifo.GroupedFifoStateListCluster.SQL_INSERT_DATA"); //$NON-NLS-1$
	private static final String SQL_LOAD_FIFO_LIST_STEP1 =SQLStatementRepository.get("emds.epi.impl.processengine.core.schedule.groupedfifo.GroupedFifoStateListCluster.SQL_LOAD_FIFO_LIST_STEP1"); //$NON-NLS-1$
	private static final String SQL_LOAD_FIFO_LIST_STEP2 =SQLStatementRepository.get("emds.epi.impl.processengine.core.schedule.groupedfifo.GroupedFifoStateListCluster.SQL_LOAD_FIFO_LIST_STEP2"); //$NON-NLS-1$
	private static final String SQL_DELETE_PROCESS = SQLStatementRepository.get("emds.epi.impl.processengine.core.schedule.groupedfifo.GroupedFifoStateListCluster.SQL_DELETE_PROCESS"); //$NON-NLS-1$
	private static final String SQL_GET_CACHE_SIZE = SQLStatementRepository.get("emds.epi.impl.processengine.core.schedule.groupedfifo.GroupedFifoStateListCluster.SQL_GET_CACHE_SIZE"); //$NON-NLS-1$
	private static final String SQL_UPDATE_STATE   = SQLStatementRepository.get("emds.epi.impl.processengine.core.schedule.groupedfifo.GroupedFifoStateListCluster.SQL_UPDATE_STATE"); //$NON-NLS-1$
	private static final String SQL_DEL_MOD        = SQLStatementRepository.get("emds.epi.impl.processengine.core.schedule.groupedfifo.GroupedFifoStateListCluster.SQL_DEL_MOD"); //$NON-NLS-1$
	private static final String SQL_UPDATE_DATA    = SQLStatementRepository.get("emds.epi.impl.processengine.core.schedule.groupedfifo.GroupedFifoStateListCluster.SQL_UPDATE_DATA"); //$NON-NLS-1$
	private static final String SQL_DEL_MOD_NOT_RESTART = SQLStatementRepository.get("emds.epi.impl.processengine.core.schedule.groupedfifo.GroupedFifoStateListCluster.SQL_DEL_MOD_NOT_RESTART"); //$NON-NLS-1$
	private static final String SQL_FREE_CLEARED_DATA   = SQLStatementRepository.get("emds.epi.impl.processengine.core.schedule.groupedfifo.GroupedFifoStateListCluster.FREE_CLEARED_DATA"); //$NON-NLS-1$
	private static final String SQL_LOAD_WAITING_GROUPS = SQLStatementRepository.get("emds.epi.impl.processengine.core.schedule.groupedfifo.GroupedFifoStateListCluster.GET_WAITING_GROUPS"); //$NON-NLS-1$

	/**
	 * Set by init; null until then, so any method that reads the model fails before init has run.
	 */
	private Reference<ProcessModell> modell;
	/**
	 * True when the model's redeploy policy is 0; freeAll then also clears entries on redeploy.
	 */
	boolean freeAllOnRedeploy;

	/**
	 * Reads the attribute with "100" as its default. A value of 10 or less, such as "5", is
	 * replaced by 250 and logged. A non-numeric value makes Integer.parseInt throw, which stops
	 * the configuration.
	 */
	@Override
	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		String value = configurationElement.getAttribute(ATT_CACHE_LIMIT, "100"); //$NON-NLS-1$
		if(value != null && value.length() > 0) {
			maxFifoSize = Integer.parseInt(value);
		}
		if(maxFifoSize <= 10) {
			maxFifoSize = CACHE_LEVEL_DEFAULT;
			LogHelper.logError("Invalid value for maxCacheLimit found. Using standardvalue " + maxFifoSize); //$NON-NLS-1$
		}

		// Registers deferred removal of DELETED rows only when the node uses indirect delayed
		// deletion for this table: either the free statement alone or a bulk deletion over
		// PFS_PROCESS_REFERENCE.
		if(BaseNodeData.useIndirectDelayedDeletion("ORC_PROCESS_FIFO_SCHEDULE_GRP")){ //$NON-NLS-1$
			if(BaseNodeData.isFullDelayedDeletion("ORC_PROCESS_FIFO_SCHEDULE_GRP")){ //$NON-NLS-1$
				DelayedDeletionManager.getInstance().registerStatement(SQL_FREE_CLEARED_DATA);
			} else {
				DelayedBulkDeletion bulkDelete = new DelayedBulkDeletion("ORC_PROCESS_FIFO_SCHEDULE_GRP", "ORC_PROCESS_FIFO_SCHEDULE_GRP", "PFS_PROCESS_REFERENCE", "PFS_STATE = 'DELETED'", 500, 10); //$NON-NLS-1$ //$NON-NLS-2$
				bulkDelete.getBulkDeletionStatement().addDelete(true, "ORC_PROCESS_FIFO_SCHEDULE_GRP",   //$NON-NLS-1$
						"PFS_PROCESS_REFERENCE", "PFS_STATE = 'DELETED'"); //$NON-NLS-1$ //$NON-NLS-2$
				DelayedDeletionManager.getInstance().registerStatement(bulkDelete);
			}
		}
	}

	/**
	 * {@link LifeCycleJob} updating all entries in waiting table to reprocess/prepare for reprocessing
	 *
	 */
	public static class LifeCycleJobBasePrepareForRestart extends LifeCycleJobBase {

		/**
		 * Default constructor for job administration
		 */
		public LifeCycleJobBasePrepareForRestart() {
		}

		/**
		 * Constructor to create new job entry
		 * @param processModell reference to ProcessModell which has been redeployed
		 */
		public LifeCycleJobBasePrepareForRestart(Reference<ProcessModell>processModell) {
			// Passes the model reference on to the job base class; the job later gets it back as
			// the reference argument of executeJob.
			super(processModell);
		}

		/**
		 * Runs two updates in order. AQUIRED rows of the model, which are markers that never got
		 * data, become DELETED first; then every row that is not DELETED becomes RESTART. If the
		 * order were reversed, the markers would turn into RESTART instead of being removed.
		 */
		@Override
		public boolean executeJob(Reference<ProcessModell> reference, String xmlArgs, String executionInfo)
				throws EpiBaseException {
			Connection connection = null;
			PreparedStatement statement = null;
			try {
				RuntimeContext runtimeContext = RuntimeContext.obtainContext();
				connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT", Connection.class); //$NON-NLS-1$

				statement = connection.prepareStatement("update ORC_PROCESS_FIFO_SCHEDULE_GRP set PFS_STATE = ? where PFS_MODELL_REFERENCE = ? and PFS_STATE = ?"); //$NON-NLS-1$
				statement.setString(1, STATE_DELETED);
				statement.setString(2, reference.getQualifiedName().toString());
				statement.setString(3, STATE_AQUIRED);

				statement.execute();

				statement = connection.prepareStatement("update ORC_PROCESS_FIFO_SCHEDULE_GRP set PFS_STATE = ? where PFS_MODELL_REFERENCE = ? and PFS_STATE <> ?"); //$NON-NLS-1$
				statement.setString(1, STATE_RESTART);
				statement.setString(2, reference.getQualifiedName().toString());
				statement.setString(3, STATE_DELETED);

				statement.execute();
			} catch (SQLException sql) {
				throw new TechnicalException("failed to change fifo process entries in database", sql, true); //$NON-NLS-1$
			} finally {
				ResourceHelper.close(statement);
			}
			return false;
		}

	}



	/**
	 * With executeImmediately the restart job runs in the caller's thread; otherwise it is handed
	 * to the deployment service's life cycle manager to run later.
	 */
	@Override
	public void preparedProcessForRestart(boolean executeImmediately) throws EpiBaseException {
		LifeCycleJobBasePrepareForRestart lifeCycleJob = new LifeCycleJobBasePrepareForRestart(modell);
		if (executeImmediately) {
			lifeCycleJob.executeJob();
		} else {
			DeploymentService deploymentManager = (DeploymentService)ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);  //$NON-NLS-1$
			deploymentManager.getScenarioLifeCycleManager().registerLifeCycleJob(lifeCycleJob);
		}
	}

	/**
	 * Creation and restart both insert the same AQUIRED marker row.
	 */
	@Override
	public void preAllocateScheduleDataOnCreation(String processReference, String groupName) throws EpiBaseException {
		preAllocateScheduleData(processReference, groupName);
	}

	@Override
	public void preAllocateScheduleDataOnRestart(String processReference, String groupName) throws EpiBaseException {
		preAllocateScheduleData(processReference, groupName);
	}

	/**
	 * insert marker to data
	 * @param processReference reference to process
	 * @param groupName current group
	 * @throws EpiBaseException something went wrong
	 */
	private void preAllocateScheduleData(String processReference, String groupName) throws EpiBaseException {
		// The row is bound to the fixed counter value, "N/A" as token, null data, this node as
		// owner and state AQUIRED; intUnlockPreparedProcess later fills in the data and the token.
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT", Connection.class); //$NON-NLS-1$

			// make sure insertion is the last entry to obtain fifo service information
			statement = connection.prepareStatement(SQL_INSERT_DATA);
			statement.setString(1, createCounterMaxValue());
			statement.setString(2, modell.getProcessScenarioID());
			statement.setString(3, modell.getQualifiedName().toString());
			statement.setString(4, processReference);
			statement.setString(5, "N/A"); //$NON-NLS-1$
			statement.setBytes(6, null);
			statement.setString(7, BaseNodeData.getNodeId());
			statement.setString(8, "CLUSTER.GLOBAL.ALL"); //$NON-NLS-1$
			statement.setString(9, STATE_AQUIRED);
			statement.setString(10, groupName);

			statement.execute();
		} catch (SQLException sql) {
			throw new TechnicalException("failed to insert fifo process entry into database", sql, true); //$NON-NLS-1$
		} finally {
			ResourceHelper.close(statement);
		}

	}

	/**
	 * Marks the process row as DELETED in the current transaction; the cache is not touched.
	 */
	@Override
	public void releaseRestartInformation(String processReference) throws EpiBaseException {
		removeProcessReference(processReference);
	}


	/**
	 * Tries to fill the pre-allocated row first; only when that does not update exactly one row is
	 * a new WAITING row inserted.
	 */
	@Override
	public void unlockPreparedProcess(ProcessData processData) throws EpiBaseException {
		if(!intUnlockPreparedProcess(processData)) {
			writeToCache(processData);
		}
	}

	/**
	 * Binds the serialized data, token identifier, WAITING, group and process identifier to
	 * SQL_UPDATE_DATA. Returns true only when exactly one row changed, so both zero rows and
	 * several rows lead the callers to insert.
	 */
	public boolean intUnlockPreparedProcess(ProcessData processData) throws EpiBaseException {
		Connection connection = null;
		PreparedStatement statement = null;

		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT", Connection.class); //$NON-NLS-1$

			// store process data of the pre-allocated entry and set state to waiting
			statement = connection.prepareStatement(SQL_UPDATE_DATA);
			statement.setBytes(1, convertToBinary(processData));
			statement.setString(2, processData.getTokenReference().getUniqueIdentifier());
			statement.setString(3, STATE_WAITING);
			statement.setString(4, processData.getProcessGroup());
			statement.setString(5, processData.getTokenReference().getProcessReference().getProcessIdentifier());

			return statement.executeUpdate() == 1;
		} catch (SQLException sql) {
			throw new TechnicalException("failed to update fifo process entries in database", sql, true); //$NON-NLS-1$
		} finally {
			ResourceHelper.close(statement);
		}
	}

	/**
	 * read current ProcessData for group or the next one
	 *
	 * @param groupName group to work on
	 * @return ProcessData found or null
	 * @throws EpiBaseException something went wrong
	 */
	private ProcessData getCurrentOrNextSchedulingEntryForGrup(String groupName) throws EpiBaseException {

		// The lock is held only while the cache is read and written, not during the database load.
		// Two threads that miss at the same time may both load, and the later put wins.
		try {
			internalLock.lock();
			ProcessData data = fifoCache.get(groupName);
			if(data != null) {
				return data;
			}
		} finally {
			internalLock.unlock();
		}

		ProcessData data = loadProcessDataFromDatabase(groupName);

		try {
			internalLock.lock();
			fifoCache.put(groupName, data);
		} finally {
			internalLock.unlock();
		}
		return data;
	}

	/**
	 * load ProcessData from database based on known reference
	 * @param connection
	 * @param processRef
	 * @param groupName
	 * @return ProcessData if on exists and is on bestate WAITING or RUNNING - otherwise null
	 * @throws EpiBaseException
	 */
	private ProcessData loadProcessForReference(Connection connection, String processRef, String groupName)
			throws EpiBaseException {
		// Reads the columns of SQL_LOAD_FIFO_LIST_STEP2 as marker, data, state, owner node,
		// process reference and token reference, in the order convertToObject takes them. Only
		// WAITING and RUNNING rows are turned into objects. The commit runs only on the path that
		// returns null.
		PreparedStatement statement = null;
		ResultSet resSet = null;
		try {
			statement = connection.prepareStatement(SQL_LOAD_FIFO_LIST_STEP2);
			statement.setString(1, processRef);

			resSet = statement.executeQuery();
			if(resSet.next()) {
				String state = resSet.getString(3);
				if(state.equals(STATE_RUNNING) || state.equals(STATE_WAITING)) {
					byte[] dataObject = resSet.getBytes(2);
					return convertToObject(resSet.getString(1), dataObject, resSet.getString(3), resSet.getString(4), resSet.getString(5), resSet.getString(6), groupName);
				}
			}
			connection.commit();
		} catch (SQLException sql) {
			throw new TechnicalException("failed to load fifo list entries from database", sql, true); //$NON-NLS-1$
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
		return null;
	}

	/**
	 * load data directly from database
	 * @param groupName group to work one
	 * @return ProcessData if found or null
	 * @throws EpiBaseException
	 */
	private ProcessData loadProcessDataFromDatabase(String groupName) throws EpiBaseException {
		// Step one finds the head process reference of the group for this model. Step two loads
		// that row. A group with no rows returns null straight away.
		Connection connection = null;
		PagedStatement statement = null;
		ResultSet resSet = null;

		String processRef = null;


		// Takes databaseLock for the rest of the transaction; because the lock is reentrant, each
		// call in the same thread adds one more unlock at close.
		lockDatabaseAccess();
		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT", Connection.class); //$NON-NLS-1$

			// Only the first row of the result is read; its first column is the process reference.
			statement = new PagedStatement(connection, SQL_LOAD_FIFO_LIST_STEP1, 0, 1);
			statement.setString(1, modell.getQualifiedName().toString());
			statement.setString(2, groupName);

			resSet = statement.executeQuery();
			if(!resSet.next()) {
				return null;
			}
			processRef = resSet.getString(1);

			// commit to release locks on rows
			connection.commit();

			// Closed and set to null here so that the finally block does not close them a second
			// time after the second query has run.
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
			resSet = null;
			statement = null;
			return loadProcessForReference(connection, processRef, groupName);
		} catch (SQLException sql) {
			throw new TechnicalException("failed to load fifo list entries from database", sql, true); //$NON-NLS-1$
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * After a cluster switch the whole cache is emptied once. Otherwise only this group's entry is
	 * evicted, and only when it is owned by another node, so that the next read sees that node's
	 * progress. A group can be scheduled when it has no head or its head is not running.
	 */
	@Override
	public boolean canScheduleNext(String groupName) throws EpiBaseException {
		internalLock.lock();
		try {
			if(clusterSwitchOccured) {
				fifoCache.clear();
				clusterSwitchOccured = false;
			} else {
				if(isRunningOnOtherNode(groupName)) {
					fifoCache.remove(groupName);
				}
			}
		} finally {
			internalLock.unlock();
		}

		ProcessData data = getCurrentOrNextSchedulingEntryForGrup(groupName);

		if(data == null) {
			return true;
		}
		return !data.isRunning;
	}

	/**
	 * Set size of internal cache
	 * @param maxFifoSize number of entries in cache
	 */
	public void setMaxFifoSize(int maxFifoSize) {
		this.maxFifoSize = maxFifoSize;
	}

	@Override
	public QualityOfService getQualityOfService() {
		return QualityOfService.PERSISTENT;
	}

	/**
	 * Called while internalLock is held. Returns true only when a cached entry exists and its
	 * owner is neither this node nor "CLUSTER.GLOBAL.ALL". Example: with owner "nodeB" on "nodeA",
	 * the result is true and canScheduleNext evicts the entry.
	 */
	private boolean isRunningOnOtherNode(String groupName) {
		ProcessData cachedProcess = fifoCache.get(groupName);

		if(cachedProcess == null) {
			return false;
		}

		// process running on another node
		if(!cachedProcess.getOwnerNode().equals(BaseNodeData.getNodeId())) {
			String node = cachedProcess.getOwnerNode();

			if(node.equals("CLUSTER.GLOBAL.ALL")) { //$NON-NLS-1$
				return false;
			}
			if(!node.equals(BaseNodeData.getNodeId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works like unlockPreparedProcess: it fills the pre-allocated row, or inserts a new one when
	 * exactly one row was not updated.
	 */
	@Override
	public void add(ProcessData processData) throws EpiBaseException {
		if(!intUnlockPreparedProcess(processData)) {
			writeToCache(processData);
		}
	}

	/**
	 * Convert object to binary presentation
	 * @param object object to convert
	 * @return binary representation of object
	 * @throws TechnicalException information could not be converted
	 */
	private byte[] convertToBinary(ProcessData object) throws TechnicalException {
		// The object stream is closed before toByteArray so that its buffered bytes reach the
		// array; otherwise the stored form would be cut short.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream oOut = new ObjectOutputStream(out);
			oOut.writeObject(object);
			oOut.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new TechnicalException("Failed to convert data bo binary representation", e, true); //$NON-NLS-1$
		}
	}

	/**
	 * return max value for counter
	 *
	 * @return marker from which on data is added to table
	 * @throws EpiBaseException something went wrong
	 */
	private String createCounterMaxValue() throws EpiBaseException {
		return ("F9999999999999999999"); //$NON-NLS-1$
	}

	/**
	 * write process reference to data base
	 *
	 * @param processData process data to be stored on cluster
	 * @throws EpiBaseException something went wrong
	 */
	private void writeToCache(ProcessData processData) throws EpiBaseException {
		// Inserts a complete WAITING row: process identifier, token identifier, serialized data
		// and the entry's own owner node, with the same fixed counter value as a pre-allocated
		// marker.
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT", Connection.class); //$NON-NLS-1$

			statement = connection.prepareStatement(SQL_INSERT_DATA);
			statement.setString(1, createCounterMaxValue());
			statement.setString(2, modell.getProcessScenarioID());
			statement.setString(3, modell.getQualifiedName().toString());
			statement.setString(4, processData.getTokenReference().getProcessReference().getProcessIdentifier());
			statement.setString(5, processData.getTokenReference().getUniqueIdentifier());
			statement.setBytes(6, convertToBinary(processData));
			statement.setString(7, processData.getOwnerNode());
			statement.setString(8, "CLUSTER.GLOBAL.ALL"); //$NON-NLS-1$
			statement.setString(9, STATE_WAITING);
			statement.setString(10, processData.getProcessGroup());

			statement.execute();
		} catch (SQLException sql) {
			throw new TechnicalException("failed to insert fifo process entry into database", sql, true); //$NON-NLS-1$
		} finally {
			ResourceHelper.close(statement);
		}
	}

	/**
	 * return number of entries assigned to node
	 * @return 0 if no entries found
	 * @throws EpiBaseException something went wrong
	 */
	public int getCacheSize() throws EpiBaseException {
		// Counts this model's rows assigned to the local node with SQL_GET_CACHE_SIZE; returns 0
		// when the query gives no row.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resSet = null;
		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT", Connection.class); //$NON-NLS-1$

			statement = connection.prepareStatement(SQL_GET_CACHE_SIZE);
			statement.setString(1, modell.getQualifiedName().toString());
			statement.setString(2, BaseNodeData.getNodeId());

			resSet = statement.executeQuery();
			if(!resSet.next()) {
				return 0;
			}
			return resSet.getInt(1);
		} catch (SQLException sql) {
			throw new TechnicalException("failed to read number of fifo process entries from database", sql, true); //$NON-NLS-1$
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * build Object back
	 * @param marker marker form MSG_QUEUE
	 * @param serializedForm information about process to execute
	 * @param currentState actual state of process
	 * @param ownerNode node the process belongs to
	 * @param processRef reference to process
	 * @param tokenRef reference to token
	 * @param groupName group name from FIFO
	 * @return object instanciated
	 * @throws EpiBaseException something went wrong
	 */
	@SuppressWarnings("boxing")
	private ProcessData convertToObject(String marker, byte [] serializedForm, String currentState, String ownerNode, String processRef, String tokenRef, String groupName) throws EpiBaseException {
		// Accepts two stored forms. A serialized ProcessData gets its running flag and owner node
		// from the row. A VariableContainer is wrapped into a new ProcessData with a token
		// reference rebuilt from the references, and an optional boolean after it sets the
		// standalone flag, which is true when that boolean is absent.
		ProcessEngine processEngine = (ProcessEngine)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class); //$NON-NLS-1$
		ProcessData result = null;
		VariableContainer variableContainer = null;
		boolean isStandalone = true;
		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(serializedForm);
			ObjectInputStream oIn = new ObjectInputStream(bIn);
			Object objectToRead = oIn.readObject();
			// Any other object type fails the cast below; the catch block then rethrows the
			// ClassCastException as a TechnicalException.
			if(objectToRead instanceof ProcessData) {
				oIn.close();
				result = (ProcessData)objectToRead;
				result.setRunning(currentState.equals(STATE_RUNNING));
				result.setOwnerNode(ownerNode);
				return result;
			} else {
				variableContainer = (VariableContainer) objectToRead;
			}

			if(oIn.available() > 0) {
				isStandalone = oIn.readBoolean();
			}
			oIn.close();
			return new ProcessData(variableContainer, processEngine.createTokenReferenceFromExtID(processRef, tokenRef), 0L, currentState.equals(STATE_RUNNING), isStandalone, ownerNode, groupName);
		} catch (Exception sql) {
			throw new TechnicalException("failed to read fifo process data from database", sql, true); //$NON-NLS-1$
		}
	}

	/**
	 * Marks entry as deleted on data base
	 * @param processReference - reference to process instance
	 * @return number of affected rows
	 * @throws EpiBaseException something went wrong
	 */
	private int removeProcessReference(String processReference) throws EpiBaseException {
		// Binds the process reference and "CLUSTER.GLOBAL.ALL" to SQL_DELETE_PROCESS and returns
		// the number of affected rows, which may be 0.
		Connection connection = null;
		PreparedEnforcedStatement statement = null;
		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT", Connection.class); //$NON-NLS-1$

			statement = new PreparedEnforcedStatement(connection, SQL_DELETE_PROCESS);
			statement.setString(1, processReference);
			statement.setString(2, "CLUSTER.GLOBAL.ALL"); //$NON-NLS-1$
			return statement.executeUpdate();
		} catch (Exception sql) {
			throw new TechnicalException("failed to mark fifo list entries as DELETED on database", sql, true); //$NON-NLS-1$
		} finally {
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Returns null while a scenario operation pauses delivery; otherwise returns the group's
	 * current head from the cache or the database.
	 */
	@Override
	public ProcessData peek(String groupName) throws EpiBaseException {
		internalLock.lock();
		try {
			if(disableDelivery) {
				return null;
			}
		} finally {
			internalLock.unlock();
		}

		return getCurrentOrNextSchedulingEntryForGrup(groupName);
	}

	/**
	 * Holds databaseLock until the transaction closes, so that no head lookup in this JVM runs in
	 * between. The group's cache entry is evicted only after a commit; on rollback the row stays
	 * and the cached head still matches it.
	 */
	@Override
	public void releaseProcess(final ProcessReference processReference, final String processGroup) throws EpiBaseException {
		lockDatabaseAccess();
		removeProcessReference(processReference.getProcessIdentifier());

		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			@Override
			public void close() {
				if(getProtocollState() == STATE_COMMITTED) {
					internalLock.lock();
					try {
						fifoCache.remove(processGroup);
					} finally {
						internalLock.unlock();
					}
				}
			}
		});
	}

	@Override
	public int size() throws EpiBaseException {
		return getCacheSize();
	}

	/**
	 * The update binds the new state RUNNING and the new owner, and checks the process identifier,
	 * the current owner and WAITING, so it changes nothing if another node has taken or changed
	 * the row. An entry owned by this node or by "CLUSTER.GLOBAL.ALL" is claimed for this node;
	 * otherwise the owner is kept.
	 */
	@Override
	public void switchToRunning(final ProcessData processToStart) throws EpiBaseException {
		Connection connection = null;
		PreparedEnforcedStatement statement = null;

		String processID = processToStart.getTokenReference().getProcessReference().getProcessIdentifier();
		boolean isLocal = false;

		try {
			if(processToStart.getOwnerNode().equals("CLUSTER.GLOBAL.ALL") || processToStart.getOwnerNode().equals(BaseNodeData.getNodeId())) { //$NON-NLS-1$
				isLocal = true;
			}

			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT", Connection.class); //$NON-NLS-1$

			statement = new PreparedEnforcedStatement(connection, SQL_UPDATE_STATE);
			statement.setString(1, STATE_RUNNING);
			statement.setString(2, isLocal ? BaseNodeData.getNodeId() : processToStart.getOwnerNode());
			statement.setString(3, processID);
			statement.setString(4, processToStart.getOwnerNode());
			statement.setString(5, STATE_WAITING);

			// No row changed, so the cached head is out of date: it is evicted and the caller gets
			// a concurrent-modification exception.
			if(statement.executeUpdate() == 0) {
				fifoCache.remove(processToStart.getProcessGroup());
				throw new ClusterConcurrentModificationFifoListException(LocalizedStringRepository.get("exception.failed_to_switch_process_state_to_running") + "list was modified"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			processToStart.setRunning(true);

			// The in-memory running flag is reset on rollback, because the database change is
			// undone with it.
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
				@Override
				public void rollback() {
					processToStart.setRunning(false);
				}
			});
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_switch_process_state_to_running"), sql, true); //$NON-NLS-1$
		} finally {
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Must run before the other methods, since they read modell; a redeploy policy of 0 enables
	 * clearing on redeploy.
	 */
	@Override
	public void init(ProcessModell processModell) throws EpiBaseException {
		modell = processModell.getReference();
		freeAllOnRedeploy = processModell.getRedeployPolicy() == 0;
	}

	/**
	 * {@link LifeCycleJob} removing all entries for created process
	 *
	 */
	public static class LifeCycleJobBaseUnDeploy extends LifeCycleJobBase {
		/**
		 * Default constructor for job administration
		 */
		public LifeCycleJobBaseUnDeploy() {
		}

		/**
		 * Constructor to create new job entry
		 * @param processModell reference to ProcessModell which has been redeployed
		 */
		public LifeCycleJobBaseUnDeploy(Reference<ProcessModell>processModell, boolean isReDeploy) {
			// The redeploy flag is passed as its string form in xmlArgs, and executeJob parses it
			// back with Boolean.valueOf.
			super(processModell, Boolean.toString(isReDeploy), null,  -1L);
		}


		/**
		 * On redeploy it runs SQL_DEL_MOD_NOT_RESTART, otherwise SQL_DEL_MOD, in both cases for
		 * the model's qualified name.
		 */
		@Override
		public boolean executeJob(Reference<ProcessModell> reference, String xmlArgs, String executionInfo)
				throws EpiBaseException {
			Connection connection = null;
			PreparedStatement statement = null;
			boolean isReDeploy = Boolean.valueOf(xmlArgs).booleanValue();

			try {
				RuntimeContext runtimeContext = RuntimeContext.obtainContext();
				connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT", Connection.class); //$NON-NLS-1$

				statement = connection.prepareStatement(isReDeploy ? SQL_DEL_MOD_NOT_RESTART : SQL_DEL_MOD);
				statement.setString(1, reference.getQualifiedName().toString());
				statement.execute();
			} catch (SQLException sql) {
				throw new TechnicalException("failed to delete fifo list entries from database", sql, true); //$NON-NLS-1$
			} finally {
				ResourceHelper.close(statement);
			}
			return false;
		}
	}

	/**
	 * An undeploy always registers the deferred delete job; a redeploy does so only when the
	 * model's policy enables it. Nothing is deleted immediately.
	 */
	@Override
	public void freeAll(boolean isReDeploy) throws EpiBaseException {
		if(!isReDeploy || freeAllOnRedeploy) {
			DeploymentService deploymentManager = (DeploymentService)ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);  //$NON-NLS-1$
			deploymentManager.getScenarioLifeCycleManager().registerLifeCycleJob(new LifeCycleJobBaseUnDeploy(modell, isReDeploy));
		}
	}

	/**
	 * Locks now and registers a close hook that unlocks, so the lock lasts until the transaction
	 * ends, whether it commits or rolls back.
	 */
	private void lockDatabaseAccess() throws EpiBaseException {
		databaseLock.lock();

		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

			@Override
			public void close() {
				databaseLock.unlock();
			}
		});
	}

	/**
	 * Uses the same hold-until-transaction-close pattern as lockDatabaseAccess, but with
	 * externalLock.
	 */
	@Override
	public void lockIt() throws EpiBaseException {
		externalLock.lock();
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

			@Override
			public void close() {
				externalLock.unlock();
			}
		});
	}

	/**
	 * Returns if a delivery should be paused temporary
	 * @param operation - operation
	 * @return  if delivery should be paused temporary
	 */
	private boolean isDeliveryPaused(String operation) {
		// Compares exact operation names; any other name leaves delivery running.
		return "OPERATION_DACTIVATE".equals(operation) || "OPERATION_UNDEPLOY".equals(operation) || "OPERATION_REPLOY".equals(operation); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}


	/**
	 * Pauses delivery until the transaction closes, whether it commits or not. The cache is
	 * emptied only when a deactivation commits.
	 */
	@Override
	public void onScenarioStateChange(final String operation) throws EpiBaseException {
		if(isDeliveryPaused(operation)) {
			disableDelivery = true;
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

				@Override
				public void close() {
					internalLock.lock();
					if(getProtocollState() == STATE_COMMITTED && operation.equals("OPERATION_DACTIVATE")) { //$NON-NLS-1$
						fifoCache.clear();
					}
					disableDelivery = false;
					internalLock.unlock();
				}
			});
		}
	}

	/**
	 * Emptying the cache is left to the next canScheduleNext call; delivery is turned on again at
	 * once.
	 */
	@Override
	public void onClusterSwitchOccured(String fromNode) {
		clusterSwitchOccured = true;
		disableDelivery = false;
	}

	/**
	 * Claims the row for this node as RUNNING whatever its earlier state. If no row matches, the
	 * whole cache is emptied and a concurrent-modification exception is thrown.
	 */
	@Override
	public void receivedProcessFromOtherNode(String processReference) throws EpiBaseException {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT", Connection.class); //$NON-NLS-1$

			statement = connection.prepareStatement("UPDATE ORC_PROCESS_FIFO_SCHEDULE_GRP SET PFS_STATE = ?, PFS_OWNER_NODE = ? WHERE PFS_PROCESS_REFERENCE = ?"); //$NON-NLS-1$
			statement.setString(1, STATE_RUNNING);
			statement.setString(2, BaseNodeData.getNodeId());
			statement.setString(3, processReference);

			if(statement.executeUpdate() == 0) {
				internalLock.lock();
				fifoCache.clear();
				internalLock.unlock();
				throw new ClusterConcurrentModificationFifoListException(LocalizedStringRepository.get("exception.failed_to_switch_process_state_to_running") + "list was modified"); //$NON-NLS-1$ //$NON-NLS-2$
			}

		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_switch_process_state_to_running"), sql, true); //$NON-NLS-1$
		} finally {
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Only evicts the group's cached head so that the next read reloads it; no database row is
	 * changed here.
	 */
	@Override
	public void moveProcessToOtherNode(ProcessData processData) throws EpiBaseException {
		internalLock.lock();
		fifoCache.remove(processData.getProcessGroup());
		internalLock.unlock();
	}

	/**
	 * Returns the first column of every row from SQL_LOAD_WAITING_GROUPS for this model, or an
	 * empty list when there is none.
	 */
	@Override
	public List<String> getWaitingGroups() throws EpiBaseException {
		List<String> result = new ArrayList<String>();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resSet = null;

		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT", Connection.class); //$NON-NLS-1$

			statement = connection.prepareStatement(SQL_LOAD_WAITING_GROUPS);
			statement.setString(1, modell.getQualifiedName().toString());

			resSet = statement.executeQuery();
			while(resSet.next()) {
				result.add(resSet.getString(1));
			}
		} catch (SQLException sql) {
			throw new TechnicalException("failed to read distinct process groups from database", sql, true); //$NON-NLS-1$
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
		return result;
	}
}
