/*
 * Keeps the queue of process instances waiting to start for one process model, holding them in an
 * in-memory list and writing new ones to a database table once the list is over its limit, memory
 * usage is reported invalid, or database mode is already on. In-memory changes are mostly deferred
 * to a TransactionAdapter registered on the current RuntimeContext and applied only when that
 * transaction closes as committed, while database writes run at once on the context's connection
 * inside the transaction. canScheduleNext refills an empty list from the database before peek
 * delivers the head; switchToRunning closes scheduling, and a committed releaseProcess or unlock
 * reopens it. While isCached is set every new entry also goes to the database, and the flag is
 * cleared only when a load finds no rows and no insert overlapped it. Restart handling marks
 * entries in memory and in the database, and a restart entry at the head blocks delivery.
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
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.lifecycle.LifeCycleJobBase;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LexicalOrderedCounter;
import emds.util.LogHelper;
import emds.util.OrchestraVirtualMachineMemory;
import emds.util.SQLStatementRepository;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 A implementation of a FIFO based ProcessStateList with volatile predictable size. The
 implementation is not fixed in naming as one might assume. In fact it is a implementation
 where it allows to create new processes continually under any input conditions (dependend
 on available jvm memory limitation). On system overload it will fall back on database
 logic to buffer newes requests into database cache for later delivery.
 */
public class VolatileCachedFifoStateList implements FifoStateList, ConfigurableObject {
    /**
     the list to buffer currently processes
     */
    private List<ProcessDataMemory> processList = new ArrayList<ProcessDataMemory>();
    /**
     mutex to synchronize internal access
     */
    private ReentrantLock internalLock = new ReentrantLock();
    /**
     lock used to externally synchronize vs. this instance
     */
    private ReentrantLock externalLock = new ReentrantLock();
    /**
     true if delivery of the next process is allowed; cleared while a process is
     switched to running and set again when a process is released
     */
    private volatile boolean canSchedule = true;
    /**
     indicates that delivery of new processes should be rejected because
     the scenario is not in state active.
     */
    private volatile boolean disableDelivery = false;
    /**
     true if processes may be buffered in the database cache
     */
    private volatile boolean isCached = false;
    /**
     count of pending (database-cache) insert operations
     */
    private AtomicInteger pendingInsert = new AtomicInteger();
    /**
     counts insert operations into the database cache that occur while the next
     block of processes is loaded
     */
    private AtomicInteger openTaDuringLoad = new AtomicInteger();
    /**
     configuration attribute for the fifo size before using database cache
     */
    private static final String ATT_CACHE_LIMIT = "cacheSize";
    /**
     default cache limit to 100 max processes
     */
    private static final int CACHE_LEVEL_DEFAULT = 100;
    /**
     configured max limit of processes to hold in list
     */
    private int maxFifoSize = CACHE_LEVEL_DEFAULT;

    /**
     * Each SQL text is fetched once from the statement repository by key when the class is
     * initialized; the meaning of each positional parameter is fixed by the setString and setBytes
     * calls in the methods that use it.
     */
    private static String SQL_INSERT_DATA = SQLStatementRepository.get(
            "emds.epi.impl.processengine.core.volatilecachedfifostatelist.SQL_INSERT_DATA");

    private static String SQL_DELETE_PROCESS = SQLStatementRepository.get(
            "emds.epi.impl.processengine.core.volatilecachedfifostatelist.SQL_DELETE_PROCESS");

    private static String SQL_LOAD_FOR_ID = SQLStatementRepository.get(
            "emds.epi.impl.processengine.core.volatilecachedfifostatelist.SQL_LOAD_FOR_ID");

    private static String SQL_GET_CACHE_SIZE = SQLStatementRepository.get(
            "emds.epi.impl.processengine.core.volatilecachedfifostatelist.SQL_GET_CACHE_SIZE");

    private static String SQL_CLEANUP = SQLStatementRepository.get(
            "emds.epi.impl.processengine.core.volatilecachedfifostatelist.SQL_CLEANUP");

    /**
     * Used by clearCached and the undeploy job with the node id as parameter 1 and the model's
     * qualified name as parameter 2, the reverse of the order used by the other model-scoped
     * statements.
     */
    private static String SQL_CLEANUP_FIFO_CACHE_FOR_PROCESS = SQLStatementRepository.get(
            "emds.epi.impl.processengine.core.volatilecachedfifostatelist.SQL_CLEANUP_CACHE_FOR_MODELL");

    /**
     * Run through a PagedStatement in fetchNextIdentifiers; the first column of each result row is
     * read as the process identifier.
     */
    private static String SQL_SELECT_NEXT_CANDIDATES = SQLStatementRepository.get(
            "emds.epi.impl.processengine.core.volatilecachedfifostatelist.SQL_SELECT_CACHE");

    /**
     * One queued process: isFromCache is true only for entries read back from the database, which
     * still have a row that release deletes and unlock updates; isRestartEntry makes peek return
     * null while the entry is at the head. The flags are volatile, but the list holding the
     * entries is guarded by internalLock.
     */
    private static class ProcessDataMemory {
        private ProcessData processData;
        private volatile boolean isFromCache;
        private volatile boolean isRestartEntry;
        private volatile String processIdentifier;

        public ProcessDataMemory(String processIdentifier, ProcessData processData,
                                 boolean isFromCache, boolean isRestartEntry) {
            this.processIdentifier = processIdentifier;
            this.processData = processData;
            this.isFromCache = isFromCache;
            this.isRestartEntry = isRestartEntry;
        }
    }

    /**
     * obtains configurable attributes of fifo
     *
     * @param configurationElement current configuration for the implementation listener
     * @throws Exception if the configured cache size is not a number
     */
    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        // The default is passed as fallback for an absent attribute; a non-numeric value makes
        // parseInt throw NumberFormatException out of this method. Any result of 10 or less, for
        // example 5 or -1, is replaced by 100 below and logged.
        String value = configurationElement.getAttribute(ATT_CACHE_LIMIT, "" + CACHE_LEVEL_DEFAULT);
        if (value != null && value.length() > 0) {
            maxFifoSize = Integer.parseInt(value);
        }
        if (maxFifoSize <= 10) {
            maxFifoSize = CACHE_LEVEL_DEFAULT;
            LogHelper.logError("Invalid value for maxCacheLimit found. Using standardvalue "
                    + maxFifoSize);
        }
    }

    @Override
    public void preAllocateScheduleDataOnCreation(String processIdentifier) throws
            EpiBaseException {
        // can be ignored by volatile fifo
    }

    /**
     * Queues a placeholder for a process about to be restarted: the ProcessData carries empty
     * LocalVars, the current time and this node's id, and intAdd with isPreAllocated true stores
     * it as a restart entry, which blocks peek at the head when kept in memory and is written with
     * state RESTART when sent to the database. As with add, an in-memory append happens only when
     * the current transaction commits.
     */
    @Override
    public void preAllocateScheduleDataOnRestart(String processIdentifier) throws
            EpiBaseException {
        // allocate
        ProcessData processData = new ProcessData(new LocalVars(), null, System
                .currentTimeMillis(), false, false,
                BaseNodeData.getNodeId());
        // use intAdd() to append process to the end of the processList of the state list
        intAdd(processIdentifier, processData, true);
    }

    /**
     * Lifecycle job that switches every database-cached row of the given model on this node to
     * state RESTART, the database side of markRestartEntries. It uses the context's connection
     * without committing or closing it, so the update belongs to the job's transaction, and it
     * returns false so that further start operations do not break.
     */
    public static class LifeCycleJobBasePrepareForRestart extends LifeCycleJobBase {
        public LifeCycleJobBasePrepareForRestart() {
        }

        public LifeCycleJobBasePrepareForRestart(Reference<ProcessModell> processModell) {
            super(processModell);
        }


        /**
         * executes the job
         *
         * @param modellReference reference of modell where job is assigned
         * @param param1          parameter 1
         * @param param2          parameter 2
         * @return true if further start operation should break
         */
        @Override
        public boolean executeJob(Reference<ProcessModell> modellReference, String param1,
                                  String param2) throws EpiBaseException {
            Connection connection = null;
            PreparedStatement statement = null;

            try {
                RuntimeContext runtimeContext = RuntimeContext.obtainContext();
                connection = (Connection) runtimeContext
                        .getContextObject("DATABASECONTEXT", Connection.class);
                statement = connection.prepareStatement(
                        "update ORC_PROCESS_FIFO_SCHED_CACHE set PFC_STATE = 'RESTART' where " +
                                "PFC_MODELL_REFERENCE = ? and PFC_TARGET_NODE = ?");
                statement.setString(1, modellReference.getQualifiedName().toString());
                statement.setString(2, BaseNodeData.getNodeId());
                statement.execute();

            } catch (SQLException sql) {
                throw new TechnicalException("failed to change fifo process entries in database",
                        sql, true);
            } finally {
                ResourceHelper.close(statement);
            }
            return false;
        }
    }

    /**
     * Marks queued work for restart in two places: the registered lifecycle job handles the
     * database rows, while markRestartEntries flags the in-memory entries right away. Because the
     * memory change happens before commit, unlike most changes here, a rollback adapter clears the
     * flags again.
     */
    @Override
    public void preparedProcessForRestart(boolean immediately) throws EpiBaseException {
        DeploymentService deploymentManager = (DeploymentService) ServiceRegistry
                .getServiceInstance("DeploymentService",
                        DeploymentService.class);
        deploymentManager.getScenarioLifeCycleManager()
                .registerLifeCycleJob(new LifeCycleJobBasePrepareForRestart(modell));

        markRestartEntries(true);
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

            @Override
            public void rollback() {
                markRestartEntries(false);
            }
        });
    }

    /**
     * Sets the restart flag on every in-memory entry under internalLock; database rows are not
     * touched.
     */
    private void markRestartEntries(boolean isRestartEntry) {
        internalLock.lock();
        try {
            for (ProcessDataMemory entry : processList) {
                entry.isRestartEntry = isRestartEntry;
            }
        } finally {
            internalLock.unlock();
        }
    }

    /**
     * Drops a restart placeholder. An entry absent from memory or loaded from the database is
     * taken to have a database row, which is deleted now inside the current transaction; an entry
     * created in memory never had one. The in-memory entry is removed and scheduling reopened only
     * if the transaction commits, so a rollback leaves the entry and canSchedule as they were.
     */
    @Override
    public void releaseRestartInformation(String processReference) throws EpiBaseException {
        // Starting at true means an identifier not found in memory still gets its database row
        // deleted.
        boolean isInDatabaseBackup = true;
        internalLock.lock();
        try {
            int indexInList = findIndexOfElement(processReference);
            if (indexInList >= 0) {
                if (!(processList.get(indexInList).isFromCache)) {
                    isInDatabaseBackup = false;
                }
            }

        } finally {
            internalLock.unlock();
        }

        if (isInDatabaseBackup) {
            removeProcessReference(processReference);
        }

        RuntimeContext runtimeContext = RuntimeContext.obtainContext();
        runtimeContext.registerMember(new TransactionAdapter() {

            // Runs at transaction end for commit and rollback alike; the state check limits
            // removal to committed transactions, and the index is looked up again because the list
            // may have changed since the first lookup.
            public void close() {
                // 1: transaction was committed
                if (getProtocollState() == STATE_COMMITTED) {
                    int index = 0;
                    internalLock.lock();
                    try {
                        index = findIndexOfElement(processReference);
                        if (index >= 0) {
                            processList.remove(index);
                        }
                        canSchedule = true;
                    } finally {
                        internalLock.unlock();
                    }
                }
            }
        });

    }

    /**
     * Returns a database-cached prepared process to state WAITING and stores its current data,
     * serialized, in the row found by its process identifier. The result is true only when exactly
     * one row was updated; zero means no row exists for that identifier.
     */
    public boolean unlockPersistentPreparedProcess(ProcessData processData) throws EpiBaseException {
        Connection connection = null;
        PreparedStatement statement = null;

        try {
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = (Connection) runtimeContext
                    .getContextObject("DATABASECONTEXT", Connection.class);
            statement = connection.prepareStatement(
                    "update ORC_PROCESS_FIFO_SCHED_CACHE set PFC_STATE = 'WAITING', " +
                            "PFC_VARIABLES = ? where PFC_PROCESS_REFERENCE = ?");
            statement.setBytes(1, convertToBinary(processData));
            statement.setString(2, processData.getTokenReference()
                    .getProcessReference().getProcessIdentifier());
            int updated = statement.executeUpdate();
            return updated == 1;
        } catch (SQLException sql) {
            throw new TechnicalException("failed to update fifo process entries in database", sql,
                    true);
        } finally {
            ResourceHelper.close(statement);
        }

    }

    /**
     * When the entry is found neither in the database nor in memory, the process is queued again
     * through add, which appends it at the tail in memory or in the database depending on the
     * current mode.
     */
    @Override
    public void unlockPreparedProcess(ProcessData processData) throws EpiBaseException {
        if (!intUnlockPreparedProcess(processData)) {
            add(processData);
        }
    }

    /**
     * Gives a prepared process back to the queue with its new data. The database row is updated at
     * once when the entry is absent from memory or came from the database; the in-memory entry
     * gets the new data and loses its restart mark only on commit, when canSchedule is also set
     * again. notFoundCount is an AtomicInteger because the anonymous adapter can only capture
     * effectively final locals yet must be able to count a miss; the method returns true only if
     * the counter is zero at its return.
     */
    public boolean intUnlockPreparedProcess(ProcessData processData) throws EpiBaseException {
        boolean isInDatabaseBackup = true;
        AtomicInteger notFoundCount = new AtomicInteger(0);

        internalLock.lock();
        try {
            int indexInList = findIndexOfElement(processData
                    .getTokenReference().getProcessReference());
            if (indexInList >= 0) {
                if (!(processList.get(indexInList).isFromCache)) {
                    isInDatabaseBackup = false;
                }
            }
        } finally {
            internalLock.unlock();
        }

        // Example: an entry loaded from the database whose row was since deleted updates zero
        // rows, the counter becomes 1, and the method returns false, so unlockPreparedProcess
        // re-adds the process.
        if (isInDatabaseBackup) {
            if (!unlockPersistentPreparedProcess(processData)) {
                notFoundCount.incrementAndGet();
            }
        }

        RuntimeContext runtimeContext = RuntimeContext.obtainContext();
        runtimeContext.registerMember(new TransactionAdapter() {

            public void close() {
                if (getProtocollState() == STATE_COMMITTED) {
                    int index = 0;
                    internalLock.lock();
                    try {
                        index = findIndexOfElement(processData
                                .getTokenReference().getProcessReference());
                        if (index >= 0) {
                            processList.get(index).processData = processData;
                            processList.get(index).isRestartEntry = false;
                        } else {
                            notFoundCount.incrementAndGet();
                        }
                        canSchedule = true;
                    } finally {
                        internalLock.unlock();
                    }
                }
            }
        });
        return notFoundCount.get() == 0;
    }

    /**
     * Refills an empty in-memory list from the database first, so a following peek sees the loaded
     * entries. The result then reflects only the scheduling flag, which switchToRunning clears and
     * a committed release or unlock, a rollback of the switch, or the end of a pausing scenario
     * change sets again.
     */
    @Override
    public boolean canScheduleNext() throws EpiBaseException {
        loadFromCache();
        return canSchedule;
    }

    /**
     * Sets the limit directly, without the check for values of 10 or less that loadConfiguration
     * applies.
     */
    public void setMaxFifoSize(int maxFifoSize) {
        this.maxFifoSize = maxFifoSize;
    }

    @Override
    public QualityOfService getQualityOfService() {
        return QualityOfService.VOLATILE;
    }

    /**
     * Queues a new process under the identifier of its token's process reference; it is never
     * marked as a restart entry.
     */
    @Override
    public void add(final ProcessData processData) throws EpiBaseException {
        intAdd(processData.getTokenReference().getProcessReference().getProcessIdentifier(),
                processData, false);
    }

    /**
     * Chooses memory or database for a new entry under internalLock. Memory is used only while not
     * in database mode, the list holds at most maxFifoSize entries and memory usage is valid; the
     * append waits for commit, so uncommitted adds do not count toward the size check. Example
     * with maxFifoSize 100: a list of 100 still takes the entry in memory, reaching 101, and a
     * list of 101 sends the next one to the database. The insert itself runs after the lock is
     * released, so other list operations do not wait on the database.
     */
    private void intAdd(final String processIdentifier, final ProcessData processData,
                        boolean isPreAllocated) throws EpiBaseException {
        boolean writeToCache = false;
        internalLock.lock();
        try {
            if (!isCached && processList.size() <= maxFifoSize
                    && OrchestraVirtualMachineMemory.isMemoryUsageValid()) {
                RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

                    public void close() {

                        if (getProtocollState() == STATE_COMMITTED) {
                            internalLock.lock();
                            processList.add(new ProcessDataMemory(processIdentifier, processData,
                                    false, isPreAllocated));
                            internalLock.unlock();
                        }

                    }
                });
            } else {
                writeToCache = true;
                // pendingInsert counts database inserts whose transactions have not yet closed;
                // the close adapter below decrements it on commit and rollback alike.
                pendingInsert.incrementAndGet();
                // A value of 1 or more is set by startExternalLoad; counting this insert makes the
                // next stopExternalLoad return false, so database mode is kept.
                if (openTaDuringLoad.get() >= 1) {
                    openTaDuringLoad.incrementAndGet();
                }
                // Warns only on the switch from memory to database mode, not for each later insert
                // while the mode lasts.
                if (!isCached) {
                    OrchestraVirtualMachineMemory.warnMemoryUsage(
                            "VolatileCachedFifoStateList.add",
                            EventSource.PROCESS_ENGINE,
                            EventActionsProcess.START_EXECUTION,
                            "Forcing volatile processes to persistent mode");

                }
                RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

                    public void close() {
                        pendingInsert.decrementAndGet();
                    }
                });
                // From here on every add goes to the database until loadFromCache finds no rows
                // and no overlapping insert.
                isCached = true;
            }
        } finally {
            internalLock.unlock();
        }
        if (writeToCache) {
            writeToCache(processIdentifier, processData, isPreAllocated);
        }
    }

    /**
     * Serializes ProcessData with standard Java object serialization; loadForIdentifier reads the
     * bytes back with ObjectInputStream, so ProcessData and everything it references must stay
     * serializable and compatible between the two.
     */
    private byte[] convertToBinary(ProcessData data) throws TechnicalException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream oOut = new ObjectOutputStream(out);
            oOut.writeObject(data);
            oOut.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new TechnicalException("Failed to convert data bo binary representation",
                    e, true);
        }

    }

    /**
     * Supplies the value bound as the first parameter of each database insert; each list instance
     * has its own counter.
     */
    private LexicalOrderedCounter lexicalOrder = new LexicalOrderedCounter("1",
            "00000000000000000000", 21);
    /**
     * Reference of the model this list serves, set by init; every model-scoped query reads it, so
     * those methods require init to have run first.
     */
    private Reference<ProcessModell> modell;

    private String createUniqueCounter() throws EpiBaseException {
        return lexicalOrder.nextValue();
    }

    /**
     * Inserts one queued process as a database row for this model and node, with state RESTART for
     * restart placeholders and WAITING otherwise. makeVarsPersistent is called on the data before
     * it is serialized into the row. The connection is neither committed nor closed here, so the
     * row belongs to the caller's transaction.
     */
    private void writeToCache(String processIdentifier, ProcessData processData,
                              boolean isRestart) throws EpiBaseException {
        Connection connection = null;
        PreparedStatement statement = null;

        processData.makeVarsPersistent();
        try {
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = (Connection) runtimeContext
                    .getContextObject("DATABASECONTEXT", Connection
                            .class);
            statement = connection.prepareStatement(SQL_INSERT_DATA);
            statement.setString(1, createUniqueCounter());
            statement.setString(2, modell.getProcessScenarioID());
            statement.setString(3, modell.getQualifiedName().toString());
            statement.setString(4, processIdentifier);
            statement.setBytes(5, convertToBinary(processData));
            statement.setString(6, BaseNodeData.getNodeId());
            statement.setString(7, isRestart ? "RESTART" : "WAITING");
            statement.execute();
        } catch (SQLException sql) {
            throw new TechnicalException("failed to insert fifo process entries into database",
                    sql, true);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /**
     * Counts this model's rows for this node in the database, or 0 if the query returns no row;
     * size() adds this to the in-memory count while in database mode.
     */
    public int getCacheSize() throws EpiBaseException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resSet = null;
        try {
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = (Connection) runtimeContext
                    .getContextObject("DATABASECONTEXT", Connection
                            .class);
            statement = connection.prepareStatement(SQL_GET_CACHE_SIZE);
            statement.setString(1, modell.getQualifiedName().toString());
            statement.setString(2, BaseNodeData.getNodeId());
            resSet = statement.executeQuery();
            if (!resSet.next()) {
                return 0;
            }
            return resSet.getInt(1);
        } catch (SQLException sql) {
            throw new TechnicalException("failed to read number of fifo process entries from " +
                    "database", sql, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }

    }

    /**
     * Deletes this node's database-cached rows through the same cleanup used for a cluster switch.
     */
    public static void onStartup() throws EpiBaseException {
        cleanupOnClusterSwitch(BaseNodeData.getNodeId());
    }

    /**
     * Runs SQL_CLEANUP with the given node id on the context's connection, turning a SQL failure
     * into a TechnicalException; it serves this node at startup and another node after a cluster
     * switch.
     */
    private static void cleanupOnClusterSwitch(String node) throws EpiBaseException,
            RuntimeException {
        Connection connection = (Connection) RuntimeContext.obtainContext()
                .getContextObject("DATABASECONTEXT", Connection.class);
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(SQL_CLEANUP);
            statement.setString(1, node);
            statement.execute();
        } catch (SQLException sql) {
            throw new TechnicalException("failed to clear fifo cache on database", sql, true);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /**
     * Reads one cached row by identifier, model and node: column 1 holds the serialized
     * ProcessData, column 2 the identifier and column 3 the state, where only "RESTART" marks a
     * restart entry. Returns null if no row matches or the data column is null, and the returned
     * entry has isFromCache set. Any exception, including a deserialization failure, is rethrown
     * as TechnicalException.
     */
    private ProcessDataMemory loadForIdentifier(String identifier) throws EpiBaseException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resSet = null;
        try {
            ProcessDataMemory result = null;
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = (Connection) runtimeContext
                    .getContextObject("DATABASECONTEXT", Connection
                            .class);
            statement = connection.prepareStatement(SQL_LOAD_FOR_ID);
            statement.setString(1, identifier);
            statement.setString(2, modell.getQualifiedName().toString());
            statement.setString(3, BaseNodeData.getNodeId());
            resSet = statement.executeQuery();
            if (resSet.next()) {
                byte[] data = resSet.getBytes(1);
                // A null data column returns here, before the commit below.
                if (data == null) {
                    return null;
                }
                ByteArrayInputStream bIn = new ByteArrayInputStream(data);
                ObjectInputStream oIn = new ObjectInputStream(bIn);
                result = new ProcessDataMemory(resSet.getString(2),
                        (ProcessData) oIn.readObject(), true, resSet.getString(3).equals("RESTART"));
                oIn.close();
            }
            // Resources are closed and nulled before the commit, so the finally block closes them
            // only when an exception skipped these lines.
            ResourceHelper.close(resSet);
            resSet = null;
            ResourceHelper.close(statement);
            statement = null;

            // Commits the shared context connection, which ends all work pending on it, not only
            // this read.
            connection.commit();
            return result;
        } catch (Exception sql) {
            throw new TechnicalException("failed to load fifo list entry from database", sql,
                    true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }
    }

    /**
     * Deletes the cached row of the given identifier on this node and returns the number of rows
     * deleted; the callers here ignore the count.
     */
    private int removeProcessReference(String identifier) throws EpiBaseException {
        Connection connection = null;
        PreparedEnforcedStatement statement = null;
        try {
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = (Connection) runtimeContext
                    .getContextObject("DATABASECONTEXT", Connection
                            .class);
            statement = new PreparedEnforcedStatement(connection, SQL_DELETE_PROCESS);
            statement.setString(1, identifier);
            statement.setString(2, BaseNodeData.getNodeId());
            return statement.executeUpdate();

        } catch (Exception sql) {
            throw new TechnicalException("failed to delete fifo list entry on database", sql, true);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /**
     * Returns the identifiers of the next queued rows for this model and node in the order
     * SQL_SELECT_NEXT_CANDIDATES gives; size is handed to the paged statement together with 0.
     * Like loadForIdentifier, it commits the context connection after reading.
     */
    private List<String> fetchNextIdentifiers(int size) throws TechnicalException {
        Connection connection = null;
        PagedStatement statement = null;
        ResultSet resSet = null;
        List<String> result = new ArrayList<String>();
        try {
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = (Connection) runtimeContext
                    .getContextObject("DATABASECONTEXT", Connection
                            .class);
            statement = new PagedStatement(connection, SQL_SELECT_NEXT_CANDIDATES, 0, size);
            statement.setString(1, modell.getQualifiedName().toString());
            statement.setString(2, BaseNodeData.getNodeId());
            resSet = statement.executeQuery();
            while (resSet.next()) {
                result.add(resSet.getString(1));
            }

            ResourceHelper.close(resSet);
            resSet = null;
            ResourceHelper.close(statement);
            statement = null;

            connection.commit();
            return result;
        } catch (Exception sql) {
            throw new TechnicalException("failed to load fifo list entries from database", sql,
                    true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }
    }

    /**
     * Opens a load window: the counter becomes 1 plus the inserts still pending, and intAdd
     * increments it for each insert made while it is 1 or more. Example: with 2 inserts pending
     * the counter starts at 3, so the load cannot report a clean finish.
     */
    public void startExternalLoad() throws EpiBaseException {
        openTaDuringLoad.set(1 + pendingInsert.get());
    }

    /**
     * control variable to detect pending insert operations, that occured during
     * load operation of next block.
     *
     * @return true if no insert was pending or made during load
     */
    public boolean stopExternalLoad() {
        // Resets the counter to 0 so intAdd stops counting; exactly 1 means the window started
        // with no pending insert and saw none. Example: one add during the load raises 1 to 2, and
        // the result is false.
        return openTaDuringLoad.getAndSet(0) == 1;
    }


    /**
     * Refills the list only in database mode and only when the list is empty, so the fetch size,
     * maxFifoSize minus the list size, equals maxFifoSize. Each row is deserialized outside
     * internalLock; if any row has no data or is a restart entry the method returns early, adds
     * nothing and leaves the load counter set until the next startExternalLoad. Otherwise the
     * loaded rows are appended, and database mode ends only when no row was found and no insert
     * overlapped the load.
     */
    private void loadFromCache() throws EpiBaseException {
        if (isCached && processList.size() == 0) {
            startExternalLoad();
            List<String> resultToFetch = fetchNextIdentifiers(maxFifoSize - processList.size());
            List<ProcessDataMemory> result = new ArrayList<ProcessDataMemory>();
            for (String identifier : resultToFetch) {
                ProcessDataMemory processData = loadForIdentifier(identifier);
                if (processData == null) {
                    // entry has no data, stop loading
                    return;
                }
                if (processData.isRestartEntry) {
                    // entry is marked for restart, stop loading
                    return;
                }
                result.add(processData);
            }
            try {
                internalLock.lock();
                processList.addAll(result);
                boolean noCreateDuringLoad = stopExternalLoad();
                // Example: rows loaded this time keep isCached true, so the next empty list
                // triggers another fetch; only a later fetch with no rows and a counter of exactly
                // 1 sends adds back to memory.
                if (resultToFetch.size() == 0 && noCreateDuringLoad) {
                    isCached = false;
                }
            } finally {
                internalLock.unlock();
            }

        }
    }

    /**
     * Returns the head entry's data without removing it, or null while delivery is paused by a
     * scenario state change, when the list is empty, or when the head is a restart entry; in that
     * last case the entries behind it are not delivered either.
     */
    @Override
    public ProcessData peek() throws EpiBaseException {
        try {
            internalLock.lock();
            if (disableDelivery) {
                return null;
            }
            if (this.processList.isEmpty()) {
                return null;
            }
            // immediate next process, maybe restart, so it is not allowed to execute
            ProcessDataMemory memData = this.processList.get(0);
            if (memData.isRestartEntry) {
                return null;
            }
            return memData.processData;
        } finally {
            internalLock.unlock();
        }
    }

    /**
     * Both lookups compare by process identifier, scan the list linearly and return the first
     * match or -1; callers hold internalLock while they use the index.
     */
    private int findIndexOfElement(ProcessReference processReference) {
        return findIndexOfElement(processReference.getProcessIdentifier());

    }

    private int findIndexOfElement(String processReference) {
        for (int i = 0; i < processList.size(); i++) {
            String innerProcess = processList.get(i).processIdentifier;
            if (innerProcess.equals(processReference)) {
                return i;
            }
        }
        return -1;

    }

    /**
     * Finishes a delivered process. Its database row is deleted now, inside the current
     * transaction, unless the entry was created in memory; an identifier not found in memory is
     * treated as cached. On commit the entry leaves the list and canSchedule is set so the next
     * process can be delivered; on rollback list and flag stay as they were.
     */
    @Override
    public void releaseProcess(final ProcessReference processReference) throws EpiBaseException {
        boolean isInDatabaseBackup = true;
        internalLock.lock();
        try {
            int indexInList = findIndexOfElement(processReference);
            if (indexInList >= 0) {
                if (!(processList.get(indexInList).isFromCache)) {
                    isInDatabaseBackup = false;
                }
            }

        } finally {
            internalLock.unlock();
        }

        if (isInDatabaseBackup) {
            removeProcessReference(processReference.getProcessIdentifier());
        }

        RuntimeContext runtimeContext = RuntimeContext.obtainContext();
        runtimeContext.registerMember(new TransactionAdapter() {

            public void close() {
                if (getProtocollState() == STATE_COMMITTED) {
                    int index = 0;
                    internalLock.lock();
                    try {
                        index = findIndexOfElement(processReference);
                        if (index >= 0) {
                            processList.remove(index);
                        }
                        canSchedule = true;
                    } finally {
                        internalLock.unlock();
                    }
                }
            }
        });
    }

    /**
     * tryLock waits 5000 microseconds, that is 5 ms, and a timeout or interrupt is reported as
     * TechnicalException. In database mode the result is this model's database rows on this node
     * plus the in-memory entries, and the database query runs while internalLock is held.
     */
    @Override
    public int size() throws EpiBaseException {
        try {
            if (!internalLock.tryLock(5000, TimeUnit.MICROSECONDS)) {
                throw new TechnicalException("Failed to aquire lock for fifo cached list",
                        true);
            }
        } catch (InterruptedException e) {
            throw new TechnicalException("Failed to aquire lock for fifo cached list", e, true);
        }
        try {
            if (isCached) {
                return getCacheSize() + processList.size();
            }
            return processList.size();
        } finally {
            internalLock.unlock();
        }
    }

    /**
     * Closes scheduling immediately, before the transaction ends, so canScheduleNext returns false
     * until the process is released, unlocked, or this transaction rolls back. The running flag on
     * the ProcessData is set only on commit and cleared on rollback.
     */
    @Override
    public void switchToRunning(final ProcessData processToStart) {
        RuntimeContext runtimeContext = RuntimeContext.obtainContext();
        runtimeContext.registerMember(new TransactionAdapter() {

            @Override
            public void commit() throws EpiBaseException {
                processToStart.setRunning(true);
            }

            @Override
            public void rollback() {
                processToStart.setRunning(false);
                canSchedule = true;
            }
        });
        canSchedule = false;
    }

    /**
     * Binds the list to its model and starts in database mode, so every add goes to the database
     * and the first canScheduleNext checks for rows of this model and node before memory is used.
     */
    @Override
    public void init(ProcessModell processModell) throws EpiBaseException {
        this.modell = processModell.getReference();
        isCached = true;

    }

    /**
     * Deletes every database-cached row of this model on this node inside the current transaction;
     * in-memory entries and isCached stay unchanged.
     */
    public void clearCached() throws EpiBaseException {
        Connection connection = (Connection) RuntimeContext.obtainContext()
                .getContextObject
                        ("DATABASECONTEXT", Connection.class);
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(SQL_CLEANUP_FIFO_CACHE_FOR_PROCESS);
            statement.setString(1, BaseNodeData.getNodeId());
            statement.setString(2, modell.getQualifiedName().toString());
            statement.execute();

        } catch (SQLException sql) {
            throw new TechnicalException("failed to delete fifo list entries from database", sql,
                    true);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /**
     * Lifecycle job doing the same per-model, per-node delete as clearCached, but with the model
     * reference the job is run for rather than a list instance's field.
     */
    public static class LifeCycleJobBaseUnDeploy extends LifeCycleJobBase {
        public LifeCycleJobBaseUnDeploy() {
        }

        public LifeCycleJobBaseUnDeploy(Reference<ProcessModell> processModell) {
            super(processModell, null, null, -1);
        }

        /**
         * executes the job
         *
         * @param modellReference reference of modell where job is assigned
         * @param param1          parameter 1
         * @param param2          parameter 2
         * @return true if further start operation should break
         */
        @Override
        public boolean executeJob(Reference<ProcessModell> modellReference, String param1,
                                  String param2) throws EpiBaseException {
            Connection connection = (Connection) RuntimeContext.obtainContext()
                    .getContextObject
                            ("DATABASECONTEXT", Connection.class);
            PreparedStatement statement = null;
            try {
                statement = connection.prepareStatement(SQL_CLEANUP_FIFO_CACHE_FOR_PROCESS);
                statement.setString(1, BaseNodeData.getNodeId());
                statement.setString(2, modellReference.getQualifiedName().toString());
                statement.execute();

            } catch (SQLException sql) {
                throw new TechnicalException("failed to delete fifo list entries from database",
                        sql, true);
            } finally {
                ResourceHelper.close(statement);
            }
            return false;
        }
    }

    /**
     * Frees nothing directly: it registers an undeploy job with the scenario lifecycle manager,
     * and that job deletes this model's database rows; the in-memory list is not cleared here.
     */
    @Override
    public void freeAll(boolean isReDeploy) throws EpiBaseException {
        DeploymentService deploymentManager = (DeploymentService) ServiceRegistry
                .getServiceInstance("DeploymentService",
                        DeploymentService.class);
        deploymentManager.getScenarioLifeCycleManager()
                .registerLifeCycleJob(new LifeCycleJobBaseUnDeploy(modell));
    }

    /**
     * Holds externalLock until the current transaction closes, on commit or rollback; other
     * threads calling lockIt block until then. close must run on the thread that called lockIt,
     * because ReentrantLock.unlock throws IllegalMonitorStateException for any other thread.
     */
    @Override
    public void lockIt() throws EpiBaseException {
        externalLock.lock();
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

            public void close() {
                externalLock.unlock();
            }
        });
    }

    /**
     * True only for the three operation names compared here, matched exactly as written; any other
     * operation leaves delivery running.
     */
    private boolean isDeliveryPaused(String operation) {
        return "OPERATION_DACTIVATE".equals(operation)
                || "OPERATION_UNDEPLOY".equals(operation)
                || "OPERATION_REPLOY".equals(operation);
    }

    /**
     * For a pausing operation peek returns null until the current transaction closes, commit or
     * rollback alike; the adapter then resumes delivery and also reopens scheduling.
     */
    @Override
    public void onScenarioStateChange(String operation) throws EpiBaseException {
        if (isDeliveryPaused(operation)) {
            disableDelivery = true;
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

                public void close() {
                    canSchedule = true;
                    disableDelivery = false;
                }
            });
        }
    }

    /**
     * Deletes the database-cached rows of fromNode through SQL_CLEANUP; this node's rows and the
     * in-memory list are not touched.
     */
    @Override
    public void onClusterSwitchOccured(String fromNode) throws EpiBaseException, RuntimeException {
        cleanupOnClusterSwitch(fromNode);
    }

    @Override
    public void receivedProcessFromOtherNode(String processIdentifier) throws EpiBaseException {

    }

    @Override
    public void moveProcessToOtherNode(ProcessData processData) throws EpiBaseException {

    }

}
