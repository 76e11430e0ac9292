/*
 * Runs on a cluster node and returns process overview data from that node's local
 * ProcessMonitoring service, wrapped in a ProcessOverviewResult. The operation string chosen at
 * construction selects which monitoring query fills the result. The scenarios list is read only by
 * the scenario-specific query. Before any query runs, the node's KPI dirty flag is checked, and a
 * TechnicalException is raised when it is set.
 */
package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.BaseCommand;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;

import java.util.List;

public class ProcessOverviewCommand extends BaseCommand<ProcessOverviewResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Compared by exact, case-sensitive equality in serveMethod; a value matching none of the
	 * three names leaves the result empty rather than failing.
	 */
	private String operation;
	private List<ScenarioIdentifier> scenarios;

	public ProcessOverviewCommand(String operation, List<ScenarioIdentifier> scenarios) {
		this.operation = operation;
		this.scenarios = scenarios;
	}

	@Override
	public boolean wantExceptionOnMissingNode() {
		return false;
	}

	@Override
	public boolean throwExceptionOnCommError() {
		return false;
	}

	@Override
	public ProcessOverviewResult serveMethod() throws EpiBaseException {
		LocalClusterService<ProcessMonitoring> clusterMonitoring = (LocalClusterService<ProcessMonitoring>) ServiceRegistry
				.getServiceInstance("ProcessMonitoring", LocalClusterService.class);
		ProcessMonitoring processMonitoring = clusterMonitoring.getLocalService();
		ProcessOverviewResult result = new ProcessOverviewResult();
		// wenn auf dem lokalen Knoten die Calculation "unsynchron" ist, dann eine
		// Exception auswerfen
		if (processMonitoring.isKpiDirty()) {
			// Thrown before the operation is dispatched, so no query runs on a node whose KPI data
			// is flagged dirty.
			throw new TechnicalException("KPI is dirty", true);
		}
		if (operation.equals("getCumulatedInfo")) {
			result.getResult().addAll(processMonitoring.getCumulatedInfo());
		} else if (operation.equals("getCumulatedInfoForScenarios")) {
			result.getResult().addAll(processMonitoring.getCumulatedInfoForScenarios(scenarios));
		} else if (operation.equals("getOverallProcessState")) {
			// Adds the overall state as a single element, whereas the two cumulated queries add
			// every entry of the list they return.
			result.getResult().add(processMonitoring.getOverallProcessState());
		}
		return result;
	}

	@Override
	public boolean wantForcedCommunication() {
		return true;
	}
	
	@Override
	public boolean executeOnMaster() {
		return true;
	}

}
