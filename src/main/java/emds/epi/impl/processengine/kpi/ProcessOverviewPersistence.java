/*
 * Caches per-scenario, per-node process counts (running, paused, aborted, finished, warning) in
 * ORC_PROCESS_OVERVIEW so they can be shown without recounting. Writes update the row keyed by
 * scenario and node and insert it if none exists. Reads return the counts only when the stored
 * state is 1, and return null otherwise so the caller recalculates. Invalidation deletes every row
 * of a node. The write and invalidate methods take, commit and release their own connection, while
 * the read runs on the caller's connection and neither commits nor releases it.
 */
package emds.epi.impl.processengine.kpi;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Peristiet die Eckdaten einer Szenarioinstanz an markanten Punkten, um runtimemng schnell anzuzeigen.
 */
public class ProcessOverviewPersistence {

	/**
	 * <p>
	 * Speichere den aktuellen Kpistate und markiere den cache als gueltig
	 * </p>
	 * 
	 * @param processOverview
	 *            aktuelles Resultat
	 * @param state
	 *            wo ist das Resultat erhoben worden
	 * @throws EpiBaseException
	 */
	public void createOrUpdateScenarioRecord(ProcessOverviewInfo processOverview, int state) throws EpiBaseException {
		RuntimeDatabaseService databaseService = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance(
				"DatabaseService", RuntimeDatabaseService.class);
		// Writes go through the "monitor" connection, but invalidateCacheForNode deletes through
		// "default".
		Connection connection = databaseService.getConnection("monitor");
		PreparedStatement statementUpdate = null;
		PreparedStatement statementInsert = null;
		try {
			statementUpdate = connection
					.prepareStatement("update ORC_PROCESS_OVERVIEW set POV_RUNNING = ?, POV_PAUSED = ?, POV_ABORTED = ?, POV_FINISHED = ?, POV_WARNING = ?, POV_STATE = ? where POV_SCENARIO = ? and POV_NODE = ?");
			statementUpdate.setInt(1, processOverview.getRunningProcesses());
			statementUpdate.setInt(2, processOverview.getPausedProcesses());
			statementUpdate.setInt(3, processOverview.getAbortedProcesses());
			statementUpdate.setInt(4, processOverview.getFinishedProcesses());
			statementUpdate.setInt(5, processOverview.getWarningProcesses());
			statementUpdate.setInt(6, state);
			statementUpdate.setString(7, processOverview.getScenarioID().getScenario());
			statementUpdate.setString(8, BaseNodeData.getNodeId());
			// executeUpdate returns 0 when no row exists yet for this scenario and node. Only then
			// is the insert run, with the same eight values in the same order. So the first call
			// for a scenario on this node inserts, and later calls overwrite that row.
			if (statementUpdate.executeUpdate() == 0) {
				statementInsert = connection
						.prepareStatement("insert into ORC_PROCESS_OVERVIEW( POV_RUNNING, POV_PAUSED, POV_ABORTED, POV_FINISHED, POV_WARNING, POV_STATE, POV_SCENARIO, POV_NODE) values(?,?,?,?,?,?,?,?)");
				statementInsert.setInt(1, processOverview.getRunningProcesses());
				statementInsert.setInt(2, processOverview.getPausedProcesses());
				statementInsert.setInt(3, processOverview.getAbortedProcesses());
				statementInsert.setInt(4, processOverview.getFinishedProcesses());
				statementInsert.setInt(5, processOverview.getWarningProcesses());
				statementInsert.setInt(6, state);
				statementInsert.setString(7, processOverview.getScenarioID().getScenario());
				statementInsert.setString(8, BaseNodeData.getNodeId());
				statementInsert.executeUpdate();
			}
			// One commit covers the update and the insert, so they are stored together.
			connection.commit();
		} catch (SQLException sql) {
			// A failing rollback is ignored so that the original SQLException is the one wrapped
			// and thrown.
			try {
				connection.rollback();
			} catch (SQLException e) {
				/* already raised exception */
			}
			throw new TechnicalException("Failed to update processoverview", sql, true);
		} finally {
			ResourceHelper.close(statementInsert);
			ResourceHelper.close(statementUpdate);
			// The connection goes back to the service on success and on failure alike.
			databaseService.releaseConnection(connection);
		}		
	}

	/**
	 * <p>
	 * Lies den gespeicherten Kpistate des Szenarios fuer diesen Knoten, sofern der cache gueltig ist.
	 * </p>
	 * 
	 * @throws EpiBaseException
	 */
	public ProcessOverviewInfo getDataFromCache(Connection connection, String scenario) throws EpiBaseException {

		PreparedStatement statement = null;
		ResultSet resSet = null;

		int localRunning = 0;
		int localPaused = 0;
		int localAborted = 0;
		int localFinished = 0;
		int localWarning  = 0; 

		try {
			// The caller owns this connection, so it is neither committed nor released here.
			statement = connection
					.prepareStatement("select POV_RUNNING, POV_PAUSED, POV_ABORTED, POV_FINISHED, POV_WARNING, POV_STATE from ORC_PROCESS_OVERVIEW where POV_SCENARIO = ? and POV_NODE = ?");
			statement.setString(1, scenario);
			statement.setString(2, BaseNodeData.getNodeId());
			resSet = statement.executeQuery();

			// Only the first matching row is read.
			if (resSet.next()) {

				// If the cache is not valid, then return null and force a
				// recalculation.
				if (resSet.getInt(6) == 1) {
					localRunning = resSet.getInt(1);
					localPaused  = resSet.getInt(2);
					localAborted = resSet.getInt(3);
					localFinished = resSet.getInt(4);
					localWarning = resSet.getInt(5);

					// The constructor takes finished before aborted and warning, then -1 and then
					// paused, so the column values are passed in a different order from the
					// select.
					return new ProcessOverviewInfo(BaseNodeData.getNodeId(), new ScenarioIdentifier( scenario), null, localRunning,
							localFinished, localAborted, localWarning, -1,
							localPaused, new ArrayList());
				}

				return null;
			}
		} catch (SQLException e) {
			throw new TechnicalException("Failed to load kpi state", e, true);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
		// No row for this scenario and node gives null, the same result as an invalid cache.
		return null;
	}

	/**
	 * <p>
	 * Setze den cache ungueltig
	 * </p>
	 * @throws EpiBaseException 
	 */
	public void invalidateCache() throws EpiBaseException {
		invalidateCacheForNode(BaseNodeData.getNodeId());		
	}
     
	/**
	 * Rows are deleted rather than having their state reset. The next read then finds no row and
	 * returns null, and the next write falls through to the insert.
	 */
	public void invalidateCacheForNode(String nodeName) throws EpiBaseException {
		RuntimeDatabaseService databaseService = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance( "DatabaseService", RuntimeDatabaseService.class);
		Connection connection = databaseService.getConnection("default");
		PreparedStatement statement = null;
		try {
			 // This removes the cached rows of every scenario on the given node.
			 statement = connection.prepareStatement("delete from ORC_PROCESS_OVERVIEW where POV_NODE = ?");
			 statement.setString(1, nodeName);
			 statement.executeUpdate();
			connection.commit();
		} catch (SQLException sql) {
			try {
				connection.rollback();
			} catch (SQLException e) {
				/* already raised exception */
			}
			throw new TechnicalException("Failed to update processoverview", sql, true);
		} finally {
			ResourceHelper.close(statement);
			databaseService.releaseConnection(connection);
		}		
	}
}
