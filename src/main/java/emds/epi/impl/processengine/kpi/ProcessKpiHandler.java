/*
 * Builds the KPI components from configuration and drives their lifecycle: a cached KPI manager,
 * overview persistence, an optional overview writer thread, and the execution-data flush thread
 * fed by a shared ProcessExecutionHandlerImpl. Housekeeping and recomputation coordinate through
 * recomputStats and houseKeepingActive. Housekeeping registers only while no recompute is flagged.
 * A recompute sets the flag, waits for registered housekeeping to drain, suspends queuing and
 * rebuilds KPIs from scratch. loadConfiguration must run before onContainerStartup, which starts
 * the threads. onContainerShutdown stops them and persists every KPI once more.
 */
package emds.epi.impl.processengine.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.monitor.ProcessExecutionHandler;
import emds.epi.decl.server.processengine.monitor.ProcessKPIManager;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.QueueSuspensionCommand;
import emds.util.LogHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main container for KPI management
 */
public class ProcessKpiHandler implements ConfigurableObject {
	
	private ProcessOverviewHandlerThread handler;
	private ProcessExecutionHandlerThread execHandlerThread;
	private ProcessOverviewKPICached kpiManager;
	private ProcessOverviewPersistence persistence;
	private boolean writeTemporaryOverview;
	/**
	 * Number of housekeeping runs currently between a successful checkAndRegistertHousekeeping and
	 * the matching releaseHouseKeeping.
	 */
	private AtomicInteger houseKeepingActive = new AtomicInteger();
	private volatile boolean recomputStats;
	private ProcessExecutionHandlerImpl executionHandler = new ProcessExecutionHandlerImpl();

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		this.kpiManager = new ProcessOverviewKPICached();
		this.persistence = new ProcessOverviewPersistence();
		// The cached version could be disabled via configuration
		if (configurationElement.getAttribute("writeTemporary", "true").equalsIgnoreCase("true")) {
			this.handler = new ProcessOverviewHandlerThread(this,this.persistence);
			this.kpiManager.setKpiUpdateHandler(this.handler);
			this.writeTemporaryOverview = true;
		} else { 
			this.writeTemporaryOverview = false;
		}
		this.execHandlerThread = new ProcessExecutionHandlerThread(this.executionHandler);
	}
	
	public ProcessKPIManager getKpiManager() {
		return kpiManager;
	}
	
	public void onContainerStartup() throws EpiBaseException {
		kpiManager.initializeKPIAll();
		persistence.invalidateCache();
		if (this.writeTemporaryOverview) {
			handler.startIt();
		}
		execHandlerThread.start();
	}
	
	/**
	 * The threads are stopped before the final write, so they no longer write alongside it. A
	 * failure here is only logged, not thrown.
	 */
	public void onContainerShutdown() {
		if (this.handler != null) {
			this.handler.shutdown();
		}
		this.execHandlerThread.shutdown();
		try {
			for (ProcessOverviewInfo entry: kpiManager.getAllAvailableKPI()) {				
				persistence.createOrUpdateScenarioRecord(entry,1);
			}
		} catch (Exception e) {
			LogHelper.logError("Failed to write processoverview log on shutdown. Will be rebuild on startup",e);
		}
	}
	
	
	/**
	 * Checking the flag and incrementing the counter under the same monitor used to set
	 * recomputStats means no housekeeping can register after a recompute has begun. Each true
	 * result must be paired with exactly one releaseHouseKeeping.
	 */
	public boolean checkAndRegistertHousekeeping() {
		synchronized (this) {
			if (this.recomputStats) {
				return false;
			}
			this.houseKeepingActive.incrementAndGet();
			return true;
		}
	}
	
	public void releaseHouseKeeping() {
		this.houseKeepingActive.decrementAndGet();
	}
	
	
	public void onClusterSwitch(String fromNode) throws EpiBaseException {
		this.persistence.invalidateCacheForNode(fromNode);
	}

	
	// ProcessExecutionHandler
	public ProcessExecutionHandler getExecutionHandler() {
		return this.executionHandler;
	}


	public void rebuildProcessOverview() throws EpiBaseException{
		synchronized (this) {
			this.recomputStats = true;
		}
		try {
			QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine",QueueFactory.class);
			// Waits at most 20 × 1.5 s = 30 s for registered housekeeping to finish.
			int count = 20;
			while ((this.houseKeepingActive.get()>0) && (count>0) ) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					;
				}
				count--;
			}
			if (this.houseKeepingActive.get()>0) {
				throw new TechnicalException("Failed to recompute process overview. Housekeeping didn't terminate in the expected time",true);
			}
			QueueSuspensionCommand.suspendQueuing();
			if (!queueFactory.isSuspended()) {
				throw new TechnicalException("Failed to recompute process overview. Queue activity was not suspended in the expected time",true);
			}
			this.persistence.invalidateCache();
			this.kpiManager.initializeKPIAll();
		} finally {
			// Always cleared, even when an exception is thrown, so housekeeping can register
			// again.
			synchronized (this) {
				this.recomputStats = false;
			}
		}
	}


	/**
	 * Unlike rebuildProcessOverview, after the 30-second wait this proceeds even if housekeeping
	 * is still active, and it does not verify that queuing was suspended.
	 */
	public void onInvalidateKPI() throws EpiBaseException {
		int count;
		synchronized (this) {
			this.recomputStats = true;
			count = 20;
		}
		try {
			while ((this.houseKeepingActive.get()>0) && (count>0) ) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					;
				}
				count--;
			}
			QueueSuspensionCommand.suspendQueuing();
			
			this.persistence.invalidateCache();
			this.kpiManager.initializeKPIAll();
		} finally {
			synchronized (this) {
				this.recomputStats = false;
			}
		}
		
	}
	
	
}
