/*
 * Keeps one process model's first-in-first-out queue of process entries in a database table shared
 * by the cluster nodes, and mirrors the head of that queue in an in-memory list. Rows start either
 * as AQUIRED placeholders from preAllocateScheduleData or as WAITING rows from add and
 * unlockPreparedProcess, which first try an update and insert only when no row matched.
 * switchToRunning turns a WAITING row into RUNNING, and releaseProcess and
 * releaseRestartInformation mark rows DELETED. canScheduleNext refills the in-memory list through
 * loadFromCache, and peek reads its head. init must run before any database method, because they
 * all tag or filter rows with the stored model reference; several locks are released only when the
 * surrounding RuntimeContext transaction closes.
 */
package emds.epi.impl.processengine.core;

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
 * 
 * Fifo list of waiting processes that is kept in a database table shared by
 * the cluster nodes. Each entry carries a marker that identifies the process
 * as aquired, running, waiting, restart or deleted. Entries are loaded from
 * the database when the in-memory list is empty and a process should be
 * scheduled for execution on this node. The process data is stored as a
 * serialized binary object.
 * 
 */
public class PersistentCachedFifoStateListCluster implements FifoStateList, ConfigurableObject {

  /**
   * Attribute name read by loadConfiguration to set maxFifoSize.
   */
  private static final String ATT_CACHE_LIMIT = "cacheSize";

  /**
   * The upper limit of the fifo list data that gets loaded into memory.
   */
  private static final int CACHE_LEVEL_DEFAULT = 250;

  /**
   * In-memory head of the queue, filled only by loadFromCache and only while empty; cleared on
   * cluster switches, failed state updates, failed loads and node moves, so the next
   * canScheduleNext reloads it from the database.
   */
  private List<ProcessData> processList = new ArrayList<>();

  /**
   * Serializes loadFromCache and releaseProcess between threads; it is held until the caller's
   * transaction closes, not until the method returns.
   */
  private ReentrantLock databaseLock = new ReentrantLock();
  /**
   * Guards additions to and removals from processList, the reads in peek, and the resetting of
   * disableDelivery.
   */
  private ReentrantLock internalLock = new ReentrantLock();
  /**
   * Taken only by lockIt and, like databaseLock, released when the transaction closes.
   */
  private ReentrantLock externalLock = new ReentrantLock();

  /**
   * While true, peek returns null even if entries are cached; set during deactivation and undeploy
   * operations and reset on transaction close or on a cluster switch.
   */
  private volatile boolean disableDelivery = false;

  /**
   * Caps how many process references step one of loadFromCache reads, for example 250 out of 1000
   * matching rows.
   */
  private int maxFifoSize = CACHE_LEVEL_DEFAULT;

  /**
   * Set by onClusterSwitchOccured and consumed by the next canScheduleNext, which then drops the
   * cached entries.
   */
  private volatile boolean clusterSwitchOccured = false;

  /**
   * Values stored in the PFS_STATE column; only RUNNING and WAITING rows are loaded into memory.
   */
  private static final String STATE_WAITING = "WAITING";
  private static final String STATE_RUNNING = "RUNNING";
  private static final String STATE_AQUIRED = "AQUIRED";
  private static final String STATE_RESTART = "RESTART";
  private static final String STATE_DELETED = "DELETED";

  /**
   * Takes nine parameters, bound in the same order by preAllocateScheduleData and writeToCache.
   */
  private static final String SQL_INSERT_DATA = SQLStatementRepository.get(PersistentCachedFifoStateListCluster.class.getName() + ".SQL_INSERT_DATA");

  private static final String SQL_LOAD_FIFO_LIST_STEP1 = SQLStatementRepository.get(PersistentCachedFifoStateListCluster.class.getName() + ".SQL_LOAD_FIFO_LIST_STEP1");

  private static final String SQL_LOAD_FIFO_LIST_STEP2 = SQLStatementRepository.get(PersistentCachedFifoStateListCluster.class.getName() + ".SQL_LOAD_FIFO_LIST_STEP2");

  private static final String SQL_DELETE_PROCESS = SQLStatementRepository.get(PersistentCachedFifoStateListCluster.class.getName() + ".SQL_DELETE_PROCESS");

  private static final String SQL_GET_CACHE_SIZE = SQLStatementRepository.get(PersistentCachedFifoStateListCluster.class.getName() + ".SQL_GET_CACHE_SIZE");

  private static final String SQL_UPDATE_STATE = SQLStatementRepository.get(PersistentCachedFifoStateListCluster.class.getName() + ".SQL_UPDATE_STATE");

  private static final String SQL_UPDATE_DATA = SQLStatementRepository.get(PersistentCachedFifoStateListCluster.class.getName() + ".SQL_UPDATE_DATA");

  /**
   * Loaded under a different class key and registered with the delayed deletion manager when full
   * delayed deletion is configured for the table.
   */
  private static final String SQL_FREE_CLEARED_DATA = SQLStatementRepository.get("emds.epi.impl.processengine.core.PersistentFifoStateListBase.FREE_CLEARED_DATA");

  /**
   * Set by init; every insert, count and load uses its qualified name to keep this model's rows
   * apart from other models' rows.
   */
  private Reference<ProcessModell> modell;

  /**
   * True when the model's redeploy policy is 0; lets freeAll remove the rows on a redeploy as
   * well.
   */
  boolean freeAllOnRedeploy;

  /** {@inheritDoc} */
  @Override
  public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
    // A missing attribute yields "100", so an unconfigured list caches 100 entries rather than the
    // field's initial 250; a non-numeric value throws NumberFormatException out of this method.
    String value = configurationElement.getAttribute(ATT_CACHE_LIMIT, "100");
    if (value != null && value.length() > 0) {
      maxFifoSize = Integer.parseInt(value);
    }

    // Values of 10 or less fall back to 250 with an error logged, for example a configured "5"
    // becomes 250.
    if (maxFifoSize <= 10) {
      maxFifoSize = CACHE_LEVEL_DEFAULT;
      LogHelper.logError("Invalid value for maxCacheLimit found. Using standardvalue " + maxFifoSize);
    }

    // When delayed deletion applies to the table, rows marked DELETED are removed physically
    // later, either by the registered full statement or by a bulk deletion over
    // PFS_PROCESS_REFERENCE restricted to DELETED rows.
    if (BaseNodeData.useIndirectDelayedDeletion("ORC_PROCESS_FIFO_SCHEDULE")) {
      if (BaseNodeData.isFullDelayedDeletion("ORC_PROCESS_FIFO_SCHEDULE")) {
        DelayedDeletionManager.getInstance().registerStatement(SQL_FREE_CLEARED_DATA);
      } else {
        DelayedBulkDeletion bulkDelete = new DelayedBulkDeletion("ORC_PROCESS_FIFO_SCHEDULE", "ORC_PROCESS_FIFO_SCHEDULE", "PFS_PROCESS_REFERENCE", "PFS_STATE = 'DELETED'", 500, 10);
        bulkDelete.getBulkDeletionStatement().addDelete(true, "ORC_PROCESS_FIFO_SCHEDULE", "PFS_PROCESS_REFERENCE", "PFS_STATE = 'DELETED'");
        DelayedDeletionManager.getInstance().registerStatement(bulkDelete);
      }
    }
  }

  /**
   * Lifecycle job that resets every row of one model for a restart.
   */
  public static class LifeCycleJobBasePrepareForRestart extends LifeCycleJobBase {

    public LifeCycleJobBasePrepareForRestart() {
    }

    public LifeCycleJobBasePrepareForRestart(Reference<ProcessModell> processModell) {
      super(processModell);
    }

    /** {@inheritDoc} */
    @Override
    public boolean executeJob(Reference<ProcessModell> modellReference, String firstParam, String secondParam) throws EpiBaseException {
      Connection connection = null;
      PreparedStatement statement = null;
      try {
        RuntimeContext runtimeContext = RuntimeContext.obtainContext();
        connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);
        // Mark aquired entries as deleted
        statement = connection.prepareStatement("update ORC_PROCESS_FIFO_SCHEDULE set PFS_STATE = ? where PFS_MODELL_REFERENCE = ? and PFS_STATE = ?");
        statement.setString(1, STATE_DELETED);
        statement.setString(2, modellReference.getQualifiedName().toString());
        statement.setString(3, STATE_AQUIRED);
        statement.execute();
        // The first statement is closed here because the variable is reused, and the finally block
        // closes only the statement it last holds.
        ResourceHelper.close(statement);
        // Change all entries that are not deleted to restart state
        statement = connection.prepareStatement("update ORC_PROCESS_FIFO_SCHEDULE set PFS_STATE = ? where PFS_MODELL_REFERENCE = ? and PFS_STATE <> ?");
        statement.setString(1, STATE_RESTART);
        statement.setString(2, modellReference.getQualifiedName().toString());
        statement.setString(3, STATE_DELETED);
        statement.execute();
      } catch (SQLException sql) {
        throw new TechnicalException("failed to change fifo process entries in database", sql, true);
      } finally {
        ResourceHelper.close(statement);
      }
      // Always returns false once both updates have run.
      return false;
    }
  }

  /** {@inheritDoc} */
  @Override
  public void preparedProcessForRestart(boolean executeImmediately) throws EpiBaseException {
    // With executeImmediately the updates run in the current context; otherwise the job is handed
    // to the scenario lifecycle manager to run later.
    LifeCycleJobBasePrepareForRestart lifeCycleJob = new LifeCycleJobBasePrepareForRestart(modell);
    if (executeImmediately) {
      lifeCycleJob.executeJob();
    } else {
      DeploymentService deploymentManager = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
      deploymentManager.getScenarioLifeCycleManager().registerLifeCycleJob(lifeCycleJob);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void preAllocateScheduleDataOnCreation(String processIdentifier) throws EpiBaseException {
    // Creation and restart share one pre-allocation path.
    preAllocateScheduleData(processIdentifier);
  }

  /** {@inheritDoc} */
  @Override
  public void preAllocateScheduleDataOnRestart(String processIdentifier) throws EpiBaseException {
    preAllocateScheduleData(processIdentifier);
  }

  /*
   * internal method that inserts a block to the database table which accounts
   * for the process that is about to get started. The entry is marked as
   * aquired.
   */
  private void preAllocateScheduleData(String processIdentifier) throws EpiBaseException {
    // Inserts a placeholder row owned by this node with state AQUIRED, token identifier "N/A" and
    // no data; unlockPreparedProcess later fills it by updating the row with the same process
    // identifier.
    Connection connection = null;
    PreparedStatement statement = null;
    try {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();
      connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);
      statement = connection.prepareStatement(SQL_INSERT_DATA);
      statement.setString(1, createCounterMaxValue());
      statement.setString(2, modell.getProcessScenarioID());
      statement.setString(3, modell.getQualifiedName().toString());
      statement.setString(4, processIdentifier);
      statement.setString(5, "N/A");
      statement.setBytes(6, null);
      statement.setString(7, BaseNodeData.getNodeId());
      statement.setString(8, "CLUSTER.GLOBAL.ALL");
      statement.setString(9, STATE_AQUIRED);
      statement.execute();
    } catch (SQLException sql) {
      throw new TechnicalException("failed to insert fifo process entry into database", sql, true);
    } finally {
      ResourceHelper.close(statement);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void releaseRestartInformation(String processReference) throws EpiBaseException {
    // Restart information is released by marking the process's rows DELETED, the same way
    // releaseProcess does.
    removeProcessReference(processReference);
  }

  /** {@inheritDoc} */
  @Override
  public void unlockPreparedProcess(ProcessData processData) throws EpiBaseException {

    // Updates the data object and sets the state to WAITING; if no entry was
    // updated a new waiting entry is inserted
    if (!intUnlockPreparedProcess(processData)) {
      // When no row was updated, for example because no placeholder was allocated, a fresh WAITING
      // row is inserted instead.
      writeToCache(processData);
    }
  }

  /**
   * Binds the serialized data, the token identifier, the WAITING state and the process identifier,
   * and reports whether at least one row changed; add and unlockPreparedProcess insert a new row
   * when it returns false.
   */
  public boolean intUnlockPreparedProcess(ProcessData processData) throws EpiBaseException {
    Connection connection = null;
    PreparedStatement statement = null;
    try {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();
      connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);
      statement = connection.prepareStatement(SQL_UPDATE_DATA);
      statement.setBytes(1, convertToBinary(processData));
      statement.setString(2, processData.getTokenReference().getUniqueIdentifier());
      statement.setString(3, STATE_WAITING);
      statement.setString(4, processData.getTokenReference().getProcessReference().getProcessIdentifier());
      return statement.executeUpdate() > 0;
    } catch (SQLException sql) {
      throw new TechnicalException("failed to update fifo process entries in database", sql, true);
    } finally {
      ResourceHelper.close(statement);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean canScheduleNext() throws EpiBaseException {

    /*
     * Drop the cached entries if the head of the list belongs to another node
     * or a cluster switch occurred, so they are reloaded from the database.
     */
    if (isRunningOnOtherNode() || clusterSwitchOccured) {
      // Clearing the list is what forces a reload, because loadFromCache returns at once while any
      // entry is cached; this method always returns true.
      processList.clear();
      clusterSwitchOccured = false;
    }

    loadFromCache();
    return true;
  }

  /**
   * Set the maximum number of entries to be cached in memory.
   * 
   * @param maxFifoSize
   *          the maximum number of entries to be cached
   */
  public void setMaxFifoSize(int maxFifoSize) {
    // Unlike loadConfiguration, this setter does not check the value, so 10 or less is kept as
    // given.
    this.maxFifoSize = maxFifoSize;
  }

  /** {@inheritDoc} */
  @Override
  public QualityOfService getQualityOfService() {
    return QualityOfService.PERSISTENT;
  }

  /*
   * This check verifies if the affinity node is the local node or another node.
   * If we have an affinity to the global cluster the check will always return
   * false indicating that we may execute.
   */
  private boolean isRunningOnOtherNode() {
    // An empty list yields false; otherwise, on node A, a head owned by "CLUSTER.GLOBAL.ALL" or by
    // node A yields false, and a head owned by node B yields true.
    if (processList.size() > 0 && !processList.get(0).getOwnerNode().equals(BaseNodeData.getNodeId())) {
      String node = processList.get(0).getOwnerNode();
      if (node.equals("CLUSTER.GLOBAL.ALL")) {
        return false;
      } else if (!node.equals(BaseNodeData.getNodeId())) {
        return true;
      }
    }
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public void add(ProcessData processData) throws EpiBaseException {
    // Same update-then-insert path as unlockPreparedProcess.
    if (!intUnlockPreparedProcess(processData)) {
      writeToCache(processData);
    }
  }

  /**
   * Converts the provided data object into a binary form that will be stored in
   * the database and loaded upon scheduling a new process to run.
   * 
   * @param data
   *          the object to convert
   * @return the binary format (may be stored in database)
   */
  private byte[] convertToBinary(ProcessData data) throws TechnicalException {
    // Uses Java serialization, so a ProcessData holding a non-serializable field fails with
    // NotSerializableException, an IOException that is wrapped in a TechnicalException.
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
   * Returns the counter value stored with new fifo entries. A fixed maximum
   * value is used.
   * 
   * @return the counter value
   * @throws EpiBaseException
   */
  private String createCounterMaxValue() throws EpiBaseException {
    // Returns the same constant on every call, so every inserted row carries an identical counter
    // value.
    return "F9999999999999999999";
  }

  /**
   * Inserts the provided process data as a waiting entry into the fifo table.
   * 
   * @param processData
   *          the process data to write
   * @throws EpiBaseException
   *           in case of an error
   */
  private void writeToCache(ProcessData processData) throws EpiBaseException {
    // Unlike the placeholder insert, binds the real token identifier, the serialized data and the
    // data's own owner node, with state WAITING.
    Connection connection = null;
    PreparedStatement statement = null;
    try {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();
      connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);
      statement = connection.prepareStatement(SQL_INSERT_DATA);
      statement.setString(1, createCounterMaxValue());
      statement.setString(2, modell.getProcessScenarioID());
      statement.setString(3, modell.getQualifiedName().toString());
      statement.setString(4, processData.getTokenReference().getProcessReference().getProcessIdentifier());
      statement.setString(5, processData.getTokenReference().getUniqueIdentifier());
      statement.setBytes(6, convertToBinary(processData));
      statement.setString(7, processData.getOwnerNode());
      statement.setString(8, "CLUSTER.GLOBAL.ALL");
      statement.setString(9, STATE_WAITING);
      statement.execute();
    } catch (SQLException sql) {
      throw new TechnicalException("failed to insert fifo process entry into database", sql, true);
    } finally {
      ResourceHelper.close(statement);
    }
  }

  /**
   * Returns the actual registered processes in the fifo list for the local
   * node.
   * 
   * @return the amount of processes that are registered in the fifo list and
   *         which may run on the local node
   * @throws EpiBaseException
   *           in case of an error
   */
  public int getCacheSize() throws EpiBaseException {
    // Counts rows for this model and this node through the configured statement and returns the
    // first column of the first row, or 0 when the query returns no row.
    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet resSet = null;
    try {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();
      connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);
      statement = connection.prepareStatement(SQL_GET_CACHE_SIZE);
      statement.setString(1, modell.getQualifiedName().toString());
      statement.setString(2, BaseNodeData.getNodeId());
      resSet = statement.executeQuery();
      if (resSet.next()) {
        return resSet.getInt(1);
      }
    } catch (SQLException sql) {
      throw new TechnicalException("failed to read number of fifo process entries from database", sql, true);
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);
    }

    return 0;
  }

  /*
   * Converts the serialized data object into a process data object containing
   * the necessary information.
   */
  private ProcessData convertToObject(String identifier, byte[] serializedForm, String state, String ownerNode, String processRef, String tokenRef) throws EpiBaseException {
    // Accepts two stored formats: a serialized ProcessData, whose running flag and owner are
    // overwritten from the row's columns, or a VariableContainer optionally followed by a
    // standalone flag, from which a new ProcessData is built; any other object fails the cast and
    // is wrapped in a TechnicalException.
    ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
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
        result.setRunning(state.equals(STATE_RUNNING));
        result.setOwnerNode(ownerNode);
        return result;
      } else {
        variableContainer = (VariableContainer) objectToRead;
        // The standalone flag is read only when more bytes are reported available, so a stream
        // holding only the container keeps the default true.
        if (oIn.available() > 0) {
          isStandalone = oIn.readBoolean();
        }
        oIn.close();
      }
      // The token reference is rebuilt by the process engine from the row's process and token
      // references, and the running flag follows the row's state column.
      return new ProcessData(variableContainer, processEngine.createTokenReferenceFromExtID(processRef, tokenRef), 0, state.equals(STATE_RUNNING), isStandalone, ownerNode);
    } catch (Exception sql) {
      throw new TechnicalException("failed to read fifo process data from database", sql, true);
    }
  }

  /**
   * Marks an process as DELETED which is then in turn ignored when loading
   * ProcessData instances from the list.
   * 
   * @param identifier
   *          the identifier of the process to delete
   * @return the number of deleted processes (should be exactly 1)
   * @throws EpiBaseException
   *           in case of an error
   */
  private int removeProcessReference(String identifier) throws EpiBaseException {

    // Binds the process identifier and the cluster-wide node constant, and returns the number of
    // rows the statement updated.
    Connection connection = null;
    PreparedEnforcedStatement statement = null;

    try {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();
      connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);
      statement = new PreparedEnforcedStatement(connection, SQL_DELETE_PROCESS);
      statement.setString(1, identifier);
      statement.setString(2, "CLUSTER.GLOBAL.ALL");
      return statement.executeUpdate();
    } catch (Exception sql) {
      throw new TechnicalException("failed to mark fifo list entries as DELETED on database", sql, true);
    } finally {
      ResourceHelper.close(statement);
    }
  }

  /**
   * <p>
   * Loads fifo list entries from the database if the in-memory list is empty.
   * In a first step the process references of the model are read and the
   * transaction is committed. In a second step each entry is read on its own.
   * Loading stops at the first entry that is neither RUNNING nor WAITING or
   * that is owned by another node.
   * </p>
   */
  public void loadFromCache() throws EpiBaseException {
    Connection connection = null;
    PagedStatement statement = null;
    ResultSet resSet = null;
    PreparedStatement statementStep2 = null;
    ResultSet resSetStep2 = null;
    List<ProcessData> result = new ArrayList<>();

    List<String> resultList = new ArrayList<>();

    // Loading happens only when nothing is cached, and this check runs before databaseLock is
    // taken.
    if (processList.size() > 0) {
      return;
    }

    // The lock stays held until the caller's transaction closes, so a second thread calling
    // loadFromCache waits for that whole transaction to finish.
    lockDatabaseAccess();
    try {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();
      connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

      statement = new PagedStatement(connection, SQL_LOAD_FIFO_LIST_STEP1, 0, 1);
      statement.setString(1, modell.getQualifiedName().toString());

      resSet = statement.executeQuery();
      // Stops at maxFifoSize references even if the query returns more rows.
      while (resSet.next() && resultList.size() < maxFifoSize) {
        resultList.add(resSet.getString(1));
      }
      // Commits the connection's current transaction before the per-entry reads, which also
      // commits any other pending work done on this connection in the same context.
      connection.commit();
      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);

      for (String processRef : resultList) {
        // Closes the previous iteration's result set and statement before a new statement is
        // prepared for the next reference.
        ResourceHelper.close(resSetStep2);
        ResourceHelper.close(statementStep2);
        statementStep2 = connection.prepareStatement(SQL_LOAD_FIFO_LIST_STEP2);
        statementStep2.setString(1, processRef);

        resSetStep2 = statementStep2.executeQuery();
        // A reference whose row no longer exists, for example because it was removed between the
        // two steps, is skipped without ending the load.
        if (!resSetStep2.next()) {
          continue;
        }
        byte[] dataObject = resSetStep2.getBytes(2);
        String state = resSetStep2.getString(3);
        // The first row in another state, such as AQUIRED, RESTART or DELETED, ends the load so
        // the queue order is kept; for example states WAITING, WAITING, AQUIRED, WAITING load two
        // entries.
        if (!state.equals(STATE_RUNNING) && !state.equals(STATE_WAITING)) {
          break;
        }
        // Columns 1 to 6 are read as identifier, data, state, owner node, process reference and
        // token reference.
        result.add(this.convertToObject(resSetStep2.getString(1), dataObject, resSetStep2.getString(3), resSetStep2.getString(4), resSetStep2.getString(5), resSetStep2.getString(6)));

        /*
         * Stop after the first process which is owned by another node
         */
        if (!BaseNodeData.getNodeId().equals(resSetStep2.getString(4))) {
          break;
        }
      }

      // Results are published only after every row has been read, so an SQL failure part-way
      // leaves the list empty rather than partly filled.
      try {
        internalLock.lock();
        processList.addAll(result);
      } finally {
        internalLock.unlock();
      }
            
    } catch (SQLException sql) {
      processList.clear();
      throw new TechnicalException("failed to load fifo list entries from database", sql, true);
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);
      ResourceHelper.close(resSetStep2);
      ResourceHelper.close(statementStep2);
    }
  }

  /** {@inheritDoc} */
  @Override
  public ProcessData peek() throws EpiBaseException {
    // Returns the head without removing it; entries leave the list only through releaseProcess, a
    // reload or a clear.
    try {
      internalLock.lock();
      if (disableDelivery) {
        return null;
      }
      if (processList.isEmpty()) {
        return null;
      }
      return processList.get(0);
    } finally {
      internalLock.unlock();
    }
  }

  /*
   * Finds the index of the ProcessData element in the processCollection
   * provided which is associated with the ProcessReference reference. If the
   * reference is not found the function returns -1
   */
  private int findIndexOfElement(List<ProcessData> processCollection, ProcessReference tokenReference) {
    // Linear scan comparing process identifiers; returns the first match.
    String processID = tokenReference.getProcessIdentifier();
    for (int i = 0; i < processCollection.size(); i++) {
      String innerProcess = processCollection.get(i).getTokenReference().getProcessReference().getProcessIdentifier();
      if (innerProcess.equals(processID)) {
        return i;
      }
    }

    return -1;
  }

  /** {@inheritDoc} */
  @SuppressWarnings("synthetic-access")
  @Override
  public void releaseProcess(ProcessReference processReference) throws EpiBaseException {
    // The row is marked DELETED within the current transaction, but the cached entry is removed
    // only in the close callback and only after a commit, so a rollback keeps both the row and the
    // cached entry.
    lockDatabaseAccess();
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
          } finally {
            internalLock.unlock();
          }
        }
      }
    });
  }

  /** {@inheritDoc} */
  @Override
  public int size() throws EpiBaseException {
    // Counts database rows for this model and node rather than the cached entries.
    return getCacheSize();
  }

  /** {@inheritDoc} */
  @Override
  public void switchToRunning(final ProcessData processToStart) throws EpiBaseException {
    Connection connection = null;
    PreparedEnforcedStatement statement = null;
    // Identifies the row by process identifier, and later by the owner recorded in the cached
    // data.
    String processID = processToStart.getTokenReference().getProcessReference().getProcessIdentifier();

    boolean isLocal = false;

    try {
      // An entry counts as local when it is owned cluster-wide or by this node; a local entry's
      // owner is rewritten to this node, so on node A an entry owned by "CLUSTER.GLOBAL.ALL" ends
      // up owned by node A.
      if (processToStart.getOwnerNode().equals("CLUSTER.GLOBAL.ALL") || processToStart.getOwnerNode().equals(BaseNodeData.getNodeId())) {
        isLocal = true;
      }

      RuntimeContext runtimeContext = RuntimeContext.obtainContext();
      connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

      // Binds RUNNING and the new owner, then the process identifier, the owner the cached data
      // still records and WAITING as the remaining parameters.
      statement = new PreparedEnforcedStatement(connection, SQL_UPDATE_STATE);
      statement.setString(1, STATE_RUNNING);
      statement.setString(2, isLocal ? BaseNodeData.getNodeId() : processToStart.getOwnerNode());
      statement.setString(3, processID);
      statement.setString(4, processToStart.getOwnerNode());
      statement.setString(5, STATE_WAITING);

      // No updated row means the cached view is out of date; the cache is dropped so the next
      // canScheduleNext reloads it, and ClusterConcurrentModificationFifoListException is thrown.
      if (statement.executeUpdate() == 0) {
        processList.clear();
        throw new ClusterConcurrentModificationFifoListException(LocalizedStringRepository.get("exception.failed_to_switch_process_state_to_running") + "list was modified");
      }

      // The in-memory running flag is set at once and reset by the rollback callback if the
      // transaction fails.
      processToStart.setRunning(true);
      RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
        @Override
        public void rollback() {
          processToStart.setRunning(false);
        }
      });

    } catch (SQLException sql) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_switch_process_state_to_running"), sql, true);
    } finally {
      ResourceHelper.close(statement);
    }
  }

  @Override
  public void init(ProcessModell processModell) throws EpiBaseException {
    // Must run before any database method, because all of them use modell.
    modell = processModell.getReference();
    freeAllOnRedeploy = processModell.getRedeployPolicy() == 0;
  }

  /**
   * Lifecycle job that removes one model's rows on undeploy or redeploy.
   */
  public static class LifeCycleJobBaseUnDeploy extends LifeCycleJobBase {

    private static final String SQL_DEL_MOD_NOT_RESTART = SQLStatementRepository.get(PersistentCachedFifoStateListCluster.class.getName() + ".SQL_DEL_MOD_NOT_RESTART");

    private static final String SQL_DEL_MOD = SQLStatementRepository.get(PersistentCachedFifoStateListCluster.class.getName() + ".SQL_DEL_MOD");

    public LifeCycleJobBaseUnDeploy() {
    }

    public LifeCycleJobBaseUnDeploy(Reference<ProcessModell> processModell, boolean isReDeploy) {
      // The redeploy flag travels as the job's first string parameter and is parsed back in
      // executeJob.
      super(processModell, Boolean.toString(isReDeploy), null, -1L);
    }

    /** {@inheritDoc} */
    @Override
    public boolean executeJob(Reference<ProcessModell> modellReference, String firstParam, String secondParam) throws EpiBaseException {
      Connection connection = null;
      PreparedStatement statement = null;

      boolean isReDeploy = Boolean.parseBoolean(firstParam);

      try {
        RuntimeContext runtimeContext = RuntimeContext.obtainContext();
        connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);
        // A redeploy uses the statement keyed as not-restart and a plain undeploy the other; both
        // bind only the model's qualified name.
        statement = connection.prepareStatement(isReDeploy ? SQL_DEL_MOD_NOT_RESTART : SQL_DEL_MOD);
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

  /** {@inheritDoc} */
  @Override
  public void freeAll(boolean isReDeploy) throws EpiBaseException {
    // Registers the removal job on undeploy, and on redeploy only when the model's policy allows
    // it; otherwise the rows survive a redeploy.
    if (!isReDeploy || freeAllOnRedeploy) {
      DeploymentService deploymentManager = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
      deploymentManager.getScenarioLifeCycleManager().registerLifeCycleJob(new LifeCycleJobBaseUnDeploy(modell, isReDeploy));
    }
  }

  /**
   * Each call locks once and registers one release, so nested calls in one transaction leave the
   * hold count balanced at close; ReentrantLock requires that close run on the thread that took
   * the lock.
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

  /** {@inheritDoc} */
  @Override
  public void lockIt() throws EpiBaseException {
    // Same lock-until-close pattern as lockDatabaseAccess, using externalLock.
    externalLock.lock();
    RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
      @Override
      public void close() {
        externalLock.unlock();
      }
    });
  }

  private boolean isDeliveryPaused(String operation) {
    // Only these exact strings pause delivery; any other operation leaves delivery unchanged.
    return "OPERATION_DACTIVATE".equals(operation) || "OPERATION_UNDEPLOY".equals(operation) || "OPERATION_REPLOY".equals(operation);
  }

  /** {@inheritDoc} */
  @Override
  public void onScenarioStateChange(final String operation) throws EpiBaseException {

    // Delivery stops at once and resumes when the transaction closes, whether it committed or not;
    // the cached entries are dropped only on a committed deactivation.
    if (isDeliveryPaused(operation)) {

      disableDelivery = true;

      RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
        @Override
        public void close() {
          internalLock.lock();
          if (getProtocollState() == STATE_COMMITTED) {
            if (operation.equals("OPERATION_DACTIVATE")) {
              processList.clear();
            }
          }
          disableDelivery = false;
          internalLock.unlock();
        }
      });
    }
  }

  /**
   * Marks the cached list to be reloaded on the next scheduling attempt and
   * enables delivery again.
   */
  @Override
  public void onClusterSwitchOccured(String fromNode) {
    // Only sets flags; the reload happens on the next canScheduleNext.
    clusterSwitchOccured = true;
    disableDelivery = false;
  }

  @Override
  public void receivedProcessFromOtherNode(String processIdentifier) throws EpiBaseException {
    Connection connection = null;
    PreparedStatement statement = null;
    try {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();
      connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);
      statement = connection.prepareStatement("UPDATE ORC_PROCESS_FIFO_SCHEDULE SET PFS_STATE = ?, PFS_OWNER_NODE = ? WHERE PFS_PROCESS_REFERENCE = ?");
      statement.setString(1, STATE_RUNNING);
      statement.setString(2, BaseNodeData.getNodeId());
      statement.setString(3, processIdentifier);  
      if (statement.executeUpdate() == 0) {
        processList.clear();
        throw new ClusterConcurrentModificationFifoListException(LocalizedStringRepository.get("exception.failed_to_switch_process_state_to_running") + "list was modified");
      }
    } catch (SQLException sql) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_switch_process_state_to_running"), sql, true);
    } finally {
      ResourceHelper.close(statement);
    }
  }

  @Override
  public void moveProcessToOtherNode(ProcessData processData) throws EpiBaseException {
    // Changes no row; dropping the cache makes the next canScheduleNext reload the queue from the
    // database.
    processList.clear();
  }
}
