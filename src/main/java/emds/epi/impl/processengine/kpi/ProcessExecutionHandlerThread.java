/*
 * Runs in the background: it flushes per-process-model execution KPIs (count, total duration,
 * first and last run, min and max duration) from ProcessExecutionHandlerImpl into
 * ORC_PROCESS_EXECUTION every 2.5 seconds, and once more on shutdown. Each dirty entry gets its
 * own runtime context and transaction. The code first tries an additive UPDATE and calls
 * createKPIRecord only when no row matched. createKPIRecord takes a row lock on ORC_CLUSTER_LOCK,
 * then re-checks whether the row exists, so a row that another node inserted in the meantime is
 * updated rather than duplicated. Entries that fail are handed back to the handler so the next
 * cycle retries them.
 */
package emds.epi.impl.processengine.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.processengine.monitor.data.ProcessExecutionData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LogHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;

public class ProcessExecutionHandlerThread extends Thread {
	
	private ProcessExecutionHandlerImpl handlerImpl;
	/**
	 * Volatile so that a shutdown call from another thread is seen by the loop in run.
	 */
	private volatile boolean running = true;
	
	public ProcessExecutionHandlerThread(ProcessExecutionHandlerImpl handlerImpl) {
		this.handlerImpl = handlerImpl;
	}

	/**
	 * The loop is not interrupted, so it may finish its current sleep before it notices the flag;
	 * join waits up to 5 seconds for that. The final updateChangedRecords then runs on the calling
	 * thread and flushes whatever became dirty since the last cycle.
	 */
	public void shutdown() {
		running = false;
		try {
			join(5000);
			if (isAlive()) {
				LogHelper.logError("The Tcp-Worker-Thread didn't react to the stop request within 200 ms ");
			}
		} catch (InterruptedException e) {
			;
		}
		updateChangedRecords();
	}

	public void run() {
		while (running) {
			try {
				Thread.sleep(2500);
			} catch (InterruptedException e) {
				;
			}
			// Re-checked after the sleep so that no periodic flush starts once shutdown has been
			// requested; shutdown does the final flush itself.
			if (running) {
				updateChangedRecords();
			}
		}
	}
	
	private void updateChangedRecords() {
		List<ProcessExecutionData> dirtyData = handlerImpl.getListOfDirtyData();	
		for (ProcessExecutionData data: dirtyData) {
			// One context per entry, so a failing entry rolls back only its own changes and the
			// rest of the batch still commits.
			RuntimeContextHandle handle = RuntimeContext.createContext(false);
			try {
				saveProcessExecutionData(data);
				handle.commit();
			} catch (Exception e) {
				handle.rollback();
				LogHelper.logError("Faield to update kpi records",e);
				// The entry goes back to the handler, so its accumulated deltas are retried on the
				// next cycle instead of being lost.
				handlerImpl.addExecutionDataAfterError(data);
			} finally{
				handle.close();
			}
		}
	}
	
	
	
	private static final String SQL_EXISTS ="SELECT 1 FROM ORC_PROCESS_EXECUTION where ORC_PROCESS_MODEL = ? AND ORC_SCENARIO_ID = ?";
	private static final String SQL_INSERTDATA = "INSERT INTO ORC_PROCESS_EXECUTION"+
			" (ORC_PROCESS_MODEL,ORC_SCENARIO_ID,ORC_TOTAL_PROCESS_COUNT,ORC_TOTAL_PROCESS_DURATION,"+
			"ORC_FIRST_RUN,ORC_LAST_RUN,ORC_MIN_DURATION,ORC_MAX_DURATION)"+
			"	VALUES(?,?,?,?,?,?,?,?)";
	
	/**
	 * Counts and durations are added to the stored totals as deltas, while min and max are
	 * compared. Parameters 4/5 both carry the new minimum and 6/7 the new maximum. For example, a
	 * stored minimum of 300 with a new minimum of 120 becomes 120, and a new minimum of 500 leaves
	 * 300.
	 */
	private static final String SQL_UPDATEDATA = "UPDATE ORC_PROCESS_EXECUTION"+ 
			" SET ORC_TOTAL_PROCESS_COUNT = ORC_TOTAL_PROCESS_COUNT + ?," +
			" ORC_TOTAL_PROCESS_DURATION = ORC_TOTAL_PROCESS_DURATION + ?," +
			" ORC_LAST_RUN = ?," +
			" ORC_MIN_DURATION = (CASE WHEN ? < ORC_MIN_DURATION THEN ? ELSE ORC_MIN_DURATION END),"+
			" ORC_MAX_DURATION = (CASE WHEN ? > ORC_MAX_DURATION THEN ? ELSE ORC_MAX_DURATION END)"+
			" WHERE ORC_PROCESS_MODEL = ? AND ORC_SCENARIO_ID = ?";
		
	
	/**
	 * This no-op self-update changes nothing but locks the row. It holds the lock until the
	 * surrounding transaction commits or rolls back, which serializes concurrent inserts of KPI
	 * rows.
	 */
	private static final String SQL_LOCK_KPI = "UPDATE ORC_CLUSTER_LOCK SET ORC_LOCK_NAME = ORC_LOCK_NAME where ORC_LOCK_NAME = 'KPIDATA' and ORC_LOCK_SCENARIO = 'GLOBAL'";
	
	
	private void saveProcessExecutionData(ProcessExecutionData processData) throws SQLException,EpiBaseException {		
		Connection connection = null;
		PreparedStatement updateStatement = null;
		
		try {
			
			connection = (Connection)RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",Connection.class);
			// executeUpdate returns the number of matched rows; zero means no row exists yet for
			// this model and scenario.
			if (updateKPIRecord(connection, processData) <1 ) {
					createKPIRecord(connection, processData);
			} 
		} finally {
			ResourceHelper.close(updateStatement);
		}
	}
	
	
	/**
	 * Null stays null and an existing Timestamp is returned unchanged. Any other Date becomes a
	 * Timestamp with the same millisecond value.
	 */
	public static Timestamp adjust(Date date) {
		if (date == null) {
			return null;
		} else if(date instanceof Timestamp){
			return (Timestamp)date;
		} else {
			return new Timestamp(date.getTime());
		}
	}
	
	
	private int updateKPIRecord(Connection connection, ProcessExecutionData processData) throws SQLException{
		PreparedStatement updateStatement = null;
		
		try {
			updateStatement = connection.prepareStatement(SQL_UPDATEDATA);
			
			updateStatement.setLong(1, processData.getTotalCount());
			updateStatement.setLong(2, processData.getTotalDuration());
			updateStatement.setTimestamp(3, adjust(processData.getLastRun()));
			updateStatement.setLong(4, processData.getMinDuration());
			updateStatement.setLong(5, processData.getMinDuration());
			updateStatement.setLong(6, processData.getMaxDuration());
			updateStatement.setLong(7, processData.getMaxDuration());
			updateStatement.setString(8, processData.getProcessModelID());
			updateStatement.setString(9, processData.getScenarioID().getScenario());
			
			
			return updateStatement.executeUpdate();
		} finally {
			ResourceHelper.close(updateStatement);
		}
	}
	
	
	/**
	 * Parses the process model as a QName in "{namespace}local" form and returns the namespace up
	 * to its first colon. For example, "{scen1:models}Order" yields "scen1". The namespace must
	 * contain a colon, because an indexOf of -1 makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public String extractScenarioID( ProcessEvent processEvent) {
		QName modellId = QName.valueOf(processEvent.getProcessModell());
		return modellId.getNamespaceURI().substring(0,modellId.getNamespaceURI().indexOf(':'));
	}
	
	
	private void createKPIRecord(Connection connection, ProcessExecutionData processData) throws SQLException{
		PreparedStatement createStatement = null;
		PreparedStatement existsStatement = null;
		PreparedStatement lockStatement = null;
		ResultSet resSet =null;
		
		try {
			// The lock must come before the existence check, so that no other transaction can
			// insert between the check and the insert.
			lockStatement = connection.prepareStatement(SQL_LOCK_KPI);
			lockStatement.executeUpdate();
			
			existsStatement = connection.prepareStatement(SQL_EXISTS);			
			existsStatement.setString(1, processData.getProcessModelID());
			existsStatement.setString(2, processData.getScenarioID().getScenario());
			resSet = existsStatement.executeQuery();
			
			if (!resSet.next()) {
				// no entry is in DB -> insert
				// else it should have been written by one of the nodes ....
				createStatement = connection.prepareStatement(SQL_INSERTDATA);
				createStatement.setString(1, processData.getProcessModelID());
				createStatement.setString(2, processData.getScenarioID().getScenario());
				createStatement.setLong(3, processData.getTotalCount());
				createStatement.setLong(4, processData.getTotalDuration());
				createStatement.setTimestamp(5, adjust(processData.getFirstRun()));
				createStatement.setTimestamp(6, adjust(processData.getLastRun()));
				createStatement.setLong(7, processData.getMinDuration());
				createStatement.setLong(8, processData.getMaxDuration());
				createStatement.executeUpdate();
			} else {
				// A row appeared after the first UPDATE found none, so the deltas are applied to
				// that row instead of inserting a duplicate.
				updateKPIRecord(connection, processData);
			}
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(createStatement);
			ResourceHelper.close(existsStatement);
			ResourceHelper.close(lockStatement);
		}
	}

}
