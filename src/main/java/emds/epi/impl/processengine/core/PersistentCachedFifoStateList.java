/*
 * Keeps a persistent first-in-first-out queue of process data for one process model on the current
 * node, stored as rows of ORC_PROCESS_FIFO_SCHEDULE, with a small in-memory list as a cache of the
 * queue head. add serializes an entry into a new WAITING row, keyed by a counter value.
 * canScheduleNext refills the cached list from the database only when it is empty. peek hands out
 * the head, switchToRunning marks it RUNNING and blocks scheduling, and releaseProcess deletes or
 * marks its row and drops it from the list once the transaction commits. init must run before any
 * database method, and the locks taken here are released by callbacks registered with the current
 * RuntimeContext.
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

public class PersistentCachedFifoStateList implements FifoStateList, ConfigurableObject
  {
    /**
     * Configuration attribute that loadConfiguration reads into maxFifoSize.
     */
    private static final String ATT_CACHE_LIMIT = "cacheSize";
    /**
     * Fallback cache size, used when the configured value is 10 or less.
     */
    private static final int CACHE_LEVEL_DEFAULT = 250;

    /**
     * Values written to PFS_STATE. A RESTART row is a placeholder that halts loading, WAITING
     * marks a queued entry and RUNNING marks a started one.
     */
    static final String STATE_RESTART = "RESTART";
    static final String STATE_WAITING = "WAITING";
    static final String STATE_RUNNING = "RUNNING";

    /**
     * In-memory copy of the queue head, in the order loadFromCache read it. It is refilled only
     * when empty, and peek, the addAll in loadFromCache, release commits, scenario changes and
     * cluster switches change it under internalLock.
     */
    private List<ProcessData> processList = new ArrayList<ProcessData>();

    /**
     * Taken by lockDatabaseAccess and held until the surrounding transaction closes, so loads and
     * releases on this list run one transaction at a time.
     */
    private ReentrantLock databaseLock = new ReentrantLock();
    /**
     * Guards processList and the flag resets done in transaction callbacks.
     */
    private ReentrantLock internalLock = new ReentrantLock();
    /**
     * Taken by lockIt for callers outside this class. It is released only when the transaction
     * closes.
     */
    private ReentrantLock externalLock = new ReentrantLock();

    /**
     * Returned by canScheduleNext. switchToRunning sets it false, and a committed release, a
     * rolled-back switch, a closed scenario change or a cluster switch sets it true again. It is
     * volatile because those callbacks may write it from another thread.
     */
    private volatile boolean canSchedule = true;
    /**
     * While true, peek returns null. onScenarioStateChange sets it during deactivate, undeploy or
     * redeploy operations until their transaction closes.
     */
    private volatile boolean disableDelivery = false;

    /**
     * Page size for loadFromCache. It is replaced by loadConfiguration or setMaxFifoSize.
     */
    private int maxFifoSize = CACHE_LEVEL_DEFAULT;

    /**
     * SQL texts are looked up once by key from the statement repository.
     */
    private static final String SQL_INSERT_DATA = SQLStatementRepository
      .get("emds.epi.impl.processengine.core.PersistentCachedFifoStateList.SQL_INSERT_DATA");
    private static final String SQL_LOAD_FIFO_LIST_STEP1 = SQLStatementRepository
      .get("emds.epi.impl.processengine.core.PersistentCachedFifoStateList.SQL_LOAD_FIFO_LIST_STEP1");
    private static final String SQL_LOAD_FIFO_LIST_STEP2 = SQLStatementRepository
      .get("emds.epi.impl.processengine.core.PersistentCachedFifoStateList.SQL_LOAD_FIFO_LIST_STEP2");

    private static final String SQL_DELETE_PROCESS = SQLStatementRepository
      .get("emds.epi.impl.processengine.core.PersistentCachedFifoStateList.SQL_DELETE_PROCESS");

    private static final String SQL_GET_CACHE_SIZE = SQLStatementRepository
      .get("emds.epi.impl.processengine.core.PersistentCachedFifoStateList.SQL_GET_CACHE_SIZE");
    private static final String SQL_UPDATE_STATE = SQLStatementRepository
      .get("emds.epi.impl.processengine.core.PersistentCachedFifoStateList.SQL_UPDATE_STATE");
    private static final String SQL_DEL_MOD = SQLStatementRepository
      .get("emds.epi.impl.processengine.core.PersistentCachedFifoStateList.SQL_DEL_MOD");
    
    /**
     * This statement is looked up under a key of a different class prefix. It is registered only
     * when full delayed deletion is configured for the table.
     */
    private static final String SQL_FREE_CLEARED_DATA = SQLStatementRepository
        .get("emds.epi.impl.processengine.core.PersistentFifoStateListBase.FREE_CLEARED_DATA");

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
      {
        // When the attribute is missing, the value is "100". A non-numeric value makes parseInt
        // throw a NumberFormatException out of this method. For example, "5" parses to 5, fails
        // the check below and becomes 250 with an error log.
        String value = configurationElement.getAttribute(ATT_CACHE_LIMIT, "100");
        if (value != null && value.length() > 0)
          {
            maxFifoSize = Integer.parseInt(value);
          }
        if (maxFifoSize <= 10)
          {
            maxFifoSize = CACHE_LEVEL_DEFAULT;
            LogHelper.logError("Invalid value for maxCacheLimit found. Using standardvalue " + maxFifoSize);
          }
        
        // With indirect delayed deletion, rows are not removed at once. Either the full free
        // statement is registered, or a bulk deletion is built that removes rows whose PFS_STATE
        // is 'DELETED', matched by PFS_PROCESS_REFERENCE.
        if (BaseNodeData.useIndirectDelayedDeletion("ORC_PROCESS_FIFO_SCHEDULE"))
        {
            if (BaseNodeData.isFullDelayedDeletion("ORC_PROCESS_FIFO_SCHEDULE"))
            {
                DelayedDeletionManager.getInstance().registerStatement(SQL_FREE_CLEARED_DATA);
            }

            else
            {
                DelayedBulkDeletion bulkDelete = new DelayedBulkDeletion("ORC_PROCESS_FIFO_SCHEDULE",
                        "ORC_PROCESS_FIFO_SCHEDULE",
                        "PFS_PROCESS_REFERENCE",
                        "PFS_STATE = 'DELETED'",
                        500,
                        10);
                
                // Adds the same table, key column and condition as an extra delete inside the bulk
                // statement before registering it with the shared manager.
                bulkDelete.getBulkDeletionStatement().addDelete(true , "ORC_PROCESS_FIFO_SCHEDULE",
                       "PFS_PROCESS_REFERENCE",
                       "PFS_STATE = 'DELETED'");
                DelayedDeletionManager.getInstance().registerStatement(bulkDelete);

            }
        }
      }

    /**
     * Creating a process needs no reserved row here, because its row is written when add is
     * called.
     */
    @Override
    public void preAllocateScheduleDataOnCreation(String processIdentifier) throws EpiBaseException
      {
      }

    /**
     * Inserts a RESTART placeholder row for the process, with "N/A" as the token identifier and no
     * serialized data. Because loadFromCache stops at the first RESTART row, queued entries behind
     * it are held back until unlockPreparedProcess turns the row into WAITING.
     */
    @Override
    public void preAllocateScheduleDataOnRestart(String processIdentifier) throws EpiBaseException
      {
        Connection connection = null;
        PreparedStatement statement = null;
        try
          {
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

            // The parameters follow the same column order as writeToCache: counter key, scenario,
            // model name, process identifier, token identifier, data, node, node and state.
            statement = connection.prepareStatement(SQL_INSERT_DATA);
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
          } catch (SQLException sql)
          {
            throw new TechnicalException("failed to insert fifo process entry into database", sql, true);
          } finally
          {
            ResourceHelper.close(statement);
          }
      }

    /**
     * Lifecycle job that puts every non-deleted row of the given model on this node back into
     * RESTART, which stops delivery of those entries until each is unlocked.
     */
    public static class LifeCycleJobBasePrepareForRestart extends LifeCycleJobBase
      {

        public LifeCycleJobBasePrepareForRestart()
          {
            super();
          }

        public LifeCycleJobBasePrepareForRestart(Reference<ProcessModell> processModell)
          {
            super(processModell, null, null, -1);
          }

        @Override
        public boolean executeJob(Reference<ProcessModell> modellReference,
                                  String deploymentstate,
                                  String deploymentUser) throws EpiBaseException
          {
            Connection connection = null;
            PreparedStatement statement = null;
            try
              {
                RuntimeContext runtimeContext = RuntimeContext.obtainContext();
                connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

                // STATE_RESTART is a constant, so it is concatenated straight into the SQL text.
                // The model name and node go in as parameters.
                statement = connection
                  .prepareStatement("update ORC_PROCESS_FIFO_SCHEDULE set PFS_STATE = '"
                      + STATE_RESTART
                      + "' where PFS_MODELL_REFERENCE = ? and PFS_TARGET_NODE = ? and PFS_STATE <> 'DELETED'");
                statement.setString(1, modellReference.getQualifiedName().toString());
                statement.setString(2, BaseNodeData.getNodeId());

                statement.execute();
              } catch (SQLException sql)
              {
                throw new TechnicalException("failed to change fifo process entries in database", sql, true);
              } finally
              {
                ResourceHelper.close(statement);
              }
            return false;
          }
      }

    /**
     * With executeImmediately, the restart update runs now in the caller's context. Otherwise the
     * job is handed to the scenario lifecycle manager to run later.
     */
    @Override
    public void preparedProcessForRestart(boolean executeImmediately) throws EpiBaseException
      {
        LifeCycleJobBasePrepareForRestart lifeCycleJob = new LifeCycleJobBasePrepareForRestart(modell);
        if (executeImmediately)
          {
            lifeCycleJob.executeJob();
          } else
          {
            DeploymentService deploymentManager = ServiceRegistry.getServiceInstance("DeploymentService",
              DeploymentService.class);
            deploymentManager.getScenarioLifeCycleManager().registerLifeCycleJob(lifeCycleJob);
          }
      }

    /**
     * Physically deletes every row of the process identifier in any state, unlike releaseProcess,
     * which goes through SQL_DELETE_PROCESS for this node only.
     */
    @Override
    public void releaseRestartInformation(String processReference) throws EpiBaseException
      {
        Connection connection = null;
        PreparedStatement statement = null;
        try
          {
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

            statement = connection
              .prepareStatement("delete from ORC_PROCESS_FIFO_SCHEDULE where PFS_PROCESS_REFERENCE = ?");
            statement.setString(1, processReference);

            statement.execute();
          } catch (SQLException sql)
          {
            throw new TechnicalException("failed to delete fifo process entries on database", sql, true);
          } finally
          {
            ResourceHelper.close(statement);
          }
      }

    /**
     * Reuses the process's existing row when one can be updated. Only when no row matched is a
     * fresh WAITING row inserted through add.
     */
    @Override
    public void unlockPreparedProcess(ProcessData processData) throws EpiBaseException
      {
        if (!intUnlockPreparedProcess(processData))
          {
            add(processData);
          }
      }

    /**
     * Sets the process's non-deleted rows back to WAITING and stores the current serialized data
     * in them. The return value tells whether any row matched.
     */
    public boolean intUnlockPreparedProcess(ProcessData processData) throws EpiBaseException
      {
        Connection connection = null;
        PreparedStatement statement = null;
        try
          {
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

            statement = connection
              .prepareStatement("update ORC_PROCESS_FIFO_SCHEDULE set PFS_STATE = 'WAITING', PFS_VARIABLES = ? where PFS_PROCESS_REFERENCE = ? and PFS_STATE <> 'DELETED'");
            statement.setBytes(1, convertToBinary(processData));
            statement.setString(2, processData.getTokenReference().getProcessReference().getProcessIdentifier());

            // Any updated row counts as success; only zero rows for the identifier fall back to
            // add.
            return statement.executeUpdate() > 0;

          } catch (SQLException sql)
          {
            throw new TechnicalException("failed to update fifo process entries in database", sql, true);
          } finally
          {
            ResourceHelper.close(statement);
          }
      }

    /**
     * An empty cache is refilled from the database first, so a true result can come with entries
     * newly available to peek.
     */
    @Override
    public boolean canScheduleNext() throws EpiBaseException
      {
        loadFromCache();
        return canSchedule;
      }

    public void setMaxFifoSize(int maxFifoSize)
      {
        this.maxFifoSize = maxFifoSize;
      }

    @Override
    public QualityOfService getQualityOfService()
      {
        return QualityOfService.PERSISTENT;
      }

    @Override
    public void add(ProcessData processData) throws EpiBaseException
      {
        writeToCache(processData);
      }

    /**
     * Standard Java serialization of the whole ProcessData. convertToObject reads this form back
     * as its first case.
     */
    private byte[] convertToBinary(ProcessData data) throws TechnicalException
      {
        try
          {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream oOut = new ObjectOutputStream(out);
            oOut.writeObject(data);
            oOut.close();
            return out.toByteArray();
          } catch (IOException e)
          {
            throw new TechnicalException("Failed to convert data bo binary representation", e, true);
          }
      }

    /**
     * Source of the key written as the first insert parameter by both insert paths.
     */
    private LexicalOrderedCounter lexicalOrder = new LexicalOrderedCounter("1",
      "00000000000000000000", 8);
    /**
     * Reference to the model this list serves, set by init. Until init has run, every database
     * method here would fail on it.
     */
    private Reference<ProcessModell> modell;

    /**
     * Synchronized on this instance, so concurrent inserts draw distinct values from the shared
     * counter.
     */
    private synchronized String createUniqueCounter() throws EpiBaseException
      {
        return lexicalOrder.nextValue();
      }

    /**
     * Inserts one WAITING row holding the serialized process data and both identifiers of its
     * token. The row is written with the current context connection and is not added to
     * processList.
     */
    private void writeToCache(ProcessData processData) throws EpiBaseException
      {
        Connection connection = null;
        PreparedStatement statement = null;
        try
          {
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

            statement = connection.prepareStatement(SQL_INSERT_DATA);
            statement.setString(1, createUniqueCounter());
            statement.setString(2, modell.getProcessScenarioID());
            statement.setString(3, modell.getQualifiedName().toString());
            statement.setString(4, processData.getTokenReference().getProcessReference().getProcessIdentifier());
            statement.setString(5, processData.getTokenReference().getUniqueIdentifier());
            statement.setBytes(6, convertToBinary(processData));
            statement.setString(7, BaseNodeData.getNodeId());
            statement.setString(8, BaseNodeData.getNodeId());
            statement.setString(9, STATE_WAITING);

            statement.execute();
          } catch (SQLException sql)
          {
            throw new TechnicalException("failed to insert fifo process entry into database", sql, true);
          } finally
          {
            ResourceHelper.close(statement);
          }
      }

    /**
     * Counts rows for this model and node with SQL_GET_CACHE_SIZE. A query that returns no row
     * yields 0. The result reflects the database, not the in-memory list.
     */
    public int getCacheSize() throws EpiBaseException
      {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resSet = null;
        try
          {
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

            statement = connection.prepareStatement(SQL_GET_CACHE_SIZE);
            statement.setString(1, modell.getQualifiedName().toString());
            statement.setString(2, BaseNodeData.getNodeId());
            resSet = statement.executeQuery();
            if (!resSet.next())
              {
                return 0;
              } else
              {
                return resSet.getInt(1);
              }
          } catch (SQLException sql)
          {
            throw new TechnicalException("failed to read number of fifo process entries from database", sql, true);
          } finally
          {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
          }
      }

    /**
     * Reads one of two stored forms. A whole ProcessData is returned directly, with its running
     * flag taken from the state column and its owner node set. Otherwise the object is a
     * VariableContainer, optionally followed by a boolean standalone flag, and a new ProcessData
     * is built around it with a token reference made from the stored process and token
     * identifiers.
     */
    private ProcessData convertToObject(String identifier,
                                        byte[] serializedForm,
                                        String state,
                                        String ownerNode,
                                        String processRef,
                                        String tokenRef) throws EpiBaseException
      {
        ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
        ProcessData result = null;
        VariableContainer variableContainer = null;
        boolean isStandalone = true;

        try
          {
            ByteArrayInputStream bIn = new ByteArrayInputStream(serializedForm);
            ObjectInputStream oIn = new ObjectInputStream(bIn);

            Object objectToRead = oIn.readObject();
            if (objectToRead instanceof ProcessData)
              {
                oIn.close();
                result = (ProcessData) objectToRead;
                result.setRunning(state.equals(STATE_RUNNING));
                result.setOwnerNode(ownerNode);
                return result;
              } else
              {
                variableContainer = (VariableContainer) objectToRead;
              }
            // The standalone flag is read only when bytes remain after the container. If none
            // remain, it stays true.
            if (oIn.available() > 0)
              {
                isStandalone = oIn.readBoolean();
              }
            oIn.close();
            return new ProcessData(variableContainer, processEngine.createTokenReferenceFromExtID(processRef, tokenRef),
              0, state.equals(STATE_RUNNING), isStandalone, ownerNode);
          } catch (Exception e)
          {
            throw new TechnicalException("failed to read fifo process data from database", e, true);
          }
      }

    /**
     * Runs SQL_DELETE_PROCESS for the process identifier on this node and returns the number of
     * affected rows.
     */
    private int removeProcessReference(String identifier) throws EpiBaseException
      {
        Connection connection = null;
        PreparedEnforcedStatement statement = null;
        try
          {
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

            statement = new PreparedEnforcedStatement(connection, SQL_DELETE_PROCESS);
            statement.setString(1, identifier);
            statement.setString(2, BaseNodeData.getNodeId());
            return statement.executeUpdate();
          } catch (Exception sql)
          {
            throw new TechnicalException("failed to mark fifo list entries as DELETED on database", sql, true);
          } finally
          {
            ResourceHelper.close(statement);
          }
      }

    /**
     * Refills processList in two steps under databaseLock. First a paged query lists up to
     * maxFifoSize identifiers for this model and node. Then each identifier's row is read,
     * converted and collected. Nothing is loaded while the list still holds entries.
     */
    public void loadFromCache() throws EpiBaseException
      {
        Connection connection = null;
        PagedStatement statement = null;
        PreparedStatement statementStep2 = null;
        ResultSet resSetStep2 = null;
        ResultSet resSet = null;
        List<String> resultList = new ArrayList<String>();
        List<ProcessData> processResult = new ArrayList<ProcessData>();
        if (processList.size() > 0)
          {
            return;
          }

        lockDatabaseAccess();
        try
          {
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

            statement = new PagedStatement(connection, SQL_LOAD_FIFO_LIST_STEP1, 0, maxFifoSize);
            statement.setString(1, modell.getQualifiedName().toString());
            statement.setString(2, BaseNodeData.getNodeId());

            resSet = statement.executeQuery();
            while (resSet.next() && processList.size() < maxFifoSize)
              {
                resultList.add(resSet.getString(1));
              }
            // This commit ends all work pending on the shared context connection, not only this
            // query, before the per-row reads start.
            connection.commit();
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);

            statementStep2 = connection.prepareStatement(SQL_LOAD_FIFO_LIST_STEP2);
            for (String identifier : resultList)
              {
                statementStep2.setString(1, identifier);
                resSetStep2 = statementStep2.executeQuery();
                if (resSetStep2.next())
                  {
                    byte[] dataObject = resSetStep2.getBytes(2);
                    String state = resSetStep2.getString(3);

                    // Erst nach einem Neustart scheduelen
                    if (state.equals(STATE_RESTART))
                      {
                        // The break ends the whole loop, so only entries before the first RESTART
                        // row are cached. For example, identifiers A (WAITING), B (RESTART) and C
                        // (WAITING) yield a list of [A].
                        break;
                      }

                    // Columns 1, 3, 4, 5 and 6 supply the identifier, state, owner node, process
                    // reference and token reference. Column 2 holds the serialized data read
                    // above.
                    processResult.add(convertToObject(resSetStep2.getString(1),
                      dataObject,
                      resSetStep2.getString(3),
                      resSetStep2.getString(4),
                      resSetStep2.getString(5),
                      resSetStep2.getString(6)));
                  }

                // Each result set is closed before the prepared statement runs again, and set to
                // null so the finally block does not close it twice.
                ResourceHelper.close(resSetStep2);
                resSetStep2 = null;
              }
            try
              {
                // Only the append is done under internalLock. The database reads run under
                // databaseLock alone.
                internalLock.lock();
                processList.addAll(processResult);
              } finally
              {
                internalLock.unlock();
              }
          } catch (SQLException sql)
          {
            // Clears the list on failure, so the next call reloads from the database instead of
            // keeping a partial head.
            processList.clear();
            throw new TechnicalException("failed to load fifo list entries from database", sql, true);
          } finally
          {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            ResourceHelper.close(resSetStep2);
            ResourceHelper.close(statementStep2);
          }
      }

    /**
     * Returns the head without removing it. It returns null while delivery is paused or when the
     * cache is empty, and it does not reload.
     */
    @Override
    public ProcessData peek() throws EpiBaseException
      {
        try
          {
            internalLock.lock();
            if (disableDelivery)
              {
                return null;
              }
            if (processList.isEmpty())
              return null;

            return processList.get(0);
          } finally
          {
            internalLock.unlock();
          }
      }

    /**
     * Linear search that compares process identifiers only. It returns the first matching index,
     * or -1 when there is none.
     */
    private int findIndexOfElement(List<ProcessData> processCollection, ProcessReference tokenReference)
      {
        String processID = tokenReference.getProcessIdentifier();
        for (int i = 0; i < processCollection.size(); i++)
          {
            String innerProcess = processCollection.get(i).getTokenReference().getProcessReference()
              .getProcessIdentifier();
            if (innerProcess.equals(processID))
              {
                return i;
              }
          }
        return -1;
      }

    /**
     * Changes the database row right away under databaseLock. The cached entry is removed and
     * scheduling re-enabled only if the transaction commits, so after a rollback the entry stays
     * at the head and scheduling stays blocked.
     */
    @Override
    public void releaseProcess(final ProcessReference processReference) throws EpiBaseException
      {
        lockDatabaseAccess();
        removeProcessReference(processReference.getProcessIdentifier());
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
          {
            public void close()
              {
                // 1: transaction committed
                if (getProtocollState() == STATE_COMMITTED)
                  {
                    int index = 0;
                    internalLock.lock();
                    try
                      {
                        index = findIndexOfElement(processList, processReference);
                        if (index >= 0)
                          {
                            processList.remove(index);
                          }
                        canSchedule = true;
                      } finally
                      {
                        internalLock.unlock();
                      }
                  }
              }
          });
      }

    /**
     * Reads the count from the database each time, so it includes rows beyond the cached page and
     * any RESTART rows.
     */
    @Override
    public int size() throws EpiBaseException
      {
        return getCacheSize();
      }

    /**
     * Sets the process's row on this node to RUNNING. If no row was updated, the row is gone or
     * belongs to another node, so the cache is cleared to force a reload and an exception is
     * thrown. On success, the data is flagged as running, and a rollback resets that flag and
     * re-enables scheduling.
     */
    @Override
    public void switchToRunning(final ProcessData processToStart) throws EpiBaseException
      {
        Connection connection = null;
        PreparedEnforcedStatement statement = null;
        String processID = processToStart.getTokenReference().getProcessReference().getProcessIdentifier();

        try
          {
            RuntimeContext runtimeContext = RuntimeContext.obtainContext();
            connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

            statement = new PreparedEnforcedStatement(connection, SQL_UPDATE_STATE);
            statement.setString(1, STATE_RUNNING);
            statement.setString(2, processID);
            statement.setString(3, BaseNodeData.getNodeId());
            if (statement.executeUpdate() == 0)
              {
                processList.clear();
                throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_switch_process_state_to_running")
                    + "list was modified", true);
              } else
              {
                processToStart.setRunning(true);
                RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
                  {
                    public void rollback()
                      {
                        processToStart.setRunning(false);
                        canSchedule = true;
                      }
                  });
              }
          } catch (SQLException sql)
          {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_switch_process_state_to_running"),
              sql,
              true);
          } finally
          {
            ResourceHelper.close(statement);
          }
        // Reached only when no exception was thrown. It blocks further scheduling until
        // releaseProcess commits or the switch rolls back.
        canSchedule = false;
      }

    /**
     * Must run before any other database method, because every query uses the model name taken
     * from this reference.
     */
    @Override
    public void init(ProcessModell processModell) throws EpiBaseException
      {
        this.modell = processModell.getReference();
      }

    /**
     * Lifecycle job that runs SQL_DEL_MOD with only the model name as parameter, so it is not
     * limited to this node.
     */
    public static class LifeCycleJobBaseUnDeploy extends LifeCycleJobBase
      {

        public LifeCycleJobBaseUnDeploy()
          {
            super();
          }

        public LifeCycleJobBaseUnDeploy(Reference<ProcessModell> processModell)
          {
            super(processModell, null, null, -1);
          }

        @Override
        public boolean executeJob(Reference<ProcessModell> modellReference,
                                  String deploymentstate,
                                  String deploymentUser) throws EpiBaseException
          {
            Connection connection = null;
            PreparedStatement statement = null;
            try
              {
                RuntimeContext runtimeContext = RuntimeContext.obtainContext();
                connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

                statement = connection.prepareStatement(SQL_DEL_MOD);
                statement.setString(1, modellReference.getQualifiedName().toString());

                statement.execute();
              } catch (SQLException sql)
              {
                throw new TechnicalException("failed to delete fifo list entries from database", sql, true);
              } finally
              {
                ResourceHelper.close(statement);
              }
            return false;
          }
      }

    /**
     * Always defers the cleanup to the scenario lifecycle manager through an undeploy job. Rows
     * stay in place until that job runs.
     */
    @Override
    public void freeAll(boolean isReDeploy) throws EpiBaseException
      {
        DeploymentService deploymentManager = ServiceRegistry.getServiceInstance("DeploymentService",
          DeploymentService.class);
        deploymentManager.getScenarioLifeCycleManager().registerLifeCycleJob(new LifeCycleJobBaseUnDeploy(modell));
      }

    /**
     * Holds databaseLock until the current transaction closes, whatever its outcome. Because the
     * lock is reentrant, the same thread may call this more than once, and each call registers its
     * own unlock.
     */
    private void lockDatabaseAccess() throws EpiBaseException
      {
        databaseLock.lock();
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
          {
            public void close()
              {
                databaseLock.unlock();
              }
          });
      }

    /**
     * Same pattern for externalLock: it is acquired now and released when the transaction closes.
     */
    @Override
    public void lockIt() throws EpiBaseException
      {
        externalLock.lock();
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
          {
            public void close()
              {
                externalLock.unlock();
              }
          });
      }

    /**
     * Only these three operation strings pause delivery. Any other operation leaves the list
     * untouched.
     */
    private boolean isDeliveryPaused(String operation)
      {
        if ("OPERATION_DACTIVATE".equals(operation)
            || "OPERATION_UNDEPLOY".equals(operation)
            || "OPERATION_REPLOY".equals(operation)) { return true; }
        return false;
      }

    /**
     * Pauses delivery for the rest of the transaction. When it closes, delivery and scheduling
     * resume, and the cached list is dropped only after a committed deactivation.
     */
    @Override
    public void onScenarioStateChange(final String operation) throws EpiBaseException
      {
        if (isDeliveryPaused(operation))
          {
            disableDelivery = true;
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
              {
                public void close()
                  {
                    internalLock.lock();
                    if (getProtocollState() == STATE_COMMITTED
                        && operation.equals("OPERATION_DACTIVATE"))
                      {
                        processList.clear();
                      }
                    canSchedule = true;
                    disableDelivery = false;
                    internalLock.unlock();
                  }
              });
          }
      }

    /**
     * Drops the cached head and resets both flags, so the next canScheduleNext reloads this node's
     * rows from the database.
     */
    @Override
    public void onClusterSwitchOccured(String fromNode)
      {
        // clear the cache
        internalLock.lock();
        processList.clear();
        internalLock.unlock();
        canSchedule = true;
        disableDelivery = false;
      }

    /**
     * Moving processes between nodes is not offered by this list. Both methods always throw.
     */
    @Override
    public void receivedProcessFromOtherNode(String processIdentifier) throws EpiBaseException
      {
        throw new TechnicalException("This operation is not supported", false);
      }

    @Override
    public void moveProcessToOtherNode(ProcessData processData) throws EpiBaseException
      {
        throw new TechnicalException("This operation is not supported", false);
      }

  }
