/*
 * Tracks, per scenario, how many processes are paused, running, waiting for manual recovery
 * (warning), aborted or finished, moving one unit between these buckets on each lifecycle event.
 * Every event method first asks the subclass for the entry to change through getKPIEntry, then
 * adds or subtracts there. For restart, abort and clear the bucket to take from is chosen from the
 * process's stored state, which getCurrentState reads using the connection held in the runtime
 * context. The static compute methods instead rebuild the counts from grouped database rows,
 * setting totals rather than applying deltas.
 */
package emds.epi.impl.processengine.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.ProcessState;
import emds.epi.decl.server.processengine.monitor.ProcessKPIManager;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public abstract class ProcessOverviewKPIBase implements ProcessKPIManager {
	
	/**
	 * Statement texts are looked up by key once, when the class is initialized; the column order
	 * each caller reads is fixed by the code below.
	 */
	static final String SQL_LOAD_STATE = SQLStatementRepository.get("emds.epi.impl.processengine.SQL_LOAD_STATE");
	
	static final String SQL_STATE_OVERVIEW = SQLStatementRepository.get("emds.epi.impl.processengine.SQL_STATE_OVERVIEW");

	static final String SQL_STATE_OVERVIEW_SCENARIO = SQLStatementRepository.get("emds.epi.impl.processengine.SQL_STATE_OVERVIEW_SCENARIO");

	/**
	 * Plain counter holder; the fields are signed because the event methods subtract without
	 * checks, so a fresh entry that only sees onStartExecution holds running 1 and paused -1.
	 */
	public static class KPIEntry {
		public volatile long running = 0;
		
		public volatile long paused = 0;
		
		public volatile long aborted = 0;
		
		public volatile long finished = 0;
		
		public volatile long warning = 0;
	}
	
	/**
	 * Callers dereference the result at once, so this must return an entry, creating one when the
	 * scenario has none.
	 */
	protected abstract KPIEntry getKPIEntry(String scenarioID) throws EpiBaseException;
	
	@Override
	public void onUpdateKPI(String scenarioID, long paused, long warning, long running, long aborted, long finished) throws EpiBaseException {
		KPIEntry kpiEntry = getKPIEntry(scenarioID);
		
		kpiEntry.paused += paused;
		kpiEntry.warning += warning;
		kpiEntry.running += running;
		kpiEntry.aborted += aborted;
		kpiEntry.finished += finished;
	}
	
	
	@Override
	public void onProcessCreated(String scenarioID) throws EpiBaseException {
		KPIEntry kpiEntry = getKPIEntry(scenarioID);
		kpiEntry.paused += 1;
	}


	@Override
	public void onProcessRestarted(String scenarioID, String processID) throws EpiBaseException {
		KPIEntry kpiEntry = getKPIEntry(scenarioID);
		ProcessState processState = getCurrentState(processID);
		if (processState == null) return;
		
		// state codes: 2 paused, 3 finished, 9 aborted, 10 manual intervention, 18 running
		switch (processState.getState()) {
		case 9:
			kpiEntry.aborted -= 1;
			kpiEntry.paused += 1;
			break;
		case 3:
			kpiEntry.finished -= 1;
			kpiEntry.paused += 1;
			break;
		case 10:
			kpiEntry.warning -= 1;
			kpiEntry.paused += 1;
			break;
		case 18:
			kpiEntry.running -= 1;
			kpiEntry.paused += 1;
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public void onProcessRemovedFromNode(String scenarioID) throws EpiBaseException {
		KPIEntry kpiEntry = getKPIEntry(scenarioID);
		kpiEntry.paused -= 1;
	}
	
	
	@Override
	public void onStartExecution(String scenarioID) throws EpiBaseException {
		KPIEntry kpiEntry = getKPIEntry(scenarioID);
		kpiEntry.running += 1;
		kpiEntry.paused -= 1;
	}
	
	
	@Override
	public void onNeedManualRecovery(String scenarioID) throws EpiBaseException {
		KPIEntry kpiEntry = getKPIEntry(scenarioID);
		kpiEntry.running -= 1;
		kpiEntry.warning += 1;
	}
	
	
	@Override
	public void onSkipRescover(String scenarioID) throws EpiBaseException {
		KPIEntry kpiEntry = getKPIEntry(scenarioID);
		kpiEntry.running += 1;
		kpiEntry.warning -= 1;
	}
	
	
	@Override
	public void onFinish(String scenarioID) throws EpiBaseException {
		KPIEntry kpiEntry = getKPIEntry(scenarioID);
		kpiEntry.running -= 1;
		kpiEntry.finished += 1;
	}
	
	
	@Override
	public ProcessState getCurrentState(String processID) throws EpiBaseException {
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);

		PreparedStatement stmt = null;
		ResultSet resSet = null;
		
		try {
			stmt = connection.prepareStatement(SQL_LOAD_STATE);
			stmt.setString(1, processID);
			resSet = stmt.executeQuery();
			
			if (resSet.next() == false) return null;
			
			return new ProcessState (resSet.getString(2), 
					                      processID, 
					                      resSet.getInt(1), 
					                      resSet.getInt(3),
					                      resSet.getInt(4));
			
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_obtain_processtate:_{0}", new Object[]{sql.getMessage()}),sql, true);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(stmt);
		}
	}
	
	 
	/**
	 * Unlike onProcessRestarted, this assumes the process was aborted and does no state lookup.
	 */
	public void onRestart(String scenarioID) throws EpiBaseException {
		KPIEntry kpiEntry = getKPIEntry(scenarioID);
		kpiEntry.aborted -= 1;
		kpiEntry.paused += 1;
	}
	
	
	@Override
	public void onAbort(String scenarioID, String processID) throws EpiBaseException {
		KPIEntry kpiEntry = getKPIEntry(scenarioID);
		
		ProcessState processState = getCurrentState(processID);
		if (processState == null) return;
		
		switch (processState.getState()) {
		case 9:
			break;
		case 3:
			break;
		case 10:
			kpiEntry.warning -= 1;
			kpiEntry.aborted += 1;
			break;
		case 18:
			kpiEntry.running -= 1;
			kpiEntry.aborted += 1;
			break;
		case 2:
			kpiEntry.paused -= 1;
			kpiEntry.aborted += 1;
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public void onClearProcess(ProcessState processState) throws EpiBaseException {
		if (processState.isIncomplete()) processState = getCurrentState(processState.getProcessIdentifier());
		if (processState == null) return;
		
		if (processState.getDeleted() != 0) return;
		
		KPIEntry kpiEntry = getKPIEntry(processState.getScenarioID());
		
		switch (processState.getState()) {
		case 9:
			kpiEntry.aborted -= 1;
			break;
		case 3:
			kpiEntry.finished -= 1;
			break;
		case 10:
			kpiEntry.warning -= 1;
			break;
		case 18:
			kpiEntry.running -= 1;
			break;
		case 2:
			kpiEntry.paused -= 1;
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Each row holds (count, scenario, state) and sets one bucket, so rows (5, "A", 2) and (3,
	 * "A", 18) give A paused 5 and running 3. A row with an unlisted state code still creates the
	 * scenario's entry, and scenarios with no rows are absent from the map.
	 */
	public static Map<String, KPIEntry> computeKPIOverview(Connection connection, String node) throws EpiBaseException {
		PreparedStatement statement = null;
		ResultSet resSet = null;
		
		Map<String, KPIEntry> result = new HashMap<String, KPIEntry>();
		
		try {
			statement = connection.prepareStatement(SQL_STATE_OVERVIEW);
			statement.setString(1, node);
			resSet = statement.executeQuery();
			
			while (resSet.next()) {
				int count = resSet.getInt(1);
				String scenario = resSet.getString(2);
				int state = resSet.getInt(3);
				KPIEntry entry = null;
				
				if (result.containsKey(scenario) == false) {
					entry = new KPIEntry();
					result.put(scenario, entry);
				} else {
					entry = result.get(scenario);
				}
				
				switch (state) {
				case 9:
					entry.aborted = count; 
					break;
				case 3:
					entry.finished = count; 
					break;
				case 10:
					entry.warning = count; 
					break;
				case 18:
					entry.running = count; 
					break;
				case 2:
					entry.paused = count; 
					break;
				default:
					break;
				}
			}
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_compute_state_count:_{0}", new Object[]{sql.getMessage()}),sql, true);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
		
		return result;
	}
	
	
	/**
	 * Same as computeKPIOverview for one scenario, with columns (count, state); with no rows the
	 * returned entry stays all zero.
	 */
	public static KPIEntry computeKPIOverviewForScenario(Connection connection, String node, String scenario) throws EpiBaseException {
		PreparedStatement statement = null;
		ResultSet resSet = null;
		
		
		KPIEntry result = new KPIEntry();
		
		try {
			statement = connection.prepareStatement(SQL_STATE_OVERVIEW_SCENARIO);
			statement.setString(1, node);
			statement.setString(2, scenario);
			resSet = statement.executeQuery();
			
			while (resSet.next()) {
				int count = resSet.getInt(1);
				int state = resSet.getInt(2);
				
				switch (state) {
				case 9:
					result.aborted = count; 
					break;
				case 3:
					result.finished = count; 
					break;
				case 10:
					result.warning = count; 
					break;
				case 18:
					result.running = count; 
					break;
				case 2:
					result.paused = count; 
					break;
				default:
					break;
				}
			}
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_compute_state_count:_{0}", new Object[]{sql.getMessage()}),sql, true);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
		
		return result;
	}
	
}
