/*
 * Keeps, for one process model and this cluster node, a first-in-first-out list of process entries
 * split into named groups, stored in a database table whose name the subclass passes in. A small
 * in-memory cache holds the current or next entry (the head) of each group. Entries are inserted
 * as WAITING, or as RESTART placeholders. They are switched to RUNNING when scheduled and marked
 * deleted on release. canScheduleNext and peek read a group's head through the cache, falling back
 * to a two-step database query. Three reentrant locks and a volatile pause flag are shared state;
 * the database lock and the external lock stay held until the surrounding RuntimeContext
 * transaction closes, released by registered TransactionAdapter callbacks. init must run before
 * any method that queries by model, since they all read the model reference it sets.
 */
package emds.epi.impl.processengine.core.schedule.groupedfifo;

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
import emds.util.FifoCache;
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

/**
 * Implementation of a persistent base class for dealing with grouped process data.
 * This class implements all functions described by {@link GroupedFifoStateList}; the
 * database table used is passed in by the subclass.
 */
public abstract class PersistentGroupedFifoStateListBase implements GroupedFifoStateList, ConfigurableObject {


    /**
     * Configuration attribute read by loadConfiguration; when it is absent the code falls back to
     * the string "100", not to CACHE_LEVEL_DEFAULT.
     */
    private static final String ATT_CACHE_LIMIT = "cacheSize";
    /**
     * Starting value of maxFifoSize, and the replacement whenever the configured value is 10 or
     * less.
     */
    private static final int CACHE_LEVEL_DEFAULT = 250;


    /* states of processes in list */
    static final String STATE_RESTART = "RESTART";
    /**
     * State strings written to and compared against the state column. RESTART rows carry no
     * serialized data, so loadProcessForReference returns null for them. Only RUNNING sets the
     * running flag on loaded entries.
     */
    static final String STATE_WAITING = "WAITING";
    static final String STATE_RUNNING = "RUNNING";

    
    /**
     * Serializes head lookups from the database and releases. Every acquisition in
     * lockDatabaseAccess registers its own unlocking callback, so the reentrant hold count drops
     * back when the transaction closes.
     */
    private ReentrantLock databaseLock = new ReentrantLock();
    /**
     * Guards fifoCache and the disableDelivery check. It is held only briefly and is released
     * before any database call in this class.
     */
    private ReentrantLock internalLock = new ReentrantLock();
    /**
     * Maps a group name to its head entry. Entries are filled on lookup and are removed after a
     * committed release, after a committed deactivation, or on a cluster switch.
     */
    private FifoCache<String, ProcessData> fifoCache = new FifoCache<String, ProcessData>(100);
    /**
     * Held from lockIt until the current transaction closes, so one caller can keep other lockIt
     * callers out for a whole transaction.
     */
    private ReentrantLock externalLock = new ReentrantLock();
    /**
     * True while a deactivate, undeploy or redeploy is in progress, during which peek returns
     * null. It is reset when that transaction closes, whatever the outcome, or on a cluster
     * switch.
     */
    private volatile boolean disableDelivery = false;

    
    /**
     * Limit set by loadConfiguration or setMaxFifoSize; loadConfiguration replaces values of 10 or
     * less, while the setter does not check the value.
     */
    private int maxFifoSize = CACHE_LEVEL_DEFAULT;

    /**
     * Statement templates loaded once per class; each contains the GROUP_TABLE_VAR placeholder,
     * which the constructor replaces with the subclass's table name.
     */
    private static final String _SQL_INSERT_DATA =
            SQLStatementRepository
                    .get("emds.epi.impl.processengine.core.schedule.groupedfifo.PersistentGroupedFifoStateListBase.SQL_INSERT_DATA");

    /**
     * Step 1 selects the reference of a group's head for model, node and group; step 2 then loads
     * that entry's full row by that reference.
     */
    private static final String _SQL_LOAD_FIFO_LIST_STEP1 =
            SQLStatementRepository
                    .get("emds.epi.impl.processengine.core.schedule.groupedfifo.PersistentGroupedFifoStateListBase.SQL_LOAD_FIFO_LIST_STEP1");

    private static final String _SQL_LOAD_FIFO_LIST_STEP2 =
            SQLStatementRepository
                    .get("emds.epi.impl.processengine.core.schedule.groupedfifo.PersistentGroupedFifoStateListBase.SQL_LOAD_FIFO_LIST_STEP2");

    private static final String _SQL_DELETE_PROCESS =
            SQLStatementRepository
                    .get("emds.epi.impl.processengine.core.schedule.groupedfifo.PersistentGroupedFifoStateListBase.SQL_DELETE_PROCESS");

    /**
     * Counts the rows of the model on this node; size reports this number.
     */
    private static final String _SQL_GET_CACHE_SIZE =
            SQLStatementRepository
                    .get("emds.epi.impl.processengine.core.schedule.groupedfifo.PersistentGroupedFifoStateListBase.SQL_GET_CACHE_SIZE");

    private static final String _SQL_UPDATE_STATE =
            SQLStatementRepository
                    .get("emds.epi.impl.processengine.core.schedule.groupedfifo.PersistentGroupedFifoStateListBase.SQL_UPDATE_STATE");

    /**
     * Registered with the delayed deletion manager in full delayed-deletion mode, so rows marked
     * deleted are purged later.
     */
    private static final String _SQL_FREE_CLEARED_DATA =
            SQLStatementRepository
                    .get("emds.epi.impl.processengine.core.schedule.groupedfifo.PersistentGroupedFifoStateListBase.FREE_CLEARED_DATA");

    private static final String _SQL_LOAD_WAITING_GROUPS =
            SQLStatementRepository
                    .get("emds.epi.impl.processengine.core.schedule.groupedfifo.PersistentGroupedFifoStateListBase.GET_WAITING_GROUPS");

    /**
     * Used by intUnlockPreparedProcess to write data, group and token identifier into an existing
     * row found by process identifier.
     */
    private static final String _SQL_UNLOCK_RESTART_RECORD =
            SQLStatementRepository
                    .get("emds.epi.impl.processengine.core.schedule.groupedfifo.PersistentGroupedFifoStateListBase.SQL_UNLOCK_RESTART_RECORD");

    private static final String _SQL_RELEASE_RESTART_INFORMATION =
            SQLStatementRepository
                    .get("emds.epi.impl.processengine.core.schedule.groupedfifo.PersistentGroupedFifoStateListBase.SQL_RELEASE_RESTART_INFORMATION");
    // please change the following line only in case you know what you are doing
    private static final String GROUP_TABLE_VAR = "{GROUPED_FIFO_TABLE}";


    /**
     * Per-instance copies of the templates with the table placeholder resolved, built once in the
     * constructor.
     */
    private String SQL_INSERT_DATA;
    private String SQL_LOAD_FIFO_LIST_STEP1;
    private String SQL_LOAD_FIFO_LIST_STEP2;
    private String SQL_DELETE_PROCESS;
    private String SQL_GET_CACHE_SIZE;
    private String SQL_UPDATE_STATE;
    private String SQL_FREE_CLEARED_DATA;
    private String SQL_LOAD_WAITING_GROUPS;
    private String SQL_UNLOCK_RESTART_RECORD;
    private String SQL_RELEASE_RESTART_INFORMATION;

    /**
     * Table name given by the subclass; it is also handed to both lifecycle jobs and used in the
     * delayed-deletion setup.
     */
    private String baseTable;

    /**
     * String.replace substitutes every occurrence of the placeholder, so a template naming the
     * table several times is fully resolved. Locks and cache are usable at once, but modell stays
     * null until init.
     */
    public PersistentGroupedFifoStateListBase(String baseTable) {
        this.baseTable = baseTable;
        SQL_INSERT_DATA = _SQL_INSERT_DATA.replace(GROUP_TABLE_VAR, baseTable);
        SQL_LOAD_FIFO_LIST_STEP1 = _SQL_LOAD_FIFO_LIST_STEP1.replace(GROUP_TABLE_VAR, baseTable);
        SQL_LOAD_FIFO_LIST_STEP2 = _SQL_LOAD_FIFO_LIST_STEP2.replace(GROUP_TABLE_VAR, baseTable);
        SQL_DELETE_PROCESS = _SQL_DELETE_PROCESS.replace(GROUP_TABLE_VAR, baseTable);
        SQL_GET_CACHE_SIZE = _SQL_GET_CACHE_SIZE.replace(GROUP_TABLE_VAR, baseTable);
        SQL_UPDATE_STATE = _SQL_UPDATE_STATE.replace(GROUP_TABLE_VAR, baseTable);
        SQL_FREE_CLEARED_DATA = _SQL_FREE_CLEARED_DATA.replace(GROUP_TABLE_VAR, baseTable);
        SQL_LOAD_WAITING_GROUPS = _SQL_LOAD_WAITING_GROUPS.replace(GROUP_TABLE_VAR, baseTable);
        SQL_UNLOCK_RESTART_RECORD = _SQL_UNLOCK_RESTART_RECORD.replace(GROUP_TABLE_VAR, baseTable);
        SQL_RELEASE_RESTART_INFORMATION =
                _SQL_RELEASE_RESTART_INFORMATION.replace(GROUP_TABLE_VAR, baseTable);
    }


    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        // A missing attribute yields "100"; a non-numeric value makes parseInt throw
        // NumberFormatException out of this method.
        String value = configurationElement.getAttribute(ATT_CACHE_LIMIT, "100");
        if ((value != null) && (value.length() > 0)) {
            maxFifoSize = Integer.parseInt(value);
        }

        // detect wrong values
        if (maxFifoSize <= 10) {
            // For example, a configured "5" fails the check and becomes 250, while "11" is kept.
            // The "100" fallback passes the check unchanged.
            maxFifoSize = CACHE_LEVEL_DEFAULT;
            LogHelper.logError("Invalid value for maxCacheLimit found. Using standardvalue " + maxFifoSize);
        }


        // Released rows are only marked deleted, so they are purged later. In full mode one
        // registered statement does this. Otherwise a bulk deletion on PFS_PROCESS_REFERENCE
        // handles rows in state DELETED, with the numeric arguments 500 and 10 passed as given.
        if (BaseNodeData.useIndirectDelayedDeletion(baseTable)) {
            if (BaseNodeData.isFullDelayedDeletion(baseTable)) {
                DelayedDeletionManager.getInstance().registerStatement(SQL_FREE_CLEARED_DATA);
            } else {
                DelayedBulkDeletion bulkDelete =
                        new DelayedBulkDeletion(baseTable, baseTable, "PFS_PROCESS_REFERENCE",
                                "PFS_STATE = 'DELETED'", 500, 10);
                // The bulk statement additionally gets an explicit delete on the same table and
                // condition before it is registered.
                bulkDelete.getBulkDeletionStatement().addDelete(true, baseTable, "PFS_PROCESS_REFERENCE",
                        "PFS_STATE = 'DELETED'");
                DelayedDeletionManager.getInstance().registerStatement(bulkDelete);
            }
        }
    }


    /**
     * No row is reserved on creation; only restarts insert a placeholder, in
     * preAllocateScheduleDataOnRestart.
     */
    @Override
    public void preAllocateScheduleDataOnCreation(String processIdentifier, String processGroup)
            throws EpiBaseException {
        // intentionally not implemented
    }

    /**
     * Cache-first lookup of a group's head. The internal lock is dropped while loading from the
     * database, so concurrent callers for the same group may each load it, and the last put wins.
     */
    private ProcessData getCurrentOrNextSchedulingEntryForGrup(String group) throws EpiBaseException {
        // first try do get object from cache
        try {
            internalLock.lock();
            ProcessData data = fifoCache.get(group);
            if (data != null) {
                return data;
            }
        } finally {
            internalLock.unlock();
        }

        // well than we have to try to load new data
        ProcessData data = loadProcessDataFromDatabase(group);
        try {
            internalLock.lock();
            fifoCache.put(group, data);
        } finally {
            internalLock.unlock();
        }

        return data;
    }

    /**
     * Loads one row by reference, on the connection the caller already uses. Columns are:
     * identifier, serialized data, state, owner node, then the process and token references that
     * convertToObject needs. Any SQLException is wrapped in a TechnicalException.
     */
    private ProcessData loadProcessForReference(Connection connection, String processReference,
            String group) throws EpiBaseException {
        PreparedStatement statement = null;
        ResultSet resSet = null;

        try {
            // Now retrieve data from database
            statement = connection.prepareStatement(SQL_LOAD_FIFO_LIST_STEP2);
            statement.setString(1, processReference);
            resSet = statement.executeQuery();
            if (resSet.next()) {
                String state = resSet.getString(3);
                // A RESTART placeholder holds null data (see preAllocateScheduleDataOnRestart), so
                // it yields null instead of being deserialized; callers treat null as "nothing
                // blocks the group".
                if (state.equals(STATE_RESTART))
                    return null;
                byte[] dataObject = resSet.getBytes(2);
                return convertToObject(resSet.getString(1), dataObject, // serialized form
                        resSet.getString(3), // state
                        resSet.getString(4), // owner
                        resSet.getString(5), resSet.getString(6),
                        group);
            } else {
                // this should normally not happen!
                connection.commit();
                return null;
            }
        } catch (SQLException sql) {
            throw new TechnicalException("failed to load fifo list entries from database", sql, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }
    }

    /**
     * Finds a group's head in two steps and holds the database lock until the transaction closes,
     * not just until this method returns. Only the first row of step 1 is read. The connection is
     * committed and the step-1 resources closed before step 2 runs on the same connection. If no
     * row matches, the result is null.
     */
    private ProcessData loadProcessDataFromDatabase(String group) throws EpiBaseException {
        Connection connection = null;
        PagedStatement statement = null;
        ResultSet resSet = null;
        String processRef = null;

        lockDatabaseAccess();

        try {
            // Prepare connection
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

            // Now retrieve data from database
            statement = new PagedStatement(connection, SQL_LOAD_FIFO_LIST_STEP1, 0, 1);
            statement.setString(1, modell.getQualifiedName().toString());
            statement.setString(2, BaseNodeData.getNodeId());
            statement.setString(3, group);
            resSet = statement.executeQuery();
            if (resSet.next()) {
                processRef = resSet.getString(1);
                connection.commit();

                // Closed and set to null here so that the finally block does not close them a
                // second time after step 2.
                ResourceHelper.close(resSet);
                ResourceHelper.close(statement);
                resSet = null;
                statement = null;

                // delegate further call here, will load correspondent entry from database
                return loadProcessForReference(connection, processRef, group);
            } else {
                // this should normally not happen!
                return null;
            }
        } catch (SQLException sql) {
            throw new TechnicalException("failed to load fifo list entries from database", sql, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }
    }


    /**
     * Inserts a RESTART placeholder for a restarting process. Its token identifier column holds
     * "N/A", its data is null, and both node columns hold this node's id. intUnlockPreparedProcess
     * later fills the row; until then head lookups for the group return null.
     */
    @Override
    public void preAllocateScheduleDataOnRestart(String processIdentifier, String processGroup)
            throws EpiBaseException {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            // Prepare connection
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

            statement = connection.prepareStatement(SQL_INSERT_DATA);
            // Each insert takes the next value of the per-instance lexical counter as the row key.
            statement.setString(1, createUniqueCounter());
            statement.setString(2, modell.getProcessScenarioID());
            statement.setString(3, modell.getQualifiedName().toString());
            statement.setString(4, processIdentifier);
            statement.setString(5, "N/A");
            statement.setBytes(6, null);
            statement.setString(7, BaseNodeData.getNodeId());
            statement.setString(8, BaseNodeData.getNodeId());
            statement.setString(9, STATE_RESTART);
            statement.setString(10, processGroup);
            statement.execute();
        } catch (SQLException sql) {
            throw new TechnicalException("failed to insert fifo process entry into database", sql, true);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /**
     * Lifecycle job preparing the fifo entries of a model for restart.
     */
    public static class LifeCycleJobBasePrepareForRestart extends LifeCycleJobBase {

        /**
         * Resolved on each execution with the table name the job carries, because this static job
         * has no access to the instance's resolved statements.
         */
        private static final String _SQL_UPDATE_PROCESS_FOR_RESTART =
                SQLStatementRepository
                        .get("emds.epi.impl.processengine.core.schedule.groupedfifo.PersistentGroupedFifoStateListBase.SQL_UPDATE_PROCESS_FOR_RESTART");

        public LifeCycleJobBasePrepareForRestart() {
        }

        public LifeCycleJobBasePrepareForRestart(Reference<ProcessModell> processModell, String tableName) {
            // The extra value is null and the last argument -1, passed to the base job as given.
            super(processModell, tableName, null, -1L);
        }

        /**
         * Applies the restart statement to the given model's rows on this node, in the transaction
         * of the current RuntimeContext, and returns false in every case.
         */
        @Override
        public boolean executeJob(Reference<ProcessModell> modellReference, String tableName,
                String extra) throws EpiBaseException {
            Connection connection = null;
            PreparedStatement statement = null;
            try {
                // prepare sql statement with correct table name
                String SQL_UPDATE_PROCESS_FOR_RESTART =
                        _SQL_UPDATE_PROCESS_FOR_RESTART.replace(GROUP_TABLE_VAR, tableName);

                // Prepare connection
                RuntimeContext runtimeContext = RuntimeContext.obtainContext();
                connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

                statement = connection.prepareStatement(SQL_UPDATE_PROCESS_FOR_RESTART);
                statement.setString(1, modellReference.getQualifiedName().toString());
                statement.setString(2, BaseNodeData.getNodeId());
                statement.execute();
            } catch (SQLException sql) {
                throw new TechnicalException("failed to change fifo process entries in database", sql, true);
            } finally {
                ResourceHelper.close(statement);
            }
            return false;
        }
    }

    /**
     * Either runs the restart job at once in the caller's context, or registers it with the
     * deployment service's scenario lifecycle manager. In both cases the job captures model and
     * table when it is built.
     */
    @Override
    public void preparedProcessForRestart(boolean executeImmediately) throws EpiBaseException {

        LifeCycleJobBasePrepareForRestart lifeCycleJob =
                new LifeCycleJobBasePrepareForRestart(modell, baseTable);
        if (executeImmediately) {
            // execute directly
            lifeCycleJob.executeJob();
        } else {
            // get deployment service and call for registration of job
            DeploymentService deploymentManager =
                    (DeploymentService) ServiceRegistry.getServiceInstance("DeploymentService",
                            DeploymentService.class);
            deploymentManager.getScenarioLifeCycleManager().registerLifeCycleJob(lifeCycleJob);
        }
    }

    /**
     * Runs the release statement for one process reference. It neither takes the database lock nor
     * touches fifoCache.
     */
    @Override
    public void releaseRestartInformation(String processReference) throws EpiBaseException {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            // Prepare connection
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

            statement = connection.prepareStatement(SQL_RELEASE_RESTART_INFORMATION);
            statement.setString(1, processReference);
            statement.execute();
        } catch (SQLException sql) {
            throw new TechnicalException("failed to delete fifo process entries on database", sql, true);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /**
     * Fills this process's RESTART placeholder if exactly one row matches. Otherwise the data is
     * added as a new WAITING entry through add.
     */
    @Override
    public void unlockPreparedProcess(ProcessData processData) throws EpiBaseException {
        if (!intUnlockPreparedProcess(processData)) {
            add(processData);
        }
    }

    /**
     * Writes the serialized data, group and token identifier into the row with this process
     * identifier, and returns true only if exactly one row changed. For example, a process without
     * a placeholder updates 0 rows, which gives false.
     */
    public boolean intUnlockPreparedProcess(ProcessData processData) throws EpiBaseException {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            // Prepare connection
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);
            
            statement = connection.prepareStatement(SQL_UNLOCK_RESTART_RECORD);
            statement.setBytes(1, convertToBinary(processData));
            statement.setString(2, processData.getProcessGroup());
            statement.setString(3, processData.getTokenReference().getUniqueIdentifier());
            statement.setString(4, processData.getTokenReference()
                    .getProcessReference().getProcessIdentifier());
            return statement.executeUpdate() == 1;
        } catch (SQLException sql) {
            throw new TechnicalException("failed to update fifo process entries in database", sql, true);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /**
     * A group may start its next process when its head is missing, is a RESTART placeholder (both
     * give null), or is not running. The answer comes through the cache, so a cached head is used
     * until a committed release evicts it.
     */
    @Override
    public boolean canScheduleNext(String groupName) throws EpiBaseException {
        ProcessData data = getCurrentOrNextSchedulingEntryForGrup(groupName);
        // no previous entry -> next entry can be scheduled
        if (data == null) {
            return true;
        }

        // previous entry is not running -> process can be deliverd
        return !data.isRunning;
    }


    /**
     * Sets the limit of the FIFO.
     * 
     * @param maxFifoSize the new limit.
     */
    public void setMaxFifoSize(int maxFifoSize) {
        // Unlike loadConfiguration, no lower bound is applied here.
        this.maxFifoSize = maxFifoSize;
    }


    @Override
    public QualityOfService getQualityOfService() {
        // Reported as persistent, since every entry is written to the database table.
        return QualityOfService.PERSISTENT;
    }


    @Override
    public void add(ProcessData processData) throws EpiBaseException {
        // writeToCache inserts a WAITING row into the database and leaves fifoCache untouched, so
        // a group's cached head stays as it is until released.
        writeToCache(processData);
    }


    /**
     * Java-serializes the whole ProcessData object. convertToObject recognizes this form by its
     * type and then overwrites state and owner from the row.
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
     * Counter built with the arguments shown. It is shared by every insert of this instance and
     * advanced only through the synchronized createUniqueCounter.
     */
    private LexicalOrderedCounter lexicalOrder = new LexicalOrderedCounter("1", "00000000000000000000", 8);
    /**
     * Set by init; every query keyed on the model's qualified name reads it, so those methods
     * cannot run before init.
     */
    private Reference<ProcessModell> modell;


    /**
     * Synchronized on this instance, so concurrent inserts never draw the same value from
     * lexicalOrder.
     */
    private synchronized String createUniqueCounter() throws EpiBaseException {
        return lexicalOrder.nextValue();
    }

    /**
     * makeVarsPersistent runs before serialization, so the stored bytes hold the variables in
     * their persistent form. Both node columns get this node's id and the state is WAITING. The
     * insert joins the caller's transaction; nothing is committed here.
     */
    private void writeToCache(ProcessData processData) throws EpiBaseException {
        Connection connection = null;
        PreparedStatement statement = null;

        processData.makeVarsPersistent();

        try {
            // Prepare connection
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

            statement = connection.prepareStatement(SQL_INSERT_DATA);
            statement.setString(1, createUniqueCounter());
            statement.setString(2, modell.getProcessScenarioID());
            statement.setString(3, modell.getQualifiedName().toString());
            statement.setString(4, processData.getTokenReference()
                    .getProcessReference().getProcessIdentifier());
            statement.setString(5, processData.getTokenReference().getUniqueIdentifier());
            statement.setBytes(6, convertToBinary(processData));
            statement.setString(7, BaseNodeData.getNodeId());
            statement.setString(8, BaseNodeData.getNodeId());
            statement.setString(9, STATE_WAITING);
            statement.setString(10, processData.getProcessGroup());
            statement.execute();

        } catch (SQLException sql) {
            throw new TechnicalException("failed to insert fifo process entry into database", sql, true);
        } finally {
            ResourceHelper.close(statement);
        }
    }


    /**
     * Return the overall size of the grouped fifo-list. This is different from the internal
     * {@link FifoCache} used for buffering.
     * 
     * @return the size of the grouped fifo list
     * @throws EpiBaseException in case of a technical exceptions
     */
    public int getCacheSize() throws EpiBaseException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resSet = null;

        try {
            // Prepare connection
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

            // Now retrieve data from database
            statement = connection.prepareStatement(SQL_GET_CACHE_SIZE);
            statement.setString(1, modell.getQualifiedName().toString());
            statement.setString(2, BaseNodeData.getNodeId());
            resSet = statement.executeQuery();
            if (resSet.next()) {
                return resSet.getInt(1);
            } else {
                // this should not happen ever!
                return 0;
            }
        } catch (SQLException sql) {
            throw new TechnicalException("failed to read number of fifo process entries from database", sql, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }
    }

    /**
     * Accepts two stored forms. A whole ProcessData is returned with its running flag and owner
     * taken from the row. Otherwise the first object is a VariableContainer, optionally followed
     * by a boolean standalone flag. From it a new ProcessData is built, with a token reference the
     * process engine creates from the two references, 0L, the running flag and the group. Any
     * failure, including a wrong type or null bytes, becomes a TechnicalException.
     */
    @SuppressWarnings("resource")
    private ProcessData convertToObject(String identifier, byte[] serializedForm, String state,
            String ownerNode, String processRef, String tokenRef, String group)
            throws EpiBaseException {
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine",
                ProcessEngine.class);

        ProcessData result = null;
        VariableContainer variables = null;
        boolean isStandalone = true;
        try {
            ByteArrayInputStream bIn = new ByteArrayInputStream(serializedForm);
            ObjectInputStream oIn = new ObjectInputStream(bIn);
            Object objectToRead = oIn.readObject();

            // The stored data is either a serialized ProcessData object or a VariableContainer,
            // optionally followed by the standalone flag, from which the ProcessData is recreated.
            if (objectToRead instanceof ProcessData) {
                oIn.close(); // stream has no additional data
                result = (ProcessData) objectToRead; // adopt values to correct values
                result.setRunning(state.equals(STATE_RUNNING));
                result.setOwnerNode(ownerNode);
                return result;
            }
            variables = (VariableContainer) objectToRead;
            if (oIn.available() > 0) {
                isStandalone = oIn.readBoolean(); // read information about standalone processes
            }
            // if the stream does not provide the flag, the default of "true" stays valid

            oIn.close();
            // create and return process data object, if creation fails, an according exception arises.
            return new ProcessData(variables, processEngine.createTokenReferenceFromExtID(processRef,
                    tokenRef), 0L, state.equals(STATE_RUNNING), isStandalone, ownerNode, group);
        } catch (Exception e) {
            throw new TechnicalException("failed to read fifo process data from database", e, true);
        }
    }


    /**
     * Marks this node's row for the process identifier as deleted and returns the update count.
     * Delayed deletion removes such rows later. Every exception, not just SQLException, is
     * wrapped.
     */
    private int removeProcessReference(String identifier) throws EpiBaseException {
        Connection connection = null;
        PreparedEnforcedStatement statement = null;


        try {
            // Prepare connection
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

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
     * Returns null while delivery is paused. Otherwise it returns the group's head through the
     * cache, which can itself be null for an empty group or a RESTART placeholder.
     */
    @Override
    public ProcessData peek(String groupName) throws EpiBaseException {
        internalLock.lock();
        try {
            if (disableDelivery) {
                return null;
            }
        } finally {
            internalLock.unlock();
        }
        return getCurrentOrNextSchedulingEntryForGrup(groupName);
    }


    /**
     * Takes the database lock for the rest of the transaction, marks the row deleted, and defers
     * cache eviction to transaction close. Because eviction happens only on commit, a rolled-back
     * release leaves the cached head in place, and the group stays blocked if that head is
     * running.
     */
    @Override
    public void releaseProcess(final ProcessReference processReference, final String processGroup)
            throws EpiBaseException {

        lockDatabaseAccess();

        // first delete remove process from fifo
        removeProcessReference(processReference.getProcessIdentifier());

        // only delete entry in cache in case transaction succeeds
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

            @Override
            public void close() {
                // getProtocollState reports how the transaction ended; only a committed one evicts
                // the group.
                if (getProtocollState() == STATE_COMMITTED) {
                    internalLock.lock();
                    fifoCache.remove(processGroup);
                    internalLock.unlock();
                }

            }
        });
    }

    @Override
    public int size() throws EpiBaseException {
        // Answers from the database count, not from the in-memory cache.
        return getCacheSize();
    }


    /**
     * Sets the row for this process and node to RUNNING. An update count of 0 is reported as a
     * modified list. The in-memory flag is set only after the update succeeds, and a rollback
     * callback clears it again, so a cached object matches the database outcome.
     */
    @Override
    public void switchToRunning(final ProcessData processToStart) throws EpiBaseException {
        Connection connection = null;
        PreparedEnforcedStatement statement = null;


        String processID = processToStart.getTokenReference().getProcessReference().getProcessIdentifier();
        try {
            // Prepare connection
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);


            statement = new PreparedEnforcedStatement(connection, SQL_UPDATE_STATE);
            statement.setString(1, STATE_RUNNING);
            statement.setString(2, processID);
            statement.setString(3, BaseNodeData.getNodeId());
            if (statement.executeUpdate() == 0) {
                throw new TechnicalException(LocalizedStringRepository
                        .get("exception.failed_to_switch_process_state_to_running")
                        + "list was modified", true);
            }

            // mark local object as well
            processToStart.setRunning(true);

            // switch back to false in case transactions does not commit for whatsoever reason
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
                @Override
                public void rollback() {
                    processToStart.setRunning(false);
                }
            });
        } catch (SQLException sql) {
            throw new TechnicalException(LocalizedStringRepository
                    .get("exception.failed_to_switch_process_state_to_running"), sql, true);
        } finally {
            ResourceHelper.close(statement);

        }

    }


    @Override
    public void init(ProcessModell processModell) throws EpiBaseException {
        // Keeps only the model reference; no database access or cache change happens here.
        modell = processModell.getReference();
    }

    /**
     * Lifecycle job deleting the fifo entries of a model.
     */
    public static class LifeCycleJobBaseUnDeploy extends LifeCycleJobBase {

        /**
         * Resolved on each execution with the job's table name, like the restart job's statement.
         */
        private static final String _SQL_DEL_MOD =
                SQLStatementRepository
                        .get("emds.epi.impl.processengine.core.schedule.groupedfifo.PersistentGroupedFifoStateListBase.SQL_DEL_MOD");

        public LifeCycleJobBaseUnDeploy() {
        }

        public LifeCycleJobBaseUnDeploy(Reference<ProcessModell> processModell, String baseTable) {
            super(processModell, baseTable, null, -1L);
        }

        /**
         * Deletes the model's rows in the given table, binding only the model's qualified name,
         * and returns false in every case.
         */
        @Override
        public boolean executeJob(Reference<ProcessModell> modellReference, String tableName,
                String extra) throws EpiBaseException {
            Connection connection = null;
            PreparedStatement statement = null;

            // prepare statement with correct table name
            String SQL_DEL_MOD = _SQL_DEL_MOD.replace(GROUP_TABLE_VAR, tableName);
            try {
                // Prepare connection
                RuntimeContext runtimeContext = RuntimeContext.obtainContext();
                connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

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


    /*
     * Registers a lifecycle job which deletes the fifo entries of this model.
     */
    @Override
    public void freeAll(boolean isReDeploy) throws EpiBaseException {
        // Deletion is always deferred to the lifecycle manager, whether or not this is a redeploy;
        // fifoCache is left as it is.
        DeploymentService deploymentManager =
                (DeploymentService) ServiceRegistry.getServiceInstance("DeploymentService",
                        DeploymentService.class);
        deploymentManager.getScenarioLifeCycleManager().registerLifeCycleJob(
                new LifeCycleJobBaseUnDeploy(modell, baseTable));
    }

    /**
     * Blocks until the database lock is free and keeps it until the current transaction closes, on
     * commit or rollback. Since the lock is reentrant, one transaction may call this several
     * times, and each call registers its own unlock.
     */
    private void lockDatabaseAccess() throws EpiBaseException {
        databaseLock.lock();
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

            @Override
            public void close() {
                // must be unlocked in any case
                databaseLock.unlock();

            }
        });
    }


    @Override
    public void lockIt() throws EpiBaseException {
        // Same pattern as lockDatabaseAccess, for the external lock: it is held from here until
        // the caller's transaction closes.
        externalLock.lock();
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            @Override
            public void close() {
                externalLock.unlock();

            }
        });
    }


    /**
     * Operation names are compared exactly as written; any other operation leaves delivery
     * unchanged.
     */
    private boolean isDeliveryPaused(String operation) {
        return "OPERATION_DACTIVATE".equals(operation)
                || "OPERATION_UNDEPLOY".equals(operation)
                || "OPERATION_REPLOY".equals(operation);
    }

    /**
     * Pauses peek for the rest of the transaction. On close the flag is cleared in every case, and
     * only a committed deactivation also empties the cache; undeploy and redeploy keep the cached
     * heads.
     */
    @Override
    public void onScenarioStateChange(final String operation) throws EpiBaseException {
        // just pause delivery and release all process after successful deactivation / removal
        if (isDeliveryPaused(operation)) {
            disableDelivery = true;

            RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

                @Override
                public void close() {
                    // must be unlocked in any case
                    internalLock.lock();
                    if ((getProtocollState() == STATE_COMMITTED) && operation.equals("OPERATION_DACTIVATE")) {
                        // clear all cache entries in case of an deactivate and if commit succeeds
                        fifoCache.clear();
                    }
                    disableDelivery = false;

                    internalLock.unlock();
                }
            });
        }
    }


    /**
     * Empties the cache so that later heads are reloaded from the database under this node's id,
     * and resumes delivery at once, independent of any transaction.
     */
    @Override
    public void onClusterSwitchOccured(String fromNode) throws EpiBaseException, RuntimeException {
        internalLock.lock();
        fifoCache.clear();
        internalLock.unlock();

        disableDelivery = false;
    }

    /**
     * This operation is not supported
     */
    @Override
    public void receivedProcessFromOtherNode(String processIdentifier) throws EpiBaseException {
        throw new TechnicalException("This operation is not supported", false);
    }

    /**
     * This operation is not supported
     */
    @Override
    public void moveProcessToOtherNode(ProcessData processData) throws EpiBaseException {
        throw new TechnicalException("This operation is not supported", false);
    }


    /**
     * Collects the group names the query returns for the model, in result order. With no rows the
     * list is empty rather than null.
     */
    @Override
    public List<String> getWaitingGroups() throws EpiBaseException {
        List<String> result = new ArrayList<String>();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resSet = null;

        try {
            // Prepare connection
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);


            statement = connection.prepareStatement(SQL_LOAD_WAITING_GROUPS);
            statement.setString(1, modell.getQualifiedName().toString());
            resSet = statement.executeQuery();

            while (resSet.next()) {
                result.add(resSet.getString(1));
            }

        } catch (SQLException sql) {
            throw new TechnicalException("failed to read distinct process groups from database", sql, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }
        return result;
    }
}
