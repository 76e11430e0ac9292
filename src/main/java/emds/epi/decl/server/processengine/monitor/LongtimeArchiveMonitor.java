package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;

import java.util.List;

/**
 * Monitoring view on the processes kept in the long time archive.
 */
public interface LongtimeArchiveMonitor extends Service {

	/**
	 * Returns one page of the archived processes that match: size entries from position start,
	 * with the total count.
	 */
	LazyMonitorProcessData getProcessInfosLazy(ProcessFilter filterObject, LazyDataFilter dataFilter, int size,
			int start) throws EpiBaseException;

	/**
	 * Returns the tokens of one archived process.
	 */
	List<ProcessTokenInfo> getProcessTokenInfo(ProcessIdentifier processID) throws EpiBaseException;

	/**
	 * Returns the overview counters of every scenario in the archive.
	 */
	List<ProcessOverviewInfo> getCumulatedInfo() throws EpiBaseException;

	/**
	 * Same as getCumulatedInfo, limited to the scenarios listed.
	 */
	List<ProcessOverviewInfo> getCumulatedInfoForScenarios(List<ScenarioIdentifier> scenarios)
			throws EpiBaseException;

	/**
	 * Starts the archived processes again from their archived start state.
	 */
	void restartPorcesses(List<ProcessIdentifier> processIdentifier) throws EpiBaseException;

	/**
	 * Returns the archived start variables of the process (as process variables).
	 */
	LocalVariablesResult getProcessStartState(ProcessIdentifier processID) throws EpiBaseException;

	/**
	 * Starts the archived process again with the process variables given.
	 */
	void restartProcessInstance(ProcessIdentifier processID, LocalVariablesResult data) throws EpiBaseException;
}
