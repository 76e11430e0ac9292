/*
 * Keeps a database-backed FIFO of process entries per process model and node, and holds the
 * entries loaded from it in memory. add serializes a ProcessData into a WAITING row.
 * canScheduleNext refills the in-memory list from the table when it is empty, and peek hands out
 * its head. switchToRunning sets that row to RUNNING and blocks further scheduling until
 * releaseProcess's commit drops the entry, or a rollback undoes the switch. Lock releases and list
 * updates are tied to transaction close through TransactionAdapter members of the RuntimeContext.
 * init must run first, because most statements bind the model's name.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.common.QualityOfService;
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
import emds.util.LexicalOrderedCounter;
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

public class VolatileWithRecoveryPersistentCachedFifoStateList implements FifoStateList, ConfigurableObject {
	
	/**
	 * Configuration attribute read by loadConfiguration; a missing attribute yields
	 * CACHE_LEVEL_DEFAULT.
	 */
	private static final String ATT_CACHE_LIMIT = "cacheSize";
	private static final int CACHE_LEVEL_DEFAULT = 500;

	
	/**
	 * Values written to PFS_STATE; a RESTART row stops loadFromCache, and RUNNING rows come back
	 * with the running flag set.
	 */
	static final String STATE_RESTART = "RESTART";
	static final String STATE_WAITING = "WAITING";
	static final String STATE_RUNNING = "RUNNING";

	/**
	 * In-memory head of the queue; it is refilled only when empty and is mostly read and changed
	 * under internalLock.
	 */
	private List<ProcessData> processList = new ArrayList<ProcessData>();
	/**
	 * Locked by lockDatabaseAccess and unlocked only when the surrounding transaction closes, so
	 * loadFromCache and releaseProcess from different threads run one transaction at a time.
	 */
	private ReentrantLock databaseLock = new ReentrantLock();
	private ReentrantLock internalLock = new ReentrantLock();
	/**
	 * Taken by lockIt for callers outside this class, and likewise released on transaction close.
	 */
	private ReentrantLock externalLock = new ReentrantLock();
	/**
	 * Set false by a successful switchToRunning, so canScheduleNext reports false until a release
	 * commits, the switch rolls back, a scenario state change closes or a cluster switch occurs.
	 */
	private volatile boolean canSchedule = true;
	/**
	 * While true, peek returns null even if entries are loaded.
	 */
	private volatile boolean disableDelivery = false;
	
	/**
	 * Page size for the first load query; loadConfiguration replaces any value of 10 or below with
	 * 500.
	 */
	private int maxFifoSize = CACHE_LEVEL_DEFAULT;

	
	/**
	 * Step 1 is bound with the model name and node id and yields an identifier (column 1) and a
	 * state (column 2); step 2 is bound with one identifier and yields the six values
	 * convertToObject needs.
	 */
	private static final String SQL_LOAD_FIFO_LIST_STEP1 = SQLStatementRepository
			.get("emds.epi.impl.processengine.core.VolatileWithRecoveryPersistentCachedFifoStateList.SQL_LOAD_FIFO_LIST_STEP1");

	private static final String SQL_LOAD_FIFO_LIST_STEP2 = SQLStatementRepository
			.get("emds.epi.impl.processengine.core.VolatileWithRecoveryPersistentCachedFifoStateList.SQL_LOAD_FIFO_LIST_STEP2");

	/**
	 * Insert with nine parameters, shared by writeToCache and preAllocateScheduleDataOnRestart.
	 */
	private static final String SQL_INSERT_DATA = SQLStatementRepository.get("emds.epi.impl.processengine.core.PersistentCachedFifoStateList.SQL_INSERT_DATA");
	private static final String SQL_DELETE_PROCESS = SQLStatementRepository.get("emds.epi.impl.processengine.core.PersistentCachedFifoStateList.SQL_DELETE_PROCESS");
	private static final String SQL_DELETE_PROCESS_MONITOR = SQLStatementRepository.get("emds.epi.impl.processengine.core.PersistentCachedFifoStateList.SQL_DELETE_PROCESS_MONITOR");
	private static final String SQL_GET_CACHE_SIZE = SQLStatementRepository.get("emds.epi.impl.processengine.core.PersistentCachedFifoStateList.SQL_GET_CACHE_SIZE");
	private static final String SQL_UPDATE_STATE = SQLStatementRepository.get("emds.epi.impl.processengine.core.PersistentCachedFifoStateList.SQL_UPDATE_STATE");
	private static final String SQL_DEL_MOD = SQLStatementRepository.get("emds.epi.impl.processengine.core.PersistentCachedFifoStateList.SQL_DEL_MOD");
	
	/**
	 * Registered with the DelayedDeletionManager only in full delayed-deletion mode.
	 */
	private static final String SQL_FREE_CLEARED_DATA = SQLStatementRepository.get("emds.epi.impl.processengine.core.PersistentFifoStateListBase.FREE_CLEARED_DATA");

	
	

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		
		// Example: "5" parses to 5, fails the check below and becomes 500 with an error logged; a
		// non-numeric value throws NumberFormatException out of this method; an empty string keeps
		// the current size.
		String value = configurationElement.getAttribute(ATT_CACHE_LIMIT, ""+CACHE_LEVEL_DEFAULT);
		if (value != null && value.length() > 0) {
			maxFifoSize = Integer.parseInt(value);
		}

		if (maxFifoSize <= 10) {
			maxFifoSize = CACHE_LEVEL_DEFAULT;
			LogHelper.logError("Invalid value for maxCacheLimit found. Using standardvalue " + maxFifoSize);
		}

		// Prepare delayed deletion statements if enabled
		if (BaseNodeData.useIndirectDelayedDeletion("ORC_PROCESS_FIFO_SCHEDULE")) {
			// Full mode registers the plain statement; otherwise a bulk deletion over rows whose
			// PFS_STATE is 'DELETED' is built and registered.
			if (BaseNodeData.isFullDelayedDeletion("ORC_PROCESS_FIFO_SCHEDULE")) { 
				DelayedDeletionManager.getInstance().registerStatement(SQL_FREE_CLEARED_DATA);
			} else {
				DelayedBulkDeletion bulkDelete = new DelayedBulkDeletion("ORC_PROCESS_FIFO_SCHEDULE", "ORC_PROCESS_FIFO_SCHEDULE", "PFS_PROCESS_REFERENCE", 
						"PFS_STATE = 'DELETED'", 500, 10);
				bulkDelete.getBulkDeletionStatement().addDelete(true, "ORC_PROCESS_FIFO_SCHEDULE", "PFS_PROCESS_REFERENCE", "PFS_STATE = 'DELETED'");
				DelayedDeletionManager.getInstance().registerStatement(bulkDelete);
			}
			
		}
	}



	@Override
	public void preAllocateScheduleDataOnCreation(String processIdentifier) throws EpiBaseException {
		// nothing to do
	}



	/**
	 * Inserts a placeholder row with token "N/A", no data and state RESTART; unlockPreparedProcess
	 * later fills it in. Only the statement is closed, because the connection belongs to the
	 * runtime context.
	 */
	@Override
	public void preAllocateScheduleDataOnRestart(String processIdentifier) throws EpiBaseException {
		Connection connection = null;
		PreparedStatement statement = null;

		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",
					Connection.class);
			statement = connection.prepareStatement(SQL_INSERT_DATA);
			// The ordered counter is the row's sort key, so the placeholder keeps the position it
			// was created at.
			statement.setString(1, createUniqueCounter());
			statement.setString(2, modell.getProcessScenarioID());
			statement.setString(3, modell.getQualifiedName().toString());
			statement.setString(4, processIdentifier);
			statement.setString(5, "N/A");
			statement.setBytes(6, null);
			statement.setString(7, BaseNodeData.getNodeId());
			statement.setString(8, BaseNodeData.getNodeId());
			statement.setString(9, STATE_RESTART);

			statement.execute();
		} catch (SQLException sql) {
			throw new TechnicalException("failed to insert fifo process entry into database", sql, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}
	
	/**
	 * Lifecycle job that sets every non-DELETED row of a model on this node to RESTART, so
	 * loadFromCache stops at them until they are unlocked.
	 */
	public static class LifeCycleJobBasePrepareForRestart extends LifeCycleJobBase {
		
		public LifeCycleJobBasePrepareForRestart() {
			super();
		}
		
		public LifeCycleJobBasePrepareForRestart(Reference<ProcessModell> processModell) {
			super(processModell);
		}


		@Override
		public boolean executeJob(Reference<ProcessModell> modellReference, String parameter1, String parameter2)	throws EpiBaseException {
			Connection connection = null;
			PreparedStatement statement = null;

			try {
				RuntimeContext runtimeContext = RuntimeContext.obtainContext();
				connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",	Connection.class);
				statement = connection.prepareStatement("update ORC_PROCESS_FIFO_SCHEDULE set PFS_STATE = '" + STATE_RESTART + "' where PFS_MODELL_REFERENCE = ? and PFS_TARGET_NODE = ? and PFS_STATE <> 'DELETED'") ;
				statement.setString(1, modellReference.getQualifiedName().toString());
				statement.setString(2, BaseNodeData.getNodeId());
				
				statement.execute();
			} catch (SQLException sql) {
				throw new TechnicalException("failed to change fifo process entries in database", sql, true);
			} finally {
				ResourceHelper.close(statement);
			}
			
			// Always returns false once the update has run.
			return false;
		}
		
	}

	@Override
	public void preparedProcessForRestart(boolean executeImmediately) throws EpiBaseException {
		// The job is either run now inside the caller's context or handed to the scenario
		// lifecycle manager to run later.
		LifeCycleJobBasePrepareForRestart lifeCycleJob = new LifeCycleJobBasePrepareForRestart(modell);
		if (executeImmediately) {
			lifeCycleJob.executeJob();
		} else {
			DeploymentService  deploymentManager = (DeploymentService ) ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
			deploymentManager.getScenarioLifeCycleManager().registerLifeCycleJob(lifeCycleJob);
		}
	}

	
	@Override
	public void releaseRestartInformation(String processReference) throws EpiBaseException {
		Connection connection = null;
		PreparedStatement statement = null;

		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",	Connection.class);
			statement = connection.prepareStatement("delete from ORC_PROCESS_FIFO_SCHEDULE where PFS_PROCESS_REFERENCE = ?") ;
			statement.setString(1, processReference);
			
			statement.execute();
		} catch (SQLException sql) {
			throw new TechnicalException("failed to delete fifo process entries on database", sql, true);
		} finally {
			ResourceHelper.close(statement);
		}

	}


	@Override
	public void unlockPreparedProcess(ProcessData processData) throws EpiBaseException {
		// If no non-DELETED row matched (update count 0), the process is appended as a fresh
		// WAITING entry behind everything already queued.
		if (! intUnlockPreparedProcess(processData)) {
			add(processData);
		}		
	}

	
	/**
	 * Turns a RESTART placeholder into a WAITING entry holding the serialized process data and
	 * token id; it returns whether any row was updated.
	 */
	public boolean intUnlockPreparedProcess(ProcessData processData) throws EpiBaseException {
		Connection connection = null;
		PreparedStatement statement = null;

		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",	Connection.class);
			statement = connection.prepareStatement("update ORC_PROCESS_FIFO_SCHEDULE set PFS_STATE = '" + STATE_WAITING + "', PFS_VARIABLES = ?, PFS_TOKEN_REFERENCE = ? where PFS_PROCESS_REFERENCE = ? and PFS_STATE <> 'DELETED'")  ;
			statement.setBytes(1, convertToBinary(processData));
			statement.setString(2, processData.getTokenReference().getUniqueIdentifier());
			statement.setString(3, processData.getTokenReference().getProcessReference().getProcessIdentifier());

			// Any updated row counts as success; only zero rows fall back to add.
			return statement.executeUpdate() > 0;
		} catch (SQLException sql) {
			throw new TechnicalException("failed to update fifo process entries in database", sql, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}
	

	
	@Override
	public boolean canScheduleNext() throws EpiBaseException {
		// Loading first lets a list emptied by releases or cluster switches refill before the flag
		// is read.
		loadFromCache();

		return canSchedule;
	}

	public void setMaxFifoSize(int maxFifoSize) {
		this.maxFifoSize = maxFifoSize;
	}

	@Override
	public QualityOfService getQualityOfService() {
		return QualityOfService.PERSISTENT;
	}

	@Override
	public void add(ProcessData processData) throws EpiBaseException {
		writeToCache(processData);
	}

	/**
	 * Java-serializes the whole ProcessData, so every object it reaches must be Serializable; a
	 * NotSerializableException is an IOException and surfaces as TechnicalException.
	 */
	private byte[] convertToBinary(ProcessData data) throws TechnicalException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream oOut = new ObjectOutputStream(out);

			oOut.writeObject(data);
			oOut.close();

			return out.toByteArray();
		} catch (IOException e) {
			throw new TechnicalException("Failed to convert data bo binary representation", e, true);
		}
	}

	/**
	 * Shared by all inserts; createUniqueCounter is synchronized so concurrent inserts never draw
	 * the same value.
	 */
	private LexicalOrderedCounter lexicalOrder = new LexicalOrderedCounter("1", "00000000000000000000", 8);
	/**
	 * Set by init; null before then, so the statements that bind model values would fail.
	 */
	private Reference<ProcessModell> modell;

	/**
	 * Returns the next value of the lexical ordered counter.
	 * 
	 * @throws EpiBaseException
	 */
	private synchronized String createUniqueCounter() throws EpiBaseException {
		return lexicalOrder.nextValue();
	}

	/**
	 * Appends a WAITING row for this model, with parameters 7 and 8 both set to this node's id;
	 * the row reaches processList only on a later loadFromCache.
	 */
	private void writeToCache(ProcessData processData) throws EpiBaseException {
		Connection connection = null;
		PreparedStatement statement = null;

		// Done before serialization so that the stored bytes carry the persistent form of the
		// variables.
		processData.makeVarsPersistent();
		
		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",	Connection.class);
			statement = connection.prepareStatement(SQL_INSERT_DATA);
			String counter = createUniqueCounter();
			statement.setString(1, counter);
			statement.setString(2, modell.getProcessScenarioID());
			statement.setString(3, modell.getQualifiedName().toString());
			statement.setString(4, processData.getTokenReference().getProcessReference().getProcessIdentifier());
			statement.setString(5, processData.getTokenReference().getUniqueIdentifier());
			statement.setBytes(6, convertToBinary(processData));
			statement.setString(7, BaseNodeData.getNodeId());
			statement.setString(8, BaseNodeData.getNodeId());
			statement.setString(9, STATE_WAITING);
					
			statement.execute();
		} catch (SQLException sql) {
			throw new TechnicalException("failed to insert fifo process entry into database", sql, true);
		} finally {
			ResourceHelper.close(statement);
		}

	}

	/**
	 * Counts rows for this model and node in the database, so size() reflects the table rather
	 * than the loaded processList; an empty result counts as 0.
	 */
	public int getCacheSize() throws EpiBaseException {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resSet = null;

		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",	Connection.class);
			statement = connection.prepareStatement(SQL_GET_CACHE_SIZE) ;
			statement.setString(1, modell.getQualifiedName().toString());
			statement.setString(2, BaseNodeData.getNodeId());

			resSet = statement.executeQuery();
			if (! resSet.next()) return 0;
			
			return resSet.getInt(1);
		} catch (SQLException sql) {
			throw new TechnicalException("failed to read number of fifo process entries from database", sql, true);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Accepts two stored forms: a whole ProcessData, as convertToBinary writes it, or a
	 * VariableContainer optionally followed by a standalone flag, from which a new ProcessData is
	 * built. Any failure, including a ClassCastException, becomes a TechnicalException.
	 */
	private ProcessData convertToObject(String identifier, byte[] serializedForm, String state, String ownerNode, String processRef, String tokenRef) throws EpiBaseException {
		
		ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		
		ProcessData result = null;
		VariableContainer variableContainer = null;
		boolean isStandalone = true;
		
		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(serializedForm);
			ObjectInputStream oIn = new ObjectInputStream(bIn);

			Object objectToRead = oIn.readObject();
			if (objectToRead instanceof ProcessData) {
				oIn.close();
				result = (ProcessData) objectToRead;
				// The running flag and owner node come from the row, not from the serialized
				// bytes.
				result.setRunning(state.equals(STATE_RUNNING));
				result.setOwnerNode(ownerNode);

				return result;
			} else {
				variableContainer = (VariableContainer) objectToRead;
				// With no trailing bytes the flag keeps its default of true.
				if (oIn.available() > 0) {
					isStandalone = oIn.readBoolean();
				}
				oIn.close();
				
				// The token reference is rebuilt by the process engine from the stored process and
				// token ids.
				return new ProcessData(variableContainer, 
						processEngine.createTokenReferenceFromExtID(processRef, tokenRef),
						0L, state.equals(STATE_RUNNING), isStandalone, ownerNode);
			}
		} catch (Exception e) {
			throw new TechnicalException("failed to read fifo process data from database", e, true);
		}
	}

	/**
	 * Binds the process identifier and this node's id; returns the number of updated rows.
	 */
	private int removeProcessReference(String identifier) throws EpiBaseException {
		Connection connection = null;
		PreparedEnforcedStatement statement = null;

		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",	Connection.class);
			statement = new PreparedEnforcedStatement(connection, SQL_DELETE_PROCESS);
			statement.setString(1, identifier);
			statement.setString(2, BaseNodeData.getNodeId());
			return statement.executeUpdate();
		} catch (Exception sql) {
			throw new TechnicalException("failed to mark fifo list entries as DELETED on database", sql, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}

	
	/**
	 * Static variant with its own statement, callable without an instance of the list.
	 */
	public static void removeProcessReferenceForMonitor(String identifier) throws EpiBaseException {
		Connection connection = null;
		PreparedEnforcedStatement statement = null;

		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",	Connection.class);
			statement = new PreparedEnforcedStatement(connection, SQL_DELETE_PROCESS_MONITOR);
			statement.setString(1, identifier);
			statement.setString(2, BaseNodeData.getNodeId());

			statement.executeUpdate();
		} catch (Exception sql) {
			throw new TechnicalException("failed to mark fifo list entries as DELETED on database", sql, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}

	
	/**
	 * Returns at once while entries remain. Otherwise it reads identifiers in order, pages them to
	 * maxFifoSize and stops at the first RESTART row, so nothing queued behind a placeholder is
	 * delivered before it. Each row is then fetched one by one; a row that returns nothing in step
	 * 2 is skipped.
	 */
	public void loadFromCache() throws EpiBaseException {
		if (processList.size() > 0) return;

		Connection connection = null;
		PagedStatement statement = null;
		PreparedStatement statementStep2 = null;
		ResultSet resSetStep2 = null;
		ResultSet resSet = null;
		List<String> resultList = new ArrayList<String>();
		List<ProcessData> result = new ArrayList<ProcessData>();

		lockDatabaseAccess();			// held until the transaction is closed
		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",	Connection.class);
			statement = new PagedStatement(connection, SQL_LOAD_FIFO_LIST_STEP1, 0, maxFifoSize);
			statement.setString(1, modell.getQualifiedName().toString());
			statement.setString(2, BaseNodeData.getNodeId());
			
			resSet = statement.executeQuery();
			while (resSet.next()) {
				// processList is empty here, so the paged query alone limits how many identifiers
				// are read.
				if (processList.size() >= maxFifoSize) break; 
				
				if (resSet.getString(2).equals(STATE_RESTART)) {
					break;
				}
				resultList.add(resSet.getString(1));
			}
			connection.commit();
			
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
			
			
			statementStep2 = connection.prepareStatement(SQL_LOAD_FIFO_LIST_STEP2);
			for (String identifier	: resultList) {
				statementStep2.setString(1, identifier);
				resSetStep2 = statementStep2.executeQuery();
				if (resSetStep2.next()) {
					byte[] dataObject = resSetStep2.getBytes(2);					
					result.add(convertToObject(resSetStep2.getString(1), dataObject, resSetStep2.getString(3), resSetStep2.getString(4), resSetStep2.getString(5), resSetStep2.getString(6))); // read entry
				}
				ResourceHelper.close(resSetStep2);
				resSetStep2 =  null;
			}
			
			// All loaded entries are added in one step under internalLock, so peek sees none or
			// all of them.
			try {
				internalLock.lock();
				processList.addAll(result);
			} finally {
				internalLock.unlock();
			}
			
		} catch (SQLException sql) {
			// An empty list forces a full reload on the next call.
			processList.clear();
			throw new TechnicalException("failed to load fifo list entries from database", sql, true);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
			ResourceHelper.close(resSetStep2);
			ResourceHelper.close(statementStep2);
		}
	}



	/*----------------------------------------------------------------------------------------*/
	
	/**
	 * Peek the next process form this list without removing it. Returns null, if there is no
	 * process in this list pending.
	 * 
	 * @return The next process data or null if no process is available.
	 * @throws EpiBaseException Thrown if the next process could not be peeked from the fifo list.
	 */
	@Override
	public ProcessData peek() throws EpiBaseException {
		try {
			internalLock.lock();
			
			if (disableDelivery) return null;
			
			if (processList.isEmpty()) {
				return null;
			}
			
			return processList.get(0);
		} finally {
			internalLock.unlock();
		}
	}

	/**
	 * @param processCollection
	 * @param tokenReference
	 * @return The index of the process in the collection or -1 if it is not contained.
	 */
	private int findIndexOfElement(List<ProcessData> processCollection, ProcessReference tokenReference) {
		// Matches on process identifier only and returns the first hit, scanning the whole list in
		// the worst case.
		String processID = tokenReference.getProcessIdentifier();
		for (int i = 0; i < processCollection.size(); i++) {
			String innerProcess = processCollection.get(i).getTokenReference().getProcessReference().getProcessIdentifier();
			
			if (innerProcess.equals(processID)) {
				return i;
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Releases the specified process.
	 * 
	 * @param processReference The reference to the process that should be released.
	 * @throws EpiBaseException Thrown if the process could not be released.
	 */
	@Override
	public void releaseProcess(final ProcessReference processReference) throws EpiBaseException {
		// The database row is changed now, but the in-memory entry is removed only once the
		// transaction has committed. On rollback the entry stays both loaded and in the table.
		lockDatabaseAccess();					// hold a lock until transaction is finished!
			
		removeProcessReference(processReference.getProcessIdentifier());
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			
			@Override
			public void close() {
				if (getProtocollState() == STATE_COMMITTED) {
					int index = 0;
					
					internalLock.lock();
					try {
						index = findIndexOfElement(processList, processReference);
						if (index >= 0) {
							processList.remove(index);
						}
						// Reopens scheduling after the committed release, even if the entry was
						// not in the loaded list.
						canSchedule = true;
					} finally {
						internalLock.unlock();
					}
				}
			}
		});
	}

	
	/**
	 * Returns the number of processes in this list.
	 * 
	 * @return
	 * @throws EpiBaseException
	 */
	@Override
	public int size() throws EpiBaseException {
		return getCacheSize();
	}

	
	/**
	 * Switches the state of the process in this list from waiting to running.
	 * 
	 * notice: The process is not started by this method!!!
	 * 
	 * @param processToStart The data of the process to let run.
	 * @throws EpiBaseException The state of the process could not be switched.
	 */
	@Override
	public void switchToRunning(ProcessData processToStart) throws EpiBaseException {
		Connection connection = null;
		PreparedEnforcedStatement statement = null;
		// Updates this node's row for the process to RUNNING; the in-memory flag is set only after
		// the update has hit a row.
		String processID = processToStart.getTokenReference().getProcessReference().getProcessIdentifier();
		try {
			RuntimeContext runtimeContext = RuntimeContext.obtainContext();
			connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",	Connection.class);
			statement = new PreparedEnforcedStatement(connection, SQL_UPDATE_STATE);
			statement.setString(1, STATE_RUNNING);
			statement.setString(2, processID);
			statement.setString(3, BaseNodeData.getNodeId());
			// Zero updated rows means the loaded list no longer matches the table. It is cleared
			// so that the next canScheduleNext reloads, and the call fails.
			if (statement.executeUpdate() == 0) {
				processList.clear();
				throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_switch_process_state_to_running")
						+ "list was modified", true);
			}
			processToStart.setRunning(true);
			
			// On rollback the in-memory switch is undone and scheduling reopens, since the row
			// keeps its earlier state.
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
				@Override
				public void rollback() {
					processToStart.setRunning(false);
					VolatileWithRecoveryPersistentCachedFifoStateList.this.canSchedule = true;
				}
			});
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_switch_process_state_to_running"), sql, true);
		} finally {
			ResourceHelper.close(statement);
		}
		// Reached only when no exception was thrown, so a failed switch leaves scheduling open.
		canSchedule = false;
	}

	@Override
	public void init(ProcessModell processModell) throws EpiBaseException {
		// Stores the model reference that every model-bound statement in this class reads.
		modell = processModell.getReference();
	}

	/**
	 * Lifecycle job that runs SQL_DEL_MOD bound only with the model's name, with no node filter.
	 */
	public static class LifeCycleJobBaseUnDeploy extends LifeCycleJobBase {
		
		public LifeCycleJobBaseUnDeploy() {
			super();
		}
		
		public LifeCycleJobBaseUnDeploy(Reference<ProcessModell> processModell) {
			super(processModell, null, null, -1L);
		}

		@Override
		public boolean executeJob(Reference<ProcessModell> modellReference, String parameter1, String parameter2)	throws EpiBaseException {
			Connection connection = null;
			PreparedStatement statement = null;

			try {
				RuntimeContext runtimeContext = RuntimeContext.obtainContext();
				connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",	Connection.class);
				statement = connection.prepareStatement(SQL_DEL_MOD);
				statement.setString(1, modellReference.getQualifiedName().toString());
				
				statement.execute();
			} catch (SQLException sql) {
				throw new TechnicalException("failed to delete fifo list entries from database", sql, true);
			} finally {
				ResourceHelper.close(statement);
			}
			
			return false;
		}
		
	}
	
	@Override
	public void freeAll(boolean isRedeploy) throws EpiBaseException {
		
		DeploymentService  deploymentManager = (DeploymentService ) ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
		// Deletion is deferred to the scenario lifecycle manager instead of running in the
		// caller's transaction.
		deploymentManager.getScenarioLifeCycleManager().registerLifeCycleJob(new LifeCycleJobBaseUnDeploy(modell));
	}



	/**
	 * The lock is released by a close member rather than a finally block, so it stays held to the
	 * end of the transaction. Each call registers its own unlock, which keeps the hold count of
	 * the reentrant lock balanced.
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

	
	private boolean isDeliveryPaused(String operation) {
		// The operation names are matched exactly as written; any other operation leaves delivery
		// untouched.
		return "OPERATION_DACTIVATE".equals(operation) ||
				"OPERATION_UNDEPLOY".equals(operation) ||
				"OPERATION_REPLOY".equals(operation);
	}
	
	@Override
	public void onScenarioStateChange(final String operation) throws EpiBaseException {
		// Delivery stops at once. On close, committed or not, delivery and scheduling resume; the
		// loaded list is cleared only for a committed "OPERATION_DACTIVATE".
		if (isDeliveryPaused(operation)) {
			disableDelivery = true;
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
				public void close() {
					internalLock.lock();
					if ((getProtocollState() == STATE_COMMITTED) && operation.equals("OPERATION_DACTIVATE")) {
						processList.clear();					
					}
					canSchedule = true;
					disableDelivery = false;
					internalLock.unlock();
				}
			});
		}
		
	}
	
	@Override
	public void onClusterSwitchOccured(String fromNode) {
		// Dropping the loaded entries makes the next canScheduleNext reload them from the table
		// for this node.
		internalLock.lock();
		processList.clear();
		internalLock.unlock();
		canSchedule = true;
		disableDelivery = false;
	}

	@Override
	public void receivedProcessFromOtherNode(String processIdentifier)	throws EpiBaseException {
		// Moving processes between nodes is not supported by this list; both directions throw a
		// TechnicalException with its flag set to false.
		throw new TechnicalException("Not supported", false);
	}

	
	@Override
	public void moveProcessToOtherNode(ProcessData processData) throws EpiBaseException {
		throw new TechnicalException("Not supported", false);
	}


}
