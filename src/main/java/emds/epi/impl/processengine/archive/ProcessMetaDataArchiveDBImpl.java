/*
 * Keeps archived process metadata in the database behind the "archive" connection of the
 * registered RuntimeDatabaseService, and keeps per-scenario finished and aborted counts next to
 * it. Storing or removing a process first commits its row changes and then hands a +1 or -1
 * ScenarioStateInfo delta to the ArchiveOverviewHandler singleton, which startup wires to this
 * object. writeProcessOverview applies such a delta to the overview table with an
 * update-or-insert, and rebuildProcessOverview recomputes every count from the process rows. The
 * age-based cleanup methods delete in repeated committed passes, and getProcessesToClearStatistic
 * reports negative per-scenario counts for a cutoff. Each public method that touches the database
 * obtains its own connection, releases it in a finally block, and turns an SQLException into a
 * TechnicalException after a rollback attempt.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ArchiveScenarioInfo;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.monitor.data.BusinessEventEntry;
import emds.epi.decl.server.processengine.monitor.data.BusinessKeyEntry;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Duration;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.DeleteStatementFactory;
import emds.util.jdbc.PreparedEnforcedStatement;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the archive interface using the database as storage for the process information.
 */
public class ProcessMetaDataArchiveDBImpl implements MetaDataArchive {
    /**
     * Statements are resolved once, when the class loads, each by a key made of the fully
     * qualified class name plus the field name. The parameter indexes bound in the methods below
     * must agree with the text the repository returns for that key.
     */
    private static final String SQL_CHECK_PROCESS_INFO = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_CHECK_PROCESS_INFO");
    private static final String SQL_STORE_PROCESS_INFO = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_STORE_PROCESS_INFO");
    private static final String SQL_BUSINESS_KEY = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_BUSINESS_KEY");
    private static final String SQL_BUS_EVENT = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_BUS_EVENT");
    private static final String SQL_SELECT_CLEAR_PROC = SQLStatementRepository
            .get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_SELECT_CLEAR_PROC");
    private static final String SQL_SELECT_ARCHIVE_INFO_PROC =
            SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_SELECT_ARCHIVE_INFO_PROC");

    private static final String SQL_DEL_BUS_EVENT = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_DEL_BUS_EVENT");
    private static final String SQL_DEL_BUS_KEY = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_DEL_BUS_KEY");
    private static final String SQL_DEL_PROCESS_STATE = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_DEL_PROCESS_STATE");
    private static final String SQL_SELECT_CLEAR_MSG =
            SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_SELECT_CLEAR_MSG");

    private static final String SQL_UPDATE_ARC_OVERVIEW =
            SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_UPDATE_ARC_OVERVIEW");
    private static final String SQL_INSERT_ARC_OVERVIEW =
            SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_INSERT_ARC_OVERVIEW");
    private static final String SQL_SELECT_ARC_OVERVIEW =
            SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_SELECT_ARC_OVERVIEW");
    private static final String SQL_RECOMPUTE_OVERVIEW = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_RECOMPUTE_OVERVIEW");
    private static final String SQL_RESET_OVERVIEW = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_RESET_OVERVIEW");

    private static final String SQL_RECOMPUTE_OVERVIEW_DELTA = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessMetaDataArchiveDBImpl.SQL_RECOMPUTE_OVERVIEW_DELTA");
    /**
     * Deletion order used by removeProcessFromArchive: business events, then business keys, then
     * the process state row. Every statement binds the process identifier as its only parameter.
     */
    private static String[] delStatments = new String[] {SQL_DEL_BUS_EVENT, SQL_DEL_BUS_KEY, SQL_DEL_PROCESS_STATE };


    /**
     * Serves the lazy process listing and the business-key lookups, and owns the caches that
     * invalidateCaches clears; one is created per instance.
     */
    private DatabaseArchiveQueryManager queryManager;
     /**
      * Base directory passed to every ArchiveMetaData built by getArchiveInfo, together with the
      * sub-directory read from the database.
      */
     private File processArchive;


    public ProcessMetaDataArchiveDBImpl(File processArchive) {
        super();
        queryManager = new DatabaseArchiveQueryManager();
        this.processArchive = processArchive;
    }


    @Override
    public void invalidateCaches() {
        // Only the query manager is told; no other member of this class holds cached data.
        queryManager.invalidateCaches();
    }


    @Override
    public ArchiveMetaData getArchiveInfo (String processIdentifier) throws EpiBaseException {
        // Looks the process up by identifier; column 1 is the sub-directory and column 2 the
        // archive timestamp. Returns null when no row matches, so callers must treat null as "not
        // in the archive".
        RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance ("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resSet = null;
        try {
            connection = service.getConnection ("archive");
            statement = connection.prepareStatement(SQL_SELECT_ARCHIVE_INFO_PROC);
            statement.setString(1, processIdentifier);
            resSet = statement.executeQuery();
            if (!resSet.next()) {
                return null;
            }
            else {
                String subdir = resSet.getString(1);
                Timestamp archiveTimestamp  = resSet.getTimestamp(2);
                return new ArchiveMetaData (processArchive, subdir, archiveTimestamp);
            }
        }
        catch (SQLException sql) {
            // The rollback ends any transaction the failed query opened before the connection goes
            // back to the service. A failure of the rollback itself is ignored, so the original
            // SQLException is the one reported; the other methods follow the same pattern.
            try {
                connection.rollback();
            }
            catch (SQLException internal) {

            }
            throw new TechnicalException ("Failed to find archive information for process", sql, true);
        }
        finally {
            ResourceHelper.close (resSet);
            ResourceHelper.close (statement);
            // Runs on the early null return as well, so the connection is released on every path.
            service.releaseConnection (connection);
        }

    }


    /**
     * Values stored in a ScenarioStateInfo delta: 0 leaves a counter as it is, +1 counts an
     * archived process, and -1 uncounts a removed one.
     */
    static final int LEAVE_VALUE_UNCHANGED = 0;
    static final int INCREMENT_VALUE = 1;
    static final int DECREMENT_VALUE = -1;


    /**
     * Applies deltaProcessed and deltaAborted to the scenario's overview row inside the caller's
     * transaction and leaves committing to the caller. When the update matches no row, a row is
     * inserted with the deltas bound as its values. For example, a first delta of (+1, 0) for
     * scenario S inserts S with 1 and 0.
     */
    private void intUpdateOverview (Connection connection, String scenarioId, int deltaProcessed, int deltaAborted) throws SQLException {

        PreparedEnforcedStatement statementUpdate = null;
        PreparedEnforcedStatement statementInsert = null;
        try {
            statementUpdate = new PreparedEnforcedStatement(connection, SQL_UPDATE_ARC_OVERVIEW);
            statementUpdate.setInt(1, deltaProcessed);
            statementUpdate.setInt(2, deltaAborted);
            statementUpdate.setString(3, scenarioId);
                // An update count of 0 is the only signal that the row is missing. The parameter
                // order differs between the two statements: the update takes the values and then
                // the scenario, the insert takes the scenario and then the values.
                if (statementUpdate.executeUpdate() == 0) {
                    statementInsert = new PreparedEnforcedStatement(connection, SQL_INSERT_ARC_OVERVIEW);
                    statementInsert.setString(1, scenarioId);
                    statementInsert.setInt(2, deltaProcessed);
                    statementInsert.setInt(3, deltaAborted);
                    statementInsert.executeUpdate();
                }
        }
        finally {
            ResourceHelper.close(statementUpdate);
            ResourceHelper.close(statementInsert);
        }
    }


    /* (non-Javadoc)
     * @see emds.epi.impl.processengine.archive.MetaDataArchive#getMessagesToClear(emds.util.Duration, int)
     */
    @Override
    public List<String> getMessagesToClear (Duration duration, int count) throws EpiBaseException {
        // Binds the cutoff "now minus duration" and returns at most count values from column 1, in
        // query order. For a 7-day duration the cutoff is the current time minus 604,800,000 ms. A
        // count of 0 or less yields an empty list.
        RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance ("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resSet = null;
        List<String> result = new ArrayList<>();
        try {
            connection = service.getConnection ("archive");
            statement = connection.prepareStatement(SQL_SELECT_CLEAR_MSG);
            statement.setTimestamp (1, new Timestamp(System.currentTimeMillis() - duration.getMillis()));
            resSet = statement.executeQuery();
            // next() is evaluated before the size test, so once count entries are held the cursor
            // moves one more row before the loop ends; that row is not used.
            while (resSet.next() && result.size() < count) {
                result.add (resSet.getString(1));
            }
            return result;
        }
        catch (SQLException sql) {
            try {
                connection.rollback();
            }
            catch (SQLException internal) {

            }
            throw new TechnicalException ("Failed to find archive records for deletion", sql, true);
        }
        finally {
            ResourceHelper.close (resSet);
            ResourceHelper.close (statement);
            service.releaseConnection (connection);
        }
    }


    @Override
    public void removeProcessFromArchive (ProcessInfo processInfo) throws EpiBaseException {
        RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance ("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;

        PreparedStatement statement = null;

        // The scenario delta is built up front but published only after the commit succeeds.
        ScenarioStateInfo scenarioInfo = new ScenarioStateInfo (processInfo.getScenarioID());

        try {
            connection = service.getConnection ("archive");

            // Each statement is closed and set to null right after use, so the finally block
            // closes only the statement still in flight when a failure occurs.
            for (String statment : delStatments) {
                statement = connection.prepareStatement (statment);
                statement.setString(1, processInfo.getProcessID());
                statement.executeUpdate();
                ResourceHelper.close (statement);
                statement = null;
            }

            // A state equal to the ordinal of FINISH_PROCESS was counted as finished; any other
            // state was counted as aborted. So exactly one counter gets the -1.
            if (processInfo.getState() == EventActionsProcess.FINISH_PROCESS.ordinal()) {
                scenarioInfo.setFinished (DECREMENT_VALUE);
                scenarioInfo.setAborted (LEAVE_VALUE_UNCHANGED);
            }
            else {
                scenarioInfo.setFinished(LEAVE_VALUE_UNCHANGED);
                scenarioInfo.setAborted(DECREMENT_VALUE);
            }

            // The deletes become permanent before the overview is touched. If the commit fails, no
            // delta is queued and the counts stay as they were. The delta is handed to the handler
            // outside this transaction.
            connection.commit();

            ArchiveOverviewHandler.getInstance().updateArchiveOverview (scenarioInfo);            
        }
        catch (SQLException sql) {
           try { 
               connection.rollback();
           }
           catch (SQLException internal) {
               
           }
            throw new TechnicalException ("Failed to find archive records for deletion", sql, true);
        }
        finally {
            ResourceHelper.close (statement);
            service.releaseConnection (connection);
        }
    }


    /* (non-Javadoc)
     * @see emds.epi.impl.processengine.archive.MetaDataArchive#rebuildProcessOverview()
     */
    @Override
    public void rebuildProcessOverview() throws EpiBaseException {
        // Reads rows of count (column 1), state (column 2) and scenario (column 3), empties the
        // overview table, and then feeds the counts back to the handler as deltas, so the totals
        // are built up again from zero.
        RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance ("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resSet = null;
        List<ScenarioStateInfo> data = new ArrayList<>();
        boolean handlerStopped = false;

        try {
           connection = service.getConnection ("archive");
           statement = connection.prepareStatement(SQL_RECOMPUTE_OVERVIEW);
           resSet = statement.executeQuery();
           while (resSet.next()) {
                // Builds one ScenarioStateInfo per result row, so a scenario that appears with
                // several states gets several entries. For example, (40, finished, S) and (3,
                // other, S) become the separate deltas (40, 0) and (0, 3).
                ScenarioStateInfo info = new ScenarioStateInfo (resSet.getString(3));
               if (resSet.getInt(2) == EventActionsProcess.FINISH_PROCESS.ordinal()) {
                   info.setFinished(resSet.getInt(1));
                   info.setAborted(0);
               }
               else {
                   info.setFinished(0);
                   info.setAborted (resSet.getInt(1));
               }
               data.add (info);
           }

           // The query resources are closed and set to null before the variables are reused, so
           // the finally block does not close them again.
           ResourceHelper.close (resSet);
           resSet = null;
           ResourceHelper.close (statement);
           statement = null;
           // The overview handler is stopped before the table is reset so no queued delta is
           // written between the reset and the rebuilt totals; it is restarted after the
           // reset has been committed, or when the rebuild fails.
           ArchiveOverviewHandler.getInstance().shutdown(false);
           handlerStopped = true;

           statement = connection.prepareStatement(SQL_RESET_OVERVIEW);
           statement.executeUpdate();

           ResourceHelper.close (statement);
           statement = null;

           connection.commit();
           // The handler restarts only after the reset is committed, so the queued totals follow
           // the emptied table; forceUpdate is then invoked on the handler.
           ArchiveOverviewHandler.restartProcessing (this);
           // Cleared before the totals are queued, so the catch block below does not restart the
           // handler a second time.
           handlerStopped = false;
           ArchiveOverviewHandler.getInstance().updateArchiveOverview(data);
           ArchiveOverviewHandler.getInstance().forceUpdate();
        }
        catch (SQLException sql) {
            try {
                connection.rollback();
            }
            catch (SQLException internal) {
                
            }
            // The handler is restarted on failure only if this call stopped it; a failure during
            // the first query leaves it running untouched.
            if (handlerStopped) {
                ArchiveOverviewHandler.restartProcessing (this);
            }
            throw new TechnicalException ("Failed to recompute lta statistic", sql, true);
        }
        finally {
            ResourceHelper.close (resSet);
            ResourceHelper.close (statement);
            service.releaseConnection (connection);
        }
    }


    /**
     * Deletes matching rows from one table in repeated passes of the delete built by
     * DeleteStatementFactory with a limit of 1000. It commits after each pass, stops at the first
     * pass that deletes nothing, and returns the total. For example, if 2,500 rows match and each
     * pass removes at most 1,000, the passes remove 1000, 1000, 500 and 0 rows, commit four times
     * and return 2,500.
     */
    private int executeClearStatement (Connection connection, String tableName, String condition, Timestamp timestamp, int batchSize) throws SQLException {
            PreparedStatement statement = DeleteStatementFactory.createLimitedDeleteStatement(connection, tableName, condition, 1000);
            // The value -1 only forces the first pass; it is never added to overallCount.
            int countOfDeleted = -1;
            int overallCount = 0;
            try {
                statement.setTimestamp(1, timestamp);
                while (countOfDeleted != 0) {
                    countOfDeleted =  statement.executeUpdate();
                    overallCount +=countOfDeleted;
                    // Committing per pass keeps each transaction to one batch. Rows removed by
                    // earlier passes stay deleted even if a later pass fails and the caller rolls
                    // back.
                    connection.commit();
                 }
                 return overallCount;
            }
            finally {
                ResourceHelper.close(statement);
            }
    }


    @Override
    public int deleteProcessOlderThen (long baseTime, Duration duration, int batchSize)  throws EpiBaseException {
        // Deletes process archive rows against the cutoff baseTime minus duration. For example, a
        // baseTime of 86,400,000 with a one-hour duration gives a cutoff of 82,800,000 ms. Tables
        // are cleared one after another, each to completion, and only the count from
        // ORC_LTA_PROCESS_STATE is returned.
        RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance ("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;
        int result = 0;
        try {
            connection = service.getConnection ("archive");
            Timestamp timeStamp = new Timestamp (baseTime - duration.getMillis());

            // Because every pass commits, a failure in a later table leaves the earlier tables
            // already cleared.
            executeClearStatement(connection, "ORC_LTA_PROCESS_DATA", "PRS_ARCHIVE_DATE < ?", timeStamp, batchSize);
            result = executeClearStatement(connection, "ORC_LTA_PROCESS_STATE", "PRS_ARCHIVE_DATE < ?", timeStamp, batchSize);
            executeClearStatement(connection, "ORC_LTA_PROCESS_EXT_BSNS_KEYS", "PEK_ARCHIVE_DATE < ?", timeStamp, batchSize);
            executeClearStatement(connection, "ORC_LTA_PROCESS_BUS_EVENT", "LPB_ARCHIVE_DATE < ?", timeStamp, batchSize);

            return result;
        }
        catch (SQLException sql) {
            try {
                connection.rollback();
            }
            catch (SQLException internal) {
                
            }
            throw new TechnicalException ("Failed to find archive records for deletion", sql, true);
        }
        finally {            
            service.releaseConnection (connection);
        }
    }


    /* (non-Javadoc)
     * @see emds.epi.impl.processengine.archive.MetaDataArchive#getProcessesToClearStatistic(long, emds.util.Duration)
     */
    @Override
    public List<ScenarioStateInfo> getProcessesToClearStatistic (long baseTime, Duration duration)  throws EpiBaseException {
        // Computes negative per-scenario counts for the cutoff baseTime minus duration, reading
        // count, state and scenario from SQL_RECOMPUTE_OVERVIEW_DELTA.
        RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance ("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;

        PreparedStatement statement = null;
        ResultSet resSet = null;
        Map<String, ScenarioStateInfo> statistic = new HashMap<>();


        try {
            Timestamp timeStamp = new Timestamp (baseTime - duration.getMillis());
            connection = service.getConnection ("archive");


            statement = connection.prepareStatement (SQL_RECOMPUTE_OVERVIEW_DELTA);
            statement.setTimestamp(1, timeStamp);
            resSet = statement.executeQuery();
            while (resSet.next()) {
                String scenarioID = resSet.getString(3);
                // The map merges all rows of one scenario into a single record.
                if (!statistic.containsKey(scenarioID)) {
                    statistic.put(scenarioID, new ScenarioStateInfo (scenarioID));
                }
                ScenarioStateInfo record = statistic.get(scenarioID);

                // A finished row sets the finished value to its negated count. Every other state
                // adds its negated count to aborted. For example, rows (3, A, S) and (4, B, S),
                // where neither A nor B is FINISH_PROCESS, leave S with aborted -7.
                if (resSet.getInt(2) == EventActionsProcess.FINISH_PROCESS.ordinal()) {
                    record.setFinished(DECREMENT_VALUE * resSet.getInt(1));
                }
                else {
                    record.setAborted(record.getAborted() + DECREMENT_VALUE * resSet.getInt(1));
                }

            }

            // The commit ends the read transaction before the connection is released.
            connection.commit();

            // The order of the returned list follows HashMap iteration and is not defined.
            return new ArrayList<>(statistic.values());
        }
        catch (SQLException sql) {
            try {
                connection.rollback();
            }
            catch (SQLException internal) {
                
            }
            throw new TechnicalException ("Failed to recompute lta delta statistic", sql, true);
        }
        finally {
            ResourceHelper.close (resSet);
            ResourceHelper.close (statement);
            service.releaseConnection (connection);

        }
    }


    @Override
    public int deleteMessageStoresOlderThen (Duration duration, int batchSize) throws EpiBaseException {
        // Clears the message store tables against the cutoff "now minus duration", in the fixed
        // order: data, page, message, list data, list. The returned number is the rows removed
        // from ORC_LTA_MESSAGE, whose condition compares MES_LEASE_TIME rather than an archive
        // time column.
        RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance ("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;
        int result = 0;
        try {
            connection = service.getConnection ("archive");
            Timestamp timeStamp = new Timestamp (System.currentTimeMillis() - duration.getMillis());

            executeClearStatement (connection, "ORC_LTA_MESSAGE_DATA", "MES_ARCHIVE_TIME < ?", timeStamp, batchSize);
            executeClearStatement (connection, "ORC_LTA_MESSAGE_PAGE", "MPA_ARCHIVE_TIME < ?", timeStamp, batchSize);
            result = executeClearStatement (connection, "ORC_LTA_MESSAGE", "MES_LEASE_TIME < ?", timeStamp, batchSize);

            executeClearStatement (connection, "ORC_LTA_MESSAGE_LIST_DATA", "MLI_ARCHIVE_TIME < ?", timeStamp, batchSize);
            executeClearStatement (connection, "ORC_LTA_MESSAGE_LIST", "MLI_ARCHIVE_TIME < ?", timeStamp, batchSize);
            return result;
        }
        catch (SQLException sql) {
            try {
                connection.rollback();
            }
            catch (SQLException internal) {
                
            }
            throw new TechnicalException ("Failed to find archive records for deletion", sql, true);
        }
        finally {
            service.releaseConnection (connection);
        }
    }


    /* (non-Javadoc)
     * @see emds.epi.impl.processengine.archive.MetaDataArchive#getProcessToClear(emds.util.Duration, int)
     */
    @Override
    public List<ProcessInfo> getProcessToClear (Duration duration, int count) throws EpiBaseException {
        // Binds the cutoff "now minus duration" and turns up to count rows into ProcessInfo
        // objects. Each is built from column 1 (string), column 2 (string), column 3 (int) and
        // column 4 (string).
        RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance ("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;

        PreparedStatement statement = null;
        ResultSet resSet = null;
        List<ProcessInfo> result = new ArrayList<>();
        try {
            connection = service.getConnection ("archive");
            statement = connection.prepareStatement(SQL_SELECT_CLEAR_PROC);
            statement.setTimestamp (1, new Timestamp(System.currentTimeMillis() - duration.getMillis()));
            resSet = statement.executeQuery();
            while (resSet.next() && result.size() < count) {
                result.add (new ProcessInfo(
                        resSet.getString(1), resSet.getString(2),
                        resSet.getInt(3), resSet.getString(4)));
            }
            return result;
        }
        catch (SQLException sql) {
            try {
                connection.rollback();
            }
            catch (SQLException internal) {
                
            }
            throw new TechnicalException ("Failed to find archive records for deletion", sql, true);
        }
        finally {
            ResourceHelper.close (resSet);
            ResourceHelper.close (statement);
            service.releaseConnection (connection);
        }
    }


    /**
     * Binds a nullable Date: null becomes SQL NULL typed as TIMESTAMP, and any other value becomes
     * a Timestamp with the same millisecond value.
     */
    private static void setTimestamp (PreparedStatement stmt, int parameterIndex, Date date) throws SQLException {
        if (date == null) {
            stmt.setNull(parameterIndex, java.sql.Types.TIMESTAMP);
        }
        else {
            stmt.setTimestamp(parameterIndex, new Timestamp(date.getTime()));
        }
    }


    @Override
    public void storeProcessInformation (MonitorProcessInfo processInfo, List<BusinessKeyEntry> businessEntry, long archiveTime,
        List<BusinessEventEntry> busEvent, ArchiveMetaData archiveInfo) throws EpiBaseException {
        // Writes one process, its business keys and its events in a single transaction, then
        // queues a +1 delta for its scenario after the commit. businessEntry, busEvent and
        // archiveInfo are dereferenced without null checks; empty lists simply store no key or
        // event rows.
        RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance ("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;

        PreparedStatement stmtProcessInfo = null;
        PreparedStatement stmtBusinessKey = null;
        PreparedStatement stmtBusEvent = null;
        PreparedStatement stmtCheckProc = null;

        ScenarioStateInfo info = new ScenarioStateInfo (processInfo.getScenarioID().getScenario());
        ResultSet resSet = null;

        try {
            connection = service.getConnection ("archive");

            stmtCheckProc = connection.prepareStatement (SQL_CHECK_PROCESS_INFO);

            stmtCheckProc.setString (1, processInfo.getProcessID().getProcessIdentifier());
            resSet = stmtCheckProc.executeQuery();
            // A process whose identifier is already present is skipped without writing or
            // counting, so archiving the same identifier twice changes nothing. Nothing is
            // committed on this path, and the finally block still closes and releases everything.
            if (resSet.next()) {
                return;
            }

            stmtProcessInfo = connection.prepareStatement (SQL_STORE_PROCESS_INFO);

            stmtProcessInfo.setString (1, processInfo.getProcessID().getProcessIdentifier());
            stmtProcessInfo.setString (2, processInfo.getProcessModelID());
            setTimestamp (stmtProcessInfo, 3, processInfo.getStartTime());
            setTimestamp (stmtProcessInfo, 4, processInfo.getEndTime());
            stmtProcessInfo.setInt (5, processInfo.getProcessState());
            stmtProcessInfo.setString (6, processInfo.getBusinessKey());
            stmtProcessInfo.setString (7, processInfo.getScenarioID().getScenario());
            stmtProcessInfo.setString (8, processInfo.getRootToken());
            stmtProcessInfo.setString (9, processInfo.getProcessName());
            stmtProcessInfo.setString (10, processInfo.getVersionTag());
            setTimestamp (stmtProcessInfo, 11, processInfo.getCreateTime());
            // Parameters 3, 4 and 11 may become NULL through setTimestamp, while the archive time
            // is always set. The same archiveTime is also stamped on every key and event row.
            stmtProcessInfo.setTimestamp(12, new Timestamp(archiveTime));
            stmtProcessInfo.setString (13, archiveInfo.getSubDirectory());

            stmtProcessInfo.execute();

            stmtBusinessKey = connection.prepareStatement (SQL_BUSINESS_KEY);

            for (BusinessKeyEntry entry : businessEntry) {
                stmtBusinessKey.setString(1, processInfo.getProcessID().getProcessIdentifier());
                stmtBusinessKey.setString(2, entry.getKeyName());
                stmtBusinessKey.setString(3, entry.getKeyValue());
                stmtBusinessKey.setTimestamp(4, new Timestamp(archiveTime));
                stmtBusinessKey.execute();
            }

            stmtBusEvent = connection.prepareStatement (SQL_BUS_EVENT);
            // Events are numbered from 1 in list order; for example, three events get positions 1,
            // 2 and 3.
            int pos = 1;
            for (BusinessEventEntry entry : busEvent) {
                stmtBusEvent.setString(1, processInfo.getProcessID().getProcessIdentifier());
                stmtBusEvent.setInt (2, pos++);
                stmtBusEvent.setString (3, entry.getExternalElement());
                stmtBusEvent.setString (4, entry.getType());
                stmtBusEvent.setString (5, entry.getGroup());
                stmtBusEvent.setBoolean (6, entry.isThrowing());
                stmtBusEvent.setTimestamp(7, new Timestamp (archiveTime));
                stmtBusEvent.execute();
           }


           // Uses the same FINISH_PROCESS test as removeProcessFromArchive, so the counter
           // incremented here is the one a removal of the same state decrements.
           if (processInfo.getProcessState() == EventActionsProcess.FINISH_PROCESS.ordinal()) {
               info.setFinished(INCREMENT_VALUE);
               info.setAborted(LEAVE_VALUE_UNCHANGED);
           }
           else {
               info.setFinished(LEAVE_VALUE_UNCHANGED);
               info.setAborted(INCREMENT_VALUE);
           }

        // The overview delta is queued only after the rows are committed, so a rollback never
        // leaves the counts ahead of the stored rows.
        connection.commit();
        ArchiveOverviewHandler.getInstance().updateArchiveOverview (info);
        }
        catch (SQLException sql) {
            try {
                connection.rollback();
            }
            catch (SQLException internal) {
                
            }
            
            throw new TechnicalException ("Failed to store process information in archive", sql, true);
        }
        finally {
            ResourceHelper.close (resSet);
            ResourceHelper.close (stmtProcessInfo);
            ResourceHelper.close (stmtBusinessKey);
            ResourceHelper.close (stmtCheckProc);
            ResourceHelper.close(stmtBusEvent); 
            service.releaseConnection (connection);
        }
    }

    @Override
    public LazyMonitorProcessData getProcessInfosLazy(
            ProcessFilter filterObject, LazyDataFilter dataFilter, int size,
            int start) throws EpiBaseException {

        // Paging and filtering are done entirely by the query manager; size and start are passed
        // through unchanged.
        return queryManager.getProcessInfosLazy (filterObject, dataFilter, size, start);
    }

    /* (non-Javadoc)
     * @see emds.epi.impl.processengine.archive.MetaDataArchive#getScenarioInfo()
     */
    @Override
    public Map<String, ArchiveScenarioInfo> getScenarioInfo() throws EpiBaseException {

        // Reads the overview table as it stands: column 1 is the scenario, column 2 processed and
        // column 3 aborted, keyed by the scenario identifier. If two rows share a scenario, the
        // later one wins.
        RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance ("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;

        PreparedStatement statement = null;
        ResultSet resSet = null;
        Map<String, ArchiveScenarioInfo> result = new HashMap<>();
        try {
            connection = service.getConnection ("archive");
            statement = connection.prepareStatement(SQL_SELECT_ARC_OVERVIEW);
            resSet = statement.executeQuery();

            while (resSet.next()) {
                ArchiveScenarioInfo info = new ArchiveScenarioInfo (resSet.getString(1));
                info.setProcessed (resSet.getInt(2));
                info.setAborted (resSet.getInt(3));
                result.put(info.getScenarioID(), info);
            }
            return result;
        }
        catch (SQLException sql) {
            try {
                connection.rollback();
            }
            catch (SQLException internal) {
                
            }
            throw new TechnicalException ("Failed to load scenario overview", sql, true);
        }
        finally {
            ResourceHelper.close (resSet);
            ResourceHelper.close (statement);
            service.releaseConnection (connection);
        }
    }


    /* (non-Javadoc)
     * @see emds.epi.impl.processengine.archive.MetaDataArchive#getAllBusinessKeyValues(java.lang.String, java.lang.String)
     */
    @Override
    public List<String> getAllBusinessKeyValues (String businessKey, String value) throws EpiBaseException {
        // Lookup and any caching are handled by the query manager.
        return queryManager.getAllBusinessKeyValues (businessKey, value);
    }


    /* (non-Javadoc)
     * @see emds.epi.impl.processengine.archive.MetaDataArchive#getAllBusinessKeys(emds.epi.decl.basedata.ScenarioIdentifier)
     */
    @Override
    public List<String> getAllBusinessKeys (ScenarioIdentifier scenarioID) throws EpiBaseException {
        return queryManager.getAllBusinessKeys(scenarioID);
    }


    @Override
    public void writeProcessOverview (ScenarioStateInfo deltaOverview) throws EpiBaseException {
        // Applies one ScenarioStateInfo delta to the overview table in its own transaction:
        // finished goes to the processed column and aborted to the aborted column. On failure the
        // update-or-insert is rolled back and a TechnicalException is thrown.
        RuntimeDatabaseService service = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance ("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;
        try {
            connection = service.getConnection ("archive");
            intUpdateOverview(connection, deltaOverview.getScenarioIdentifier(), deltaOverview.getFinished(), deltaOverview.getAborted());
            connection.commit();
        }
        catch (SQLException sql) {
            try {
                connection.rollback();
            }
            catch (SQLException internal) {

            }
            throw new TechnicalException ("Failed update statistics  of process overview table", sql, true);
        }
        finally {
            service.releaseConnection (connection);
        }

    }

    @Override
    public void startup() {
        // Passes this instance to the overview handler singleton, just as restartProcessing does
        // in rebuildProcessOverview.
        ArchiveOverviewHandler.getInstance().initAndStart(this);

    }

    @Override
    public void shutdown() {
        // Stops the handler with true, whereas rebuildProcessOverview stops it with false before
        // its reset.
        ArchiveOverviewHandler.getInstance().shutdown(true);
    }

}
