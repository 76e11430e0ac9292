/*
 * Keeps per-scenario process counts for this node in memory. Event methods inherited from the base
 * write into per-transaction delta entries held by a ProcessKPIStmtManager in the runtime context;
 * on commit its close adds each delta to the shared GlobalKPIEntry totals, and otherwise adds
 * nothing. initializeKPIAll fills the totals at startup from stored overview rows, or recounts
 * from process rows when any scenario lacks a valid one. Readers copy the totals into
 * ProcessOverviewInfo objects while holding each entry's lock. kpiLock guards only the scenario
 * map, and kpiUpdateHandler, when set, is told which scenarios changed.
 */
package emds.epi.impl.processengine.kpi;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.ContextTransactionMember;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ProcessOverviewKPICached extends ProcessOverviewKPIBase {
	
	/**
	 * Guards the scenarioOverview map itself; the counters inside each entry have their own lock.
	 */
	private ReentrantLock kpiLock = new ReentrantLock(); 
	
	/**
	 * Optional; while null, commits and recounts request no log update.
	 */
	private ProcessOverviewHandlerThread kpiUpdateHandler = null; 

	public void setKpiUpdateHandler(ProcessOverviewHandlerThread kpiUpdateHandler) {
		this.kpiUpdateHandler = kpiUpdateHandler;
	}


	private class GlobalKPIEntry extends KPIEntry  {
		
		/*
		 * While the dirty flag is set, the kpi values are reported
		 * as invalid (-1).
		 */
		private boolean dirtyFlag = false;
		
		/*
		 * Lock to synchronize the kpi values.
		 */
		private ReentrantLock internalLock = new ReentrantLock();
		
		public GlobalKPIEntry() {
		}
		
		
		/**
		 * lock and unlock let readers copy all five counters as one consistent snapshot; each lock
		 * must be matched by an unlock.
		 */
		public void lock() {
			internalLock.lock();
		}
		
		
		public void unlock() {
			internalLock.unlock();
		}
		
		
		/**
		 * Adds a committed delta under the entry lock, so commits and readers never see a
		 * half-applied change.
		 */
		public void add(KPIEntry localEntry) {
			internalLock.lock();
			aborted += localEntry.aborted;
			finished += localEntry.finished;
			paused += localEntry.paused;
			running += localEntry.running;
			warning += localEntry.warning;
			internalLock.unlock();
		}
		
		
		public boolean isDirtyFlag() {
			return dirtyFlag;
		}
		
		
		/**
		 * Overwrites all five counters with the given values instead of adding them.
		 */
		public void initialize(KPIEntry localEntry) {
			internalLock.lock();
			aborted = localEntry.aborted;
			finished = localEntry.finished;
			paused = localEntry.paused;
			running = localEntry.running;
			warning = localEntry.warning;
			internalLock.unlock();
		}
		
		
		/**
		 * Reads the stored row for this scenario and the current node, accepting it only when its
		 * sixth column equals 1. With no row or any other value it returns false and leaves the
		 * counters untouched, and only the first row is used.
		 */
		public boolean initializeFormCache(Connection connection, String scenario) throws EpiBaseException {
			PreparedStatement statement = null;
			ResultSet resSet = null;
			
			int localRunning = 0;
			int localPaused  = 0;
			int localAborted = 0;
			int localFinished = 0;
			int localWarning = 0;
			
			boolean isValid = false;
			
		    try {
		    	final String SQL_STATS_FOR_NODE = "select POV_RUNNING, POV_PAUSED, POV_ABORTED, POV_FINISHED, POV_WARNING, POV_STATE from ORC_PROCESS_OVERVIEW where POV_SCENARIO = ? and POV_NODE = ?";
		    	
		    	statement = connection.prepareStatement(SQL_STATS_FOR_NODE);
		    	statement.setString(1, scenario);
		    	statement.setString(2, BaseNodeData.getNodeId());
		    	
		    	resSet = statement.executeQuery();
		    	if (resSet.next()) {
		    		
		    		if (resSet.getInt(6) == 1) {
		    			localRunning = resSet.getInt(1);
		    			localPaused  = resSet.getInt(2);
		    			localAborted = resSet.getInt(3);
		    			localFinished = resSet.getInt(4);
		    			localWarning = resSet.getInt(5);
		    			isValid = true;
		    		}
		    	}
		    	
		    	if (isValid) {
		    		internalLock.lock();
		    		running = localRunning;
		    		paused = localPaused;
		    		aborted = localAborted;
		    		finished = localFinished;
		    		warning = localWarning;
		    		
		    		internalLock.unlock();
		    	}
		    	
		    	return isValid;
		    	
		    } catch (SQLException sql) {
		    	throw new TechnicalException("Failed to load kpi state",sql, true);
		    } finally {
		    	ResourceHelper.close(resSet);
		    	ResourceHelper.close(statement);
		    }
		}
	}
	

	/**
	 * Shared totals per scenario ID; entries are created on demand by getEntry and removed only
	 * after freeScenarioInfo's transaction commits.
	 */
	private Map<String, GlobalKPIEntry> scenarioOverview = new HashMap<String, GlobalKPIEntry> ();

	
	/**
	 * One instance per runtime context; it collects this transaction's deltas per scenario so that
	 * they reach the shared totals only through close.
	 */
	private class ProcessKPIStmtManager extends TransactionAdapter implements ContextTransactionMember {
		
		Map<String, KPIEntry> kpiEntries = new HashMap<String, KPIEntry>();
		
		
		public Object getContextObject() {
			return this;
		}
		
		
		/**
		 * Drops a pending delta so a later commit does not apply it.
		 */
		public void removeKPIEntry(String scenarioID) {
			if (kpiEntries.containsKey(scenarioID)) {
				kpiEntries.remove(scenarioID);
			}
		}
		
		
		/**
		 * Creates a zero delta on first use, so the event methods always have something to change.
		 */
		public KPIEntry getKPIEntry(String scenarioID) {
			if (kpiEntries.containsKey(scenarioID) == false) {
				kpiEntries.put(scenarioID, new KPIEntry());
			}
			
			return kpiEntries.get(scenarioID);
		}
		
		
		/**
		 * Example: a process created and then started in one transaction leaves a delta of paused
		 * 0 and running 1, so the committed total gains one running. The handler is notified once
		 * for each scenario that has a delta.
		 */
		@Override
		public void close() {
			// 1: transaction committed
			if (getProtocollState() == STATE_COMMITTED) {
				for (Map.Entry<String, KPIEntry> entry : kpiEntries.entrySet()) {
					
					GlobalKPIEntry globalEntry = getEntry(entry.getKey());
					globalEntry.add(entry.getValue());
					
					if (kpiUpdateHandler != null) {
						kpiUpdateHandler.requireUpdateOfLog(entry.getKey());
					}
				}
			}
		}
	}
	
	
	/**
	 * Creates a zero entry under kpiLock when the scenario is unknown, so every read of an unknown
	 * scenario also adds it to the map.
	 */
	private GlobalKPIEntry getEntry(String scenarioID) {
		
		GlobalKPIEntry result = null;
		
		kpiLock.lock();
		if (scenarioOverview.containsKey(scenarioID) == false) {
			scenarioOverview.put(scenarioID, new GlobalKPIEntry());
		}
		
		result = scenarioOverview.get(scenarioID);
		kpiLock.unlock();
		return result;
	}
	
	
	@Override
	public KPIEntry getKPIEntry(String scenarioID) throws EpiBaseException {
		
		RuntimeContext context = RuntimeContext.obtainContext();
		
		ProcessKPIStmtManager member = null;
		
		if (context.containsContextObject(ProcessKPIStmtManager.class.getCanonicalName())) {
			member = context.getContextObject(ProcessKPIStmtManager.class.getCanonicalName(), ProcessKPIStmtManager.class);
		} else {
			member = new ProcessKPIStmtManager();
			context.addContextObject(ProcessKPIStmtManager.class.getCanonicalName(), member);
		}
		
		return member.getKPIEntry(scenarioID);
	}
	
	
	/**
	 * Does nothing when the context has no member yet.
	 */
	public void removePendingContextKPIState(String scenarioID) throws EpiBaseException {
		
		RuntimeContext context = RuntimeContext.obtainContext();
		
		ProcessKPIStmtManager member = null;
		
		if (context.containsContextObject(ProcessKPIStmtManager.class.getCanonicalName())) {
			member = context.getContextObject(ProcessKPIStmtManager.class.getCanonicalName(), ProcessKPIStmtManager.class);
			member.removeKPIEntry(scenarioID);
		}
	}
	
	
	@Override
	public void freeScenarioInfo(String scenarioID) throws TechnicalException {
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			@Override
			public void close() {
				// 1: transaction committed
				if (getProtocollState() == STATE_COMMITTED) {
					kpiLock.lock();
					
					scenarioOverview.remove(scenarioID);
					
					kpiLock.unlock();
				}
			};
		});
	}
	
	
	@Override
	public void initializeKPIAll() throws EpiBaseException {
		
		RuntimeContext runtimeContext = RuntimeContext.obtainContext();
		
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		
		Connection connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);
		
		List<ScenarioInfo> scenarios = null;
		
		/*
		 * When initializing the kpi cache, we first load the cache from database... 
		 */
		boolean cacheIsInvalid = false;
		connection = runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);
		scenarios = persistenceService.getScenarios();
		
		for (ScenarioInfo scenario : scenarios) {
			GlobalKPIEntry newKpiEntry = getEntry(scenario.getScenarioIdentifier());
			if (newKpiEntry.initializeFormCache(connection, scenario.getScenarioIdentifier()) == false) {
				cacheIsInvalid = true;
				break;
			}
		}
		
		/*
		 * ... however, if the cache is not valid
		 * we compute it from the available processes of this node
		 */
		if (cacheIsInvalid) {
			Map<String, KPIEntry> overview = ProcessOverviewKPIBase.computeKPIOverview(connection, BaseNodeData.getNodeId());
			
			KPIEntry emptyKpi = new KPIEntry();
			
			for (ScenarioInfo scenario : scenarios) {
				
				String scenarioIdent = scenario.getScenarioIdentifier();
				
				GlobalKPIEntry newKpiEntry = getEntry(scenarioIdent);
				
				if (overview.containsKey(scenarioIdent)) {
					newKpiEntry.initialize(overview.get(scenarioIdent));
				} else {
					newKpiEntry.initialize(emptyKpi);
				}
				
				if (kpiUpdateHandler != null) {
					kpiUpdateHandler.requireUpdateOfLog(scenario.getScenarioIdentifier());
				}
			}
		}
	}
	
	
	@Override
	public ProcessOverviewInfo getKPIForScenario(String scenarioIdentifier)
			throws EpiBaseException {
	
		GlobalKPIEntry kpiEntry = getEntry(scenarioIdentifier);
		
		ProcessOverviewInfo processOverview = new ProcessOverviewInfo();
		processOverview.setNodeId(BaseNodeData.getNodeId());
		processOverview.setScenarioID(new ScenarioIdentifier(scenarioIdentifier));
		
		if (kpiEntry.isDirtyFlag()) {
			processOverview.setAbortedProcesses(-1);
			processOverview.setPausedProcesses(-1);
			processOverview.setRunningProcesses(-1);
			processOverview.setWarningProcesses(-1);
			processOverview.setFinishedProcesses(-1);
		} else {
			kpiEntry.lock();
			processOverview.setAbortedProcesses((int) kpiEntry.aborted);
			processOverview.setPausedProcesses((int) kpiEntry.paused);
			processOverview.setRunningProcesses((int) kpiEntry.running);
			processOverview.setWarningProcesses((int) kpiEntry.warning);
			processOverview.setFinishedProcesses((int) kpiEntry.finished);
			kpiEntry.unlock();
		}
		
		return processOverview;
	}
	
	
	/**
	 * Copies the scenario IDs while holding kpiLock, then builds each result without that lock, so
	 * a slow read does not block the map.
	 */
	public List<ProcessOverviewInfo> getAllAvailableKPI() throws EpiBaseException {
		
		List<String> scenarioList = new ArrayList<String>();
		List<ProcessOverviewInfo> result = new ArrayList<ProcessOverviewInfo>();
		
		kpiLock.lock();
		scenarioList.addAll(scenarioOverview.keySet());
		kpiLock.unlock();
		
		
		for (String scenarioID : scenarioList) {
			result.add(getKPIForScenario(scenarioID));
		}
		
		return result;
	}
	
	
	@Override
	public void getOverallKPIs(Map<String, ProcessOverviewInfo> kpiOverview)
			throws EpiBaseException {
		
    	List<String> scenarioList = new ArrayList<String>();
		
		kpiLock.lock();
		scenarioList.addAll(scenarioOverview.keySet());
		kpiLock.unlock();
		
		for (String scenarioID : scenarioList) {
			GlobalKPIEntry kpiEntry = getEntry(scenarioID);
			
			if (kpiOverview.containsKey(scenarioID)) {
				ProcessOverviewInfo processOverview = kpiOverview.get(scenarioID);
				
				if (kpiEntry.isDirtyFlag()) {
					processOverview.setAbortedProcesses(-1);
					processOverview.setPausedProcesses(-1);
					processOverview.setRunningProcesses(-1);
					processOverview.setWarningProcesses(-1);
					processOverview.setFinishedProcesses(-1);
				} else {
					kpiEntry.lock();
					processOverview.setAbortedProcesses((int) kpiEntry.aborted);
					processOverview.setPausedProcesses((int) kpiEntry.paused);
					processOverview.setRunningProcesses((int) kpiEntry.running);
					processOverview.setWarningProcesses((int) kpiEntry.warning);
					processOverview.setFinishedProcesses((int) kpiEntry.finished);
					kpiEntry.unlock();
				}
			}
		}
	}
	
	
	@Override
	public ProcessOverviewInfo getOverallForNode() throws EpiBaseException {
		
		List<String> scenarioList = new ArrayList<String>();
		
		int aborted = 0;
		int paused = 0;
		int running = 0;
		int warning = 0;
		int finished = 0;
		
		kpiLock.lock();
		scenarioList.addAll(scenarioOverview.keySet());
		kpiLock.unlock();
		
		for (String scenarioID : scenarioList) {
			GlobalKPIEntry kpiEntry = getEntry(scenarioID);
			
			if (kpiEntry.isDirtyFlag() == false) {
				kpiEntry.lock();
				
				aborted += kpiEntry.aborted;
				paused += kpiEntry.paused;
				running += kpiEntry.running;
				warning += kpiEntry.warning;
				finished += kpiEntry.finished;
				
				kpiEntry.unlock();
			}
		}
		
		ProcessOverviewInfo processOverview = new  ProcessOverviewInfo();
		processOverview.setScenarioID(BaseNodeData.createScenarioIdentifier("RUNTIME"));
		processOverview.setScenarioName("RUNTIME");
		
		processOverview.setAbortedProcesses(aborted);
		processOverview.setPausedProcesses(paused);
		processOverview.setRunningProcesses(running);
		processOverview.setWarningProcesses(warning);
		processOverview.setFinishedProcesses(finished);
		
		return processOverview;
	}
}
