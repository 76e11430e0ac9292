/*
 * Cluster command that has the executing node's local ProcessMonitoring service rebuild its
 * process overview and then answers the constant "OK". Its body matches
 * RebuildProcessOverviewCommand, but all four flags it overrides report true, including
 * executeOnMaster and the missing-node and communication-error exceptions.
 */
package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.BaseCommand;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;

public class ProcessRebuildStatistic extends BaseCommand<String> {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean wantExceptionOnMissingNode() {
		return true;
	}

	@Override
	public boolean executeOnMaster() {
		return true;
	}

	@Override
	public boolean throwExceptionOnCommError() {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String serveMethod() throws EpiBaseException {
		LocalClusterService<ProcessMonitoring> clusterMonitoring = (LocalClusterService<ProcessMonitoring>) ServiceRegistry
				.getServiceInstance("ProcessMonitoring", LocalClusterService.class);
		ProcessMonitoring processMonitoring = clusterMonitoring.getLocalService();
		processMonitoring.rebuildProcessOverview();
		// The string is fixed; a failed rebuild can only surface as an exception from
		// rebuildProcessOverview, never through this return value.
		return "OK";
	}

	@Override
	public boolean wantForcedCommunication() {
		return true;
	}

}
