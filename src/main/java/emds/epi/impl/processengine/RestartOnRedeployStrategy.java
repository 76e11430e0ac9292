/*
 * Implements the redeploy hooks for a process model whose running work should be restarted instead
 * of dropped. onBeforeReDeploy works on the active version's schedule strategy: it prepares the
 * schedule only when a restart is possible and the scheduling configuration is stable, and
 * undeploys scheduling in every other case. onAfterReDeploy does its work later through jobs
 * handed to the deployment service's ScenarioLifeCycleManager. It re-prepares scheduling, and when
 * the process identifier and state manager are both stable it raises the revision counter and
 * queues a WorkItemRestartJob, either at once or through a job. Each nested job packs its inputs
 * into LifeCycleJobBase's type string, QoS string and revision counter, and executeJob turns them
 * back into values.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.ScenarioLifeCycleManager;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessHandler;
import emds.epi.decl.server.processengine.ProcessStateManager;
import emds.epi.decl.server.processengine.ReDeployStrategy;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.processengine.core.ProcessEngineImpl;
import emds.epi.impl.processengine.lifecycle.LifeCycleJobBase;
import emds.epi.impl.processengine.queue.WorkItemRestartJob;
import emds.epi.impl.serverstate.DeploymentManager;

/**
 * Die RestartOnRedeployStrategy schedult eine Lifecylejob an den deployment service und sorgt damit 
 * für einen asynchronen Neustart des Prozesses.<br> 
 * Diese PrerpareSchedule und restartSchedulingWorkItems werden parallel schedult es muss also sichergestellt
 * sein, dass der pre_allocaterte Prozess in dieser Zeit nicht zerstört wird.<br>
 */
public class RestartOnRedeployStrategy implements ReDeployStrategy {

    @Override
    public void onBeforeReDeploy(ProcessModell activeVersion,
            ProcessModell newVersion) throws EpiBaseException, RuntimeException {
        
        // The cast needs the registry to return a ProcessEngineImpl; any other ProcessEngine
        // implementation would throw ClassCastException here.
        ProcessEngineImpl processEngine = (ProcessEngineImpl)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
      
        // Only when both checks pass is the schedule prepared. The two else branches make the same
        // onUndeploy call, so a failed restart check and an unstable scheduling configuration end
        // the same way.
        if (ProcessEngineImpl.isRestartOfProcessPossible(activeVersion, newVersion)) {
            
            if (ProcessEngineImpl.isSchedulingConfigurationStable(activeVersion, newVersion) )  {
                processEngine.getScheduleStrategy(activeVersion)
                    .prepareSchedule(activeVersion.getReference(), false);
            } else {
                processEngine.getScheduleStrategy(activeVersion).onUndeploy(activeVersion,false);
            }
        } else {
            processEngine.getScheduleStrategy(activeVersion).onUndeploy(activeVersion,false);
        }
      
    }
 
    @Override
    public void onAfterReDeploy(
    	String processname, 
    	Reference<ProcessModell> modellReference, 
    	ProcessHandler processHandler,
    	ProcessStateManager stateManager, 
    	DeploymentManager deploymentManager,
	QualityOfService qosNewEvents,
		ProcessModell oldProcessModell,
		ProcessModell newProcessModell,
		ProcessStateManager stateManagerNew
    		) throws EpiBaseException, RuntimeException {
    		   
	    // The jobs registered below run asynchronously through the lifecycle manager and not in
	    // this call, so their inputs are passed through constructor arguments.
	    DeploymentService deploymentService = (DeploymentService)ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
	    ScenarioLifeCycleManager lifeCylcleManager = deploymentService.getScenarioLifeCycleManager();
	    
	    // Scheduler neu starten
	    if (ProcessEngineImpl.mustPrepareSchedule(oldProcessModell, newProcessModell)) {
    	    // With a changed identifier the job also carries the new model's start-event QoS,
    	    // because executeJob has to pass it to doAsynchronousRestartWithIdChange.
    	    if (ProcessEngineImpl.isProcessIdentifierStable(oldProcessModell, newProcessModell)) {
    	        lifeCylcleManager.registerLifeCycleJob(
    	           new LifeCycleJobBasePrepareScheduling( 
       				modellReference,
       				stateManager.isPersistent()
       				));
    	    } else {
    	        lifeCylcleManager.registerLifeCycleJob(
    	                new LifeCycleJobBasePrepareSchedulingWithIdChange(
    	                        modellReference,
    	                        stateManager.isPersistent(),
    	                        StrategyUtil.getQualityOfServiceForStartEvent(newProcessModell))
    	                );
    	    }
	    }
	    
	   // The revision counter is raised and a restart job is queued only when both the identifier
	   // and the state manager are unchanged; otherwise nothing in this block runs.
	   if (ProcessEngineImpl.isProcessIdentifierStable(oldProcessModell,
				newProcessModell)
				&& ProcessEngineImpl.isStateManagerStable(oldProcessModell,
						newProcessModell)) {
	       // The revision handed to the restart job is stateManagerNew's counter minus one. For
	       // example, a counter of 5 read after this increment gives 4.
	       stateManager.incrementRevisionCounter();
	        
	       // With no active cluster, or with volatile QoS, the restart item goes on the queue
	       // immediately in this thread. Persistent QoS in a cluster defers it to a
	       // LifeCycleAddRestartJobToQueue, which calls the same helper when it is executed.
	       if ((!BaseNodeData.isClusterActive() || (qosNewEvents == QualityOfService.VOLATILE) )) {
				scheduleRestartJobToQueue(
							modellReference, 
							qosNewEvents,
							newProcessModell.isFifo(),
							stateManagerNew.getCurrentRevisionCounter()-1);
				
		   } else {
		   
			    lifeCylcleManager.registerLifeCycleJob(
			    		new LifeCycleAddRestartJobToQueue( 
			       				modellReference, 
			       				newProcessModell.isFifo(),
			       				qosNewEvents,
			       				stateManagerNew.getCurrentRevisionCounter()-1
			       				));
		   } 
	    }
	}

	/**
	 * Used directly by onAfterReDeploy and from LifeCycleAddRestartJobToQueue.executeJob, so the
	 * queuing logic for both paths is kept in one place.
	 */
	private static void scheduleRestartJobToQueue(Reference<ProcessModell> modellReference, 
			 QualityOfService qosNewEvents,
			 boolean isFifo, long currentRevisionCounter) throws EpiBaseException {
		
		WorkQueueClient queueClient;
		QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		// A null queue name together with the QoS selects the queue, so the queue kind follows
		// qosNewEvents.
		queueClient = queueFactory.lookupQueue(null, qosNewEvents);
		WorkItemRestartJob restartJob = 
		    new WorkItemRestartJob(0,
		            EventSource.PROCESS_ENGINE, ProcessEngine.IDENTIFIER,
		            modellReference, 
		            qosNewEvents, 
		            currentRevisionCounter, 
		            isFifo, 4, 0, 0);
		queueClient.addWorkItem(restartJob);
	}

	/**
	 * Lifecycle Job um nach dem Setzen der PraeAllikoirung einen PrepareSchedule anzustoßen.
	 *
	 */
    public static class LifeCycleJobBasePrepareScheduling extends LifeCycleJobBase {
    	
    	/**
    	 * executeJob only tests for "P", so any stored type string other than PERSISTENT selects
    	 * the non-persistent state manager.
    	 */
    	static final String PERSISTENT = "P";
    	static final String VOLATILE = "V";
 	
     	public LifeCycleJobBasePrepareScheduling() {};
     		
    	public LifeCycleJobBasePrepareScheduling(Reference<ProcessModell> processModell, 
    			boolean isPersistent) {	
    		// This job needs neither a QoS nor a revision, so it passes null and -1.
    		super(processModell, 
    			  isPersistent ? PERSISTENT : VOLATILE,  
    			  null,                                 
    			  -1); 
    	}

    	/**
    	 * Finds the state manager from the persistence letter, loads the model through the reader
    	 * for the reference's scenario ID, and starts a restart that keeps the same ID type.
    	 */
    	public boolean executeJob(Reference<ProcessModell> modellReference,
    			String persistenceType, String qualityOfService) throws EpiBaseException {
    		ProcessEngineImpl processEngine = (ProcessEngineImpl)ServiceRegistry.getServiceInstance("ProcessEngine",ProcessEngineImpl.class);
    		PersistenceService persistenceService = (PersistenceService)ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class); 
    		ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(modellReference.getProcessScenarioID());
    		ProcessStateManager stateManager = processEngine.getStateManagerByPersistenceType(persistenceType.equals(PERSISTENT));
    		processEngine.doAsynchronousRestartWithSameIDType(stateManager, 
    				modellReference, 
    				(ProcessModell)processScenario.load(modellReference));
    		return false;
    	}
    }

    
	/**
	 * Berechnet das Scheduling neu wenn der Prozessidentifier geändert wurde.
	 *
	 */
    public static class LifeCycleJobBasePrepareSchedulingWithIdChange extends LifeCycleJobBase {
    	
    	static final String PERSISTENT = "P";
    	static final String VOLATILE = "V";
 	
     	public LifeCycleJobBasePrepareSchedulingWithIdChange() {};
     		
    	public LifeCycleJobBasePrepareSchedulingWithIdChange(Reference<ProcessModell> processModell, 
    			boolean isPersistent,QualityOfService qos) {	
    		// executeJob rebuilds the QoS with QualityOfService.valueOf, so qos.toString() must
    		// give the constant's exact name, and qos must not be null.
    		super(processModell, 
    			  isPersistent ? PERSISTENT : VOLATILE,  
    			  qos.toString(),                                 
    			  -1); 
    	}

    	public boolean executeJob(Reference<ProcessModell> modellReference,
    			String persistenceType, String qualityOfService) throws EpiBaseException {
    		
    		ProcessEngineImpl processEngine = (ProcessEngineImpl)ServiceRegistry.getServiceInstance("ProcessEngine",ProcessEngineImpl.class);
    		PersistenceService persistenceService = (PersistenceService)ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class); 
    		// As in the same-ID job, only "P" maps to the persistent state manager.
    		ProcessStateManager stateManager = processEngine.getStateManagerByPersistenceType(persistenceType.equals(PERSISTENT));
    		ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(modellReference.getProcessScenarioID());
    		
     		// Unlike the same-ID job, the QoS string stored at registration is converted back and
     		// passed on with the loaded model.
     		processEngine.doAsynchronousRestartWithIdChange(stateManager, 
    				modellReference, 
    				(ProcessModell)processScenario.load(modellReference),
    				QualityOfService.valueOf(qualityOfService));
    		
    		return false;
    	}
    }

    
    /**
     * Legt den Restart-Job für die Startevents des Prozesses wieder auf eine WorkQueue.
     *
     */
    public static class LifeCycleAddRestartJobToQueue extends LifeCycleJobBase {
    	
    	/**
    	 * The FIFO flag is carried in the type string; any value other than "FIFO" is read back as
    	 * non-FIFO.
    	 */
    	static final String FIFO = "FIFO";
    	static final String BE = "BE";
 
      	public LifeCycleAddRestartJobToQueue() {};
   		public LifeCycleAddRestartJobToQueue(Reference<ProcessModell> processModell,
    			boolean isFIFO, QualityOfService qos, long revisionCounter) {	
    		// The revision counter is kept in the base class and read back through
    		// getRevisionCounter when the job executes.
    		super(processModell, 
    			  isFIFO ? FIFO : BE,  
    			  qos.toString(),                                 
    			  revisionCounter); 
    	}

    	/**
    	 * The queueType parameter receives the FIFO or BE string stored by the constructor, not a
    	 * persistence letter.
    	 */
    	public boolean executeJob(Reference<ProcessModell> modellReference,
    			String queueType, String qualityOfService) throws EpiBaseException {
    		scheduleRestartJobToQueue(
    				modellReference, 
    				QualityOfService.valueOf(qualityOfService),
    				queueType.equals(FIFO),
					super.getRevisionCounter());
    		
    		return false;
    	}
    }
}
