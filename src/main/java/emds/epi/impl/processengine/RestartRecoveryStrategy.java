/*
 * On server startup, restarts processes that are not persistent. It prepares scheduling for
 * restart and then puts a volatile WorkItemRestartJob on the default volatile queue. Persistent
 * processes and activation are left untouched.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessStateManager;
import emds.epi.decl.server.processengine.RecoveryStrategy;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.processengine.core.ProcessEngineImpl;
import emds.epi.impl.processengine.queue.WorkItemRestartJob;

/**
 * Recovery Strategie, die nicht persistente Prozesse beim Serverstart neu startet.
 *
 */
public class RestartRecoveryStrategy implements RecoveryStrategy {


	/**
	 * Activation is a no-op for this strategy; all its work happens in onServerStartup.
	 */
	public void onActivation(ProcessStateManager stateManager,
			Reference<ProcessModell> processModell,
			QualityOfService qos,
			boolean isPersistent, 
			boolean isFifo) 
		throws EpiBaseException {

	}
	
	
	/*
	 * @see emds.epi.decl.server.processengine.RecoveryStrategy#onServerStartup(emds.epi.decl.server.processengine.ProcessStateManager, emds.epi.decl.modell.Reference, emds.epi.decl.common.QualityOfService, boolean, boolean)
	 */
	public void onServerStartup(ProcessStateManager stateManager,
			Reference<ProcessModell> processModell,
			QualityOfService qualityOfService, 
			boolean isPersistent, 
			boolean isFifo) 

	throws EpiBaseException {

		// For persistent processes the method returns without doing anything.
		if (!isPersistent) { // Im nicht persistenten Fall muss der Prozess wieder gestartetet werden
		    
		    QueueFactory queueFactory;
		    queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance(
		            "QueueEngine", QueueFactory.class);
			// The queue is always the volatile one, whatever qualityOfService was passed in.
			WorkQueueClient queueClient = queueFactory.lookupQueue(null,QualityOfService.VOLATILE);
			
			ProcessEngine processEngine = (ProcessEngineImpl)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
			// Scheduling is prepared before the restart item is queued, so the work item finds the
			// schedule already prepared.
			processEngine.prepareSchedulingForRestart(processModell, true);
			// The revision is the state manager's current counter minus one, for example 7 gives
			// 6, the same offset RestartOnRedeployStrategy uses.
			WorkItemRestartJob restartJob = 
							    new WorkItemRestartJob(
							            0,
										EventSource.PROCESS_ENGINE, ProcessEngine.IDENTIFIER,
										processModell, 
										QualityOfService.VOLATILE,
										stateManager.getCurrentRevisionCounter()-1, isFifo, -1, -1, 0);

						
			queueClient.addWorkItem(restartJob);

		}
	}




}
