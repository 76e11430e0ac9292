package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.ProcessState;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;

import java.util.Map;

/**
 * Keeps the process counters (running, paused, warning, aborted, finished) of each scenario on
 * this node; the on... hooks are called on the process events.
 */
public interface ProcessKPIManager {

	/**
	 * Adds the given deltas to the counters of the scenario.
	 */
	void onUpdateKPI(String scenarioID, long paused, long warning, long running, long aborted, long finished)
			throws EpiBaseException;

	/**
	 * Hook for a process newly created in the scenario.
	 */
	void onProcessCreated(String scenarioID) throws EpiBaseException;

	/**
	 * Like onAbort, this hook names the process as well as its scenario.
	 */
	void onProcessRestarted(String scenarioID, String processID) throws EpiBaseException;

	/**
	 * Hook for a process that leaves this node; the counters are kept per node.
	 */
	void onProcessRemovedFromNode(String scenarioID) throws EpiBaseException;

	void onStartExecution(String scenarioID) throws EpiBaseException;

	/**
	 * Hook for a process that stops until it is recovered manually.
	 */
	void onNeedManualRecovery(String scenarioID) throws EpiBaseException;

	/**
	 * Hook for a process whose recovery was skipped.
	 */
	void onSkipRescover(String scenarioID) throws EpiBaseException;

	/**
	 * Hook for a process that finished.
	 */
	void onFinish(String scenarioID) throws EpiBaseException;

	void onAbort(String scenarioID, String processID) throws EpiBaseException;

	/**
	 * Removes a process that is deleted from the counters of its scenario.
	 */
	void onClearProcess(ProcessState processState) throws EpiBaseException;

	/**
	 * Returns the stored state of the process, or null when there is none.
	 */
	ProcessState getCurrentState(String processID) throws EpiBaseException;

	/**
	 * Forgets the counters of an undeployed scenario.
	 */
	void freeScenarioInfo(String scenarioID) throws TechnicalException;

	/**
	 * Recomputes the counters of every scenario from the database.
	 */
	void initializeKPIAll() throws EpiBaseException;

	/**
	 * Returns the counters of one scenario on this node.
	 */
	ProcessOverviewInfo getKPIForScenario(String scenarioIdentifier) throws EpiBaseException;

	/**
	 * Fills the counters of the entries of the map, which is keyed by scenario identifier.
	 */
	void getOverallKPIs(Map<String, ProcessOverviewInfo> kpiOverview) throws EpiBaseException;

	/**
	 * Returns the sum of the counters of all scenarios of this node.
	 */
	ProcessOverviewInfo getOverallForNode() throws EpiBaseException;
}
