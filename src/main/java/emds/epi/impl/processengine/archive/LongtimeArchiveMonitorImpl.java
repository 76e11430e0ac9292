/*
 * Serves monitoring and restart requests for the long-time archive. It looks up the
 * LongtimeArchive service from the ServiceRegistry on each call and forwards to it, so the class
 * holds no state of its own. Overview queries join the archive's per-scenario counters with names
 * and groups from the ScenarioInfoService. The restart and start-state methods first check the
 * RestartProcess permission, then open a persistent runtime context and load the archived
 * ProcessRuntimeState. They act on it through StrategyUtil or ProcessRecoveryIFImpl and commit,
 * roll back on EpiBaseException, and close the context in every case.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ScenarioInfoService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;
import emds.epi.decl.server.processengine.ArchiveScenarioInfo;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.monitor.LongtimeArchiveMonitor;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.epi.decl.server.processengine.monitor.data.Value;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.ProcessRecoveryIFImpl;
import emds.epi.impl.processengine.ProcessRuntimeState;
import emds.epi.impl.processengine.StrategyUtil;
import emds.webservice.factory.ExportServiceMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LongtimeArchiveMonitorImpl implements LongtimeArchiveMonitor {


	/**
	 * Nothing is configured here: every service used is resolved when a method is called, so there
	 * is nothing to load in advance.
	 */
	@Override
	public void loadConfiguration(ConfigurationElement configElement)
			throws Exception {
	}


	@Override
	public LazyMonitorProcessData getProcessInfosLazy(ProcessFilter filterObject, LazyDataFilter dataFilter, int size, int start)
			throws EpiBaseException {
		// Paging is left to the archive: size and start are passed through unchanged together with
		// both filters.
		LongtimeArchive longtimeArchive = (LongtimeArchive)ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		
		return longtimeArchive.getProcessInfosLazy(filterObject, dataFilter, size, start);
	}
	
	/**
	 * Returns all available values for passed process keyname.
	 * 
	 * @param businessKey
	 *            Name of business key.
	 * 
	 * @return Distinct values of a certain business key.
	 * @throws EpiBaseException
	 */
	public List<String> getAllBusinessKeyValues(String businessKey, String value)
			throws EpiBaseException{
		LongtimeArchive longtimeArchive = (LongtimeArchive)ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		// The value argument goes to the archive unchanged alongside the key name; how it narrows
		// the result is decided there.
		return longtimeArchive.getAllBusinessKeyValues(businessKey, value);
	}


	/**
	 * Returns all keynames that are available in the archive
	 * 
	 * @return list of keys
	 * @throws EpiBaseException
	 */
	public List<String> getAllBusinessKeys(ScenarioIdentifier scenarioID)
			throws EpiBaseException{
		LongtimeArchive longtimeArchive = (LongtimeArchive)ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		return longtimeArchive.getAllBusinessKeys(scenarioID);
	}	
	
	@Override
	public List<ProcessTokenInfo> getProcessTokenInfo(ProcessIdentifier processID) throws EpiBaseException {
		LongtimeArchive longtimeArchive = (LongtimeArchive)ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		return longtimeArchive.getProcessTokenInfo(processID);
	}


	/**
	 * Empty because no resources or registrations are held between calls.
	 */
	@Override
	public void releaseService() {
	}

	
	@Override
	public List<ProcessOverviewInfo> getCumulatedInfo() throws EpiBaseException {
		// Builds one ScenarioIdentifier for each entry of the archive overview and delegates, so
		// every archived scenario gets one overview row; the overview map is read a second time
		// inside the delegate.
		LongtimeArchive longtimeArchive = (LongtimeArchive)ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		List<ScenarioIdentifier> scenarios = new ArrayList<ScenarioIdentifier>(); 
		Map<String, ArchiveScenarioInfo> archiveInfo = longtimeArchive.getArchiveOverview();
		for (ArchiveScenarioInfo info : archiveInfo.values()) {
			scenarios.add(BaseNodeData.createScenarioIdentifier(info.getScenarioID()));
		}
		return getCumulatedInfoForScenarios(scenarios);
	}


	@Override
	public List<ProcessOverviewInfo> getCumulatedInfoForScenarios(List<ScenarioIdentifier> scenarios) throws EpiBaseException {
		LongtimeArchive longtimeArchive = (LongtimeArchive)ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		ScenarioInfoService infoService = (ScenarioInfoService)ServiceRegistry.getServiceInstance("ScenarioInfoService", ScenarioInfoService.class);
		// The overview map is keyed by the plain scenario string, which is why the lookups below
		// use scenarioIdent.getScenario() rather than the identifier itself.
		Map<String, ArchiveScenarioInfo> archiveInfo = longtimeArchive.getArchiveOverview();
		List<ProcessOverviewInfo> result = new ArrayList<>();
		for (ScenarioIdentifier scenarioIdent : scenarios) {
			ProcessOverviewInfo data = new ProcessOverviewInfo();
			// A scenario unknown to the info service still gets a row, named N/A and with null
			// groups.
			MonitorScenarioInfo info = infoService.getScenarioInfo(scenarioIdent);
			data.setScenarioID(scenarioIdent);
			data.setScenarioName(info != null ? info.getName() : "N/A");
			data.setGroups(info != null ? info.getGroups() : null);
			// Scenarios absent from the archive overview keep the counters that a new
			// ProcessOverviewInfo starts with.
			if (archiveInfo.containsKey(scenarioIdent.getScenario())) {
				ArchiveScenarioInfo record = archiveInfo.get(scenarioIdent.getScenario());
				data.setAbortedProcesses(record.getAborted());
				data.setFinishedProcesses(record.getProcessed());
			}
			// State 3 marks a scenario with at least one aborted process and state 1 marks all
			// others; for example a record with 2 aborted and 40 processed gives 3, and one with 0
			// aborted gives 1.
			if (data.getAbortedProcesses() > 0) {
				data.setState(3);
			} else {
				data.setState(1);
			}
			result.add(data);
		}
		return result;
	}


	@Override
	public void restartPorcesses(List<ProcessIdentifier> processIdentifier) throws EpiBaseException {
		// The permission check runs before any process is touched, so a denied user changes
		// nothing.
		SecurityContext.checkUserPermission("RestartProcess");
		LongtimeArchive longtimeArchive = (LongtimeArchive)ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		for (ProcessIdentifier processId : processIdentifier) {
			// Each process gets its own persistent context, so a failing restart is rolled back
			// alone and the loop goes on with the next identifier; the EpiBaseException is not
			// passed on to the caller.
			RuntimeContextHandle contextHandler = RuntimeContext.createContext(false, QualityOfService.PERSISTENT);			
			try {
				ProcessRuntimeState state = longtimeArchive.getProcessRuntimeState(processId);
				// An identifier with no archived runtime state is skipped, yet its context is
				// still committed.
				if (state != null) {
					StrategyUtil.restartProcess(state, processId.getProcessIdentifier(), null);
				}
				contextHandler.commit();
				
			} catch (EpiBaseException e) {
				contextHandler.rollback();
			} finally {
				contextHandler.close();
			}
		}
	}


	@Override
	public LocalVariablesResult getProcessStartState(ProcessIdentifier processID) throws EpiBaseException {
		// Reading the start state needs the same RestartProcess permission as restarting.
		SecurityContext.checkUserPermission("RestartProcess");
		LongtimeArchive longtimeArchive = (LongtimeArchive)ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		RuntimeContextHandle contextHandler = RuntimeContext.createContext(false, QualityOfService.PERSISTENT);
		try {
			ProcessRuntimeState state = longtimeArchive.getProcessRuntimeState(processID);
			// As in the restart methods, a null state is checked; it yields an empty variable set.
			Map<String, Value> result = state != null ? ProcessRecoveryIFImpl.adjustVariables(state.getEventVariables()) : new HashMap<String, Value>();
			contextHandler.commit();
			// The first argument of the result is left null; only the variable map is filled.
			return new LocalVariablesResult(null, result);
		} catch (EpiBaseException e) {
			contextHandler.rollback();
			throw e;
		} finally {
			contextHandler.close();
		}
	}


	@Override
	public void restartProcessInstance(ProcessIdentifier processID, LocalVariablesResult data) throws EpiBaseException {
		SecurityContext.checkUserPermission("RestartProcess");
		LongtimeArchive longtimeArchive = (LongtimeArchive)ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		RuntimeContextHandle contextHandler = RuntimeContext.createContext(false, QualityOfService.PERSISTENT);
		try {
			ProcessRuntimeState state = longtimeArchive.getProcessRuntimeState(processID);
			VariableContainer restartVars = null;
			// Without edited data restartVars stays null, which is the same call restartPorcesses
			// makes.
			if (data != null) {
				restartVars = ProcessRecoveryIFImpl.convertValueMapToVariableContainer(data.getProcessVars());
			}
			// Converted variables are dropped when no runtime state exists, and the context is
			// still committed.
			if (state != null) {
				StrategyUtil.restartProcess(state, processID.getProcessIdentifier(), restartVars);
			}
			contextHandler.commit();
		} catch (EpiBaseException e) {
			contextHandler.rollback();
			throw e;
		} finally {
			contextHandler.close();
		}
	}


	
	  
	/**
	 * Exported as a service method with no parameter names; it needs the Recompute.LTA.Statistic
	 * permission and leaves the recomputation of the process statistics to the archive.
	 */
	@ExportServiceMethod(parameterNames = "")
	public void rebuildProcessOverview() throws EpiBaseException {
		SecurityContext.checkUserPermission("Recompute.LTA.Statistic");
		LongtimeArchive longtimeArchive = (LongtimeArchive)ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		longtimeArchive.rebuildProcessStatistic();
	}

}
