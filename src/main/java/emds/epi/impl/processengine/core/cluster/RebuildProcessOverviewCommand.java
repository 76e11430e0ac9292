/*
 * Looks up the ProcessMonitoring LocalClusterService, takes its local service, triggers
 * rebuildProcessOverview and returns "OK". It differs from ProcessRebuildStatistic only in its
 * flags: the missing-node and communication-error exceptions report false, and it does not
 * override executeOnMaster.
 */
package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.BaseCommand;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;

/**
 * baut die Prozessübersicht (KPI-Information) auf dem ausführenden Knoten neu auf
 */
public class RebuildProcessOverviewCommand extends BaseCommand<String> {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean wantExceptionOnMissingNode() {
		return false;
	}

	@Override
	public boolean throwExceptionOnCommError() {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String serveMethod() throws EpiBaseException {
		// The registry entry is cast unchecked to a ProcessMonitoring-typed LocalClusterService,
		// which is why the method suppresses unchecked warnings.
		LocalClusterService<ProcessMonitoring> clusterMonitoring = (LocalClusterService<ProcessMonitoring>) ServiceRegistry
				.getServiceInstance("ProcessMonitoring", LocalClusterService.class);
		ProcessMonitoring processMonitoring = clusterMonitoring.getLocalService();
		processMonitoring.rebuildProcessOverview();
		return "OK";
	}

	@Override
	public boolean wantForcedCommunication() {
		return true;
	}

}
