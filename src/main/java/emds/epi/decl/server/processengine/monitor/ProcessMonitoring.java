package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.processengine.ProcessState;
import emds.epi.decl.server.processengine.monitor.data.BusinessEventEntry;
import emds.epi.decl.server.processengine.monitor.data.BusinessKeyEntry;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.MassOperationResult;
import emds.epi.decl.server.processengine.monitor.data.MessageData;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessInfo;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessModellInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessExecutionData;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessNodeInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.epi.impl.processengine.ProcessRuntimeState;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Service "ProcessMonitoring": what the operator console sees of the processes of the runtime
 * (overview counters, process lists and logs, messages, diagrams) and what it may do with them
 * (abort, delete, restart). A state argument is the ordinal of the process state, -1 for all.
 */
public interface ProcessMonitoring {

	/**
	 * Manager of the per-scenario counters that the overview methods report.
	 */
	ProcessKPIManager getKPIManager();

	/**
	 * Handler of the execution counters that getProcessExecutionData lists.
	 */
	ProcessExecutionHandler getExecutionHandler();

	/**
	 * Returns the names of the business keys used by the processes of the scenario.
	 */
	List<String> getAllBusinessKeys(ScenarioIdentifier scenarioID) throws EpiBaseException;

	/**
	 * Returns the distinct values of the business key that match the value given.
	 */
	List<String> getAllBusinessKeyValues(String businessKey, String value) throws EpiBaseException;

	/**
	 * Returns the overview counters of the listed scenarios only.
	 */
	List<ProcessOverviewInfo> getCumulatedInfoForScenarios(List<ScenarioIdentifier> scenarios) throws EpiBaseException;

	/**
	 * Returns the overview counters of every scenario.
	 */
	List<ProcessOverviewInfo> getCumulatedInfo() throws EpiBaseException;

	/**
	 * Returns the sum of the counters of all scenarios.
	 */
	ProcessOverviewInfo getOverallProcessState() throws EpiBaseException;

	/**
	 * True when the counters of this node are not valid and must be recomputed.
	 */
	boolean isKpiDirty();

	/**
	 * Recomputes the counters of all scenarios.
	 */
	void rebuildProcessOverview() throws EpiBaseException;

	/**
	 * A null filter selects the processes of every state.
	 */
	List<MonitorProcessInfo> getProcessInfos(ProcessFilter filterObject) throws EpiBaseException;

	/**
	 * Returns the infos of exactly the listed processes, without a filter.
	 */
	List<MonitorProcessInfo> getProcessInfosForProcessIDs(List<ProcessIdentifier> processIDs) throws EpiBaseException;

	/**
	 * Returns null when the process is not known.
	 */
	MonitorProcessInfo getProcessInfosForProcess(ProcessIdentifier processIdentifier) throws EpiBaseException;

	/**
	 * Returns one page (size entries from start) of the processes that match, with the total count.
	 */
	LazyMonitorProcessData getProcessInfosLazy(ProcessFilter filter, LazyDataFilter dataFilter, int size, int start)
			throws EpiBaseException;

	/**
	 * Returns the number of processes that match, without fetching their infos. It gives the total
	 * for paging through getProcessInfosLazy.
	 */
	int getProcessInfoCount(ProcessFilter filterObject) throws EpiBaseException;

	/**
	 * state is the ordinal of a process state, or -1 for every state. maxFetchSize bounds the
	 * number of identifiers fetched.
	 */
	List<ProcessIdentifier> getAllProcessIDSForProcessState(ScenarioIdentifier scenarioID, int state, int maxFetchSize)
			throws EpiBaseException;

	/**
	 * Returns the execution counters of the scenario's process models.
	 */
	List<ProcessExecutionData> getProcessExecutionData(ScenarioIdentifier scenarioID) throws EpiBaseException;

	/**
	 * Drops the execution counters of the process models of the listed entries.
	 */
	void deleteProcessExecutionData(List<ProcessExecutionData> dataList) throws EpiBaseException;

	/**
	 * Returns per-node data of one version of a process model, chosen by its identifier and
	 * version tag.
	 */
	List<ProcessNodeInfo> getProcessModellInfo(ScenarioIdentifier scenarioId, String processModellID, String versionTag)
			throws EpiBaseException;

	/**
	 * Returns the process models deployed with the scenario.
	 */
	List<MonitorProcessModellInfo> getProcessModellsForScenario(ScenarioIdentifier scenarioID) throws EpiBaseException;

	/**
	 * Returns the diagram of the process model as an image.
	 */
	byte[] getProcessImage(ScenarioIdentifier scenario, String processModel, String versionTag) throws EpiBaseException;

	/**
	 * Returns every token of the process; getProcessTokenInfoPaged returns them page by page.
	 */
	List<ProcessTokenInfo> getProcessTokenInfo(ProcessIdentifier processID) throws EpiBaseException;

	/**
	 * Returns count tokens starting at position startPos.
	 */
	List<ProcessTokenInfo> getProcessTokenInfoPaged(ProcessIdentifier processID, int startPos, int count)
			throws EpiBaseException;

	/**
	 * Returns the business events published by the process.
	 */
	List<BusinessEventEntry> getBusinessEvents(ProcessIdentifier processIdentifier) throws EpiBaseException;

	/**
	 * Returns the business key values recorded for the process.
	 */
	List<BusinessKeyEntry> getBusinessKeys(ProcessIdentifier processIdentifier) throws EpiBaseException;

	ProcessRuntimeState getProcessRuntimeState(ProcessIdentifier processIdentifier) throws EpiBaseException;

	/**
	 * Aborts the processes; the list is left holding the processes actually handled.
	 */
	void abortProcessInstance(List<ProcessIdentifier> processIDs) throws EpiBaseException;

	/**
	 * Aborts one block of the processes of the scenario in the state; hasMoreResults tells whether
	 * the call must be repeated.
	 */
	MassOperationResult abortAllProcessInstances(String clusterNode, ScenarioIdentifier scenarioID, int state)
			throws EpiBaseException;

	/**
	 * Starts a background run of abortAllProcessInstances.
	 */
	MassOperationResult abortAllProcessInstancesThread(String clusterNode, ScenarioIdentifier scenarioID, int state)
			throws EpiBaseException;

	/**
	 * Returns the progress of the background abort run, or null when there is none.
	 */
	MassOperationResult abortAllProcessInstancesResultThread(String clusterNode, ScenarioIdentifier scenarioID, int state)
			throws EpiBaseException;

	/**
	 * Cancels the background abort run started with the same node, scenario and state.
	 */
	MassOperationResult cancelAbortAllProcessInstancesThread(String clusterNode, ScenarioIdentifier scenarioID, int state)
			throws EpiBaseException;

	/**
	 * Aborts the processes and marks their log data deleted.
	 */
	void deleteProcessInstance(List<ProcessIdentifier> processIDs) throws EpiBaseException;

	/**
	 * Marks the log data of the processes deleted.
	 */
	void deleteProcessLogData(List<ProcessIdentifier> processIDs) throws EpiBaseException;

	/**
	 * Deletes one block of the scenario's processes in the state; repeat the call while
	 * hasMoreResults is true. A state of -1 selects every state.
	 */
	MassOperationResult deleteAllProcessInstances(String clusterNode, ScenarioIdentifier scenarioID, int state)
			throws EpiBaseException;

	/**
	 * Starts a background run of deleteAllProcessInstances.
	 */
	MassOperationResult deleteAllProcessInstancesThread(String clusterNode, ScenarioIdentifier scenarioID, int state)
			throws EpiBaseException;

	/**
	 * Returns the progress of the background delete run, or null when there is none.
	 */
	MassOperationResult deleteAllProcessInstancesResultThread(String clusterNode, ScenarioIdentifier scenarioID, int state)
			throws EpiBaseException;

	/**
	 * Cancels the background delete run started with the same node, scenario and state.
	 */
	MassOperationResult cancelDeleteAllProcessInstancesThread(String clusterNode, ScenarioIdentifier scenarioID, int state)
			throws EpiBaseException;

	/**
	 * Removes the stored data of the processes and unlocks their messages.
	 */
	int cleanupProcessInformation(List<ProcessState> processToDelete) throws EpiBaseException;

	/**
	 * Removes what is left of a scenario once it is undeployed completely.
	 */
	void startCompletelyUnDeployed(String scenario) throws EpiBaseException;

	/**
	 * Restarts each listed process. Use restartProcessInstance to change the variables first.
	 */
	void restartProcessInstances(List<ProcessIdentifier> processIDs) throws EpiBaseException;

	/**
	 * Returns the start variables of the process (as process variables).
	 */
	LocalVariablesResult getProcessStartState(ProcessIdentifier processID) throws EpiBaseException;

	/**
	 * Starts the process again with the process variables given.
	 */
	void restartProcessInstance(ProcessIdentifier processID, LocalVariablesResult data) throws EpiBaseException;

	/**
	 * Returns the whole message, or null when it is not in the message store.
	 */
	MessageData getMessageData(String messageIdentifier) throws EpiBaseException;

	/**
	 * Returns the message, or null when it is not in the message store; fails when its content is
	 * longer than limit bytes (limit <= 0: no limit).
	 */
	MessageData getMessageDataWithLimit(String messageIdentifier, long limit) throws EpiBaseException;

	/**
	 * Writes the content of the message to out and its describing data to the handler; false when
	 * the message is not in the message store.
	 */
	boolean getMessageData(String messageIdentifier, OutputStream out, ContentHandler handler, long limit)
			throws EpiBaseException;

	/**
	 * Returns only the describing properties of the message, without its content.
	 */
	Map<String, String> getMessageProperties(String messageIdentifier) throws EpiBaseException;
}
