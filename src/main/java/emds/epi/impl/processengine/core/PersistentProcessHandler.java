package emds.epi.impl.processengine.core;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.util.Cache;
import emds.util.Duration;
import emds.util.FifoCache;
import emds.util.TimeUnit;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * <p>
 * The PersistentProcessHandler cares about the handling of persistent Processes.<br>
 * It caches the process details within a Soft-Reference on the ProcessInstance level.
 * If a Instance is no longer needed a cacheClean will recycle it.<br>
 * On rollback event the ProcessInstance will be removed form cache.
 *
 */
public class PersistentProcessHandler extends BaseProcessHandler {
	/**
	 * Lock namespace used for every persistent process lock; changing it stops locks from matching
	 * those already held under the old name.
	 */
	private static final String LOCK_NAMESPACE = "urn:emds:process";
	private static final String IDENTIFIER_CATEGORY = "PROCESS_ID_PERSISTENT";
	/**
	 * Every persistent identifier carries this prefix; createProcessInstance and invalidate both
	 * rely on it to tell persistent references apart.
	 */
	private static String STANDARD_PREFIX = "P:";	
	
	/** The persistent cache of ProcessInstances */
	private Cache<String,SoftReference<ProcessInstance>>    processCache 	   = new FifoCache<String,SoftReference<ProcessInstance>>(1000);
	/** THe persistence layer to persist and load ProcessInstances */
	private ProcessInstancePersistenceLayer persistenceLayer = new ProcessInstancePersistenceLayer(ProcessInstancePersistenceLayer.MODE_PERSISTENT);
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void assignProcessEngine(ProcessEngine processEngine) throws EpiBaseException {
		super.assignProcessEngine(processEngine);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProcessInstance createProcessInstance(String creator,ProcessModell processModell, int startEvent,OrchestraLink processOwner,String processReference,boolean isStandalone,String versionTag) throws EpiBaseException {	
		// check the provided process Reference
		if( processReference!=null && !processReference.startsWith( STANDARD_PREFIX ) ) {
			// A reference without the persistent prefix is dropped, so a fresh identifier is drawn
			// below instead of reusing a foreign one.
			processReference = null;
		}
		
		// create the reference
		if( processReference==null ) {
			// create a new processInstances
			IdentityService sequenceService      = (IdentityService)ServiceRegistry.getServiceInstance("IdentityService",IdentityService.class );
			IdentifierStrategy hiLoStrategy      = sequenceService.getStrategy( "HILO" );
			// Same identifier source as preCreateProcessIdentifier, so pre-created and created
			// identifiers share one sequence.
			processReference                     = hiLoStrategy.getStringIdentifier(IDENTIFIER_CATEGORY,STANDARD_PREFIX);
		} else {
			// set the reference and delete all already existing process instances
			ProcessInstance oldProcess = persistenceLayer.loadProcessFromExternal( processReference );
			if( oldProcess != null ) {
				// Reusing a given reference replaces the stored process: any earlier instance
				// under it is deleted before the new one is built.
				persistenceLayer.removeProcessInstances( processReference );
			}
		} 
		
		return new ProcessInstanceImpl( processModell,QualityOfService.PERSISTENT,processReference,startEvent,processOwner,isStandalone,versionTag ); 
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String preCreateProcessIdentifier( ProcessModell processModellName ) throws EpiBaseException {
		// create a new processInstances
		IdentityService sequenceService      = (IdentityService)ServiceRegistry.getServiceInstance("IdentityService",IdentityService.class );
		IdentifierStrategy hiLoStrategy      = sequenceService.getStrategy( "HILO" );
		return hiLoStrategy.getStringIdentifier( IDENTIFIER_CATEGORY, STANDARD_PREFIX );
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onEnsureAccessPolicyProcessInstance(ProcessReference reference) throws EpiBaseException {
        LockingRequisition lockingReq = (LockingRequisition)RuntimeContext.obtainContext().getContextObject(LockingRequisition.class);
        // Takes a lock on the process identifier for the configured timeout in seconds,
        // serialising access to one persistent process.
        lockingReq.aquireLock( LOCK_NAMESPACE , reference.getProcessIdentifier(), new Duration(lockTimeout,TimeUnit.SECOND), true, false );		
	}

	
	/**
	 * Attach a certain process instance to the current cache and register a rollback handler to 
	 * remove the processInstace from cache.
	 * 
	 * @param processIdentifier the persistent identifier of the process
	 * @param processInstance the processInstance to be placed in cache
	 */
	public void attachToCache( String processIdentifier, ProcessInstance processInstance ) {
		// Cache entry is added at once; the rollback member below takes it out again so a rolled
		// back transaction leaves no unsaved instance in the cache.
		processCache.put( processIdentifier, new SoftReference<ProcessInstance>( processInstance ) );
		
		// define a transaction handler
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			/**
			 * {@inheritDoc}
			 */
			public void rollback() {
				processCache.remove( processIdentifier );
			}
		});		
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProcessStart(String processIdentifier,final ProcessInstance processInstance) {
		processCache.put( processIdentifier, new SoftReference<ProcessInstance>( processInstance ) );
		
		// define a transaction handler
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			/**
			 * {@inheritDoc}
			 */
			public void rollback() {
				processCache.remove( processIdentifier );
			}
		} );			
	}	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProcessFinish(String processIdentifier,ProcessInstance processInstance,ProcessModell processModell) throws EpiBaseException {
		// obtain reference to basic services
        MessageStore messageStore  = (MessageStore)ServiceRegistry.getServiceInstance( "MessageStore",MessageStore.class );
        MessageLock messageLock    = messageStore.getMessageLock();		
		
		// free all messages if any
		messageLock.unlockMessage( 2, processIdentifier,processEngine.getLeaseTime( processInstance.isAborted() ) );
		
		// Delete the process from chache and in all cases from database
		processCache.remove( processIdentifier );
		// Database rows are removed on every finish, whether or not the instance was cached.
		persistenceLayer.removeProcessInstances( processIdentifier );			
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProcessInstance getProcessInstanceByExtID(final String externalIdentifier) throws EpiBaseException {
		// return the process reference as a lookup from cache and database 	
		SoftReference<ProcessInstance> processRef = processCache.get( externalIdentifier );
		ProcessInstance processInstance           = null;
		
		// A null reference means a cache miss; a non-null one may still be empty if the instance
		// was reclaimed.
		if( processRef!=null ) {
			// get the referenced process instance if possible
			processInstance = processRef.get();
		} 
		
		// if we didnt get a process instance create one
		if( processInstance==null ) {
			// obtain the flatten based process from database
			 processInstance = persistenceLayer.loadProcessFromExternal( externalIdentifier );
			
			// A missing process is not cached, so the method returns null and the next call
			// queries the database again.
			if( processInstance != null ) {
				// Cache the process
				processCache.put( externalIdentifier, new SoftReference<ProcessInstance>( processInstance ) );
			}
		}
		
		// define a transaction handler
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			/**
			 * {@inheritDoc}
			 */
			public void rollback() {
				// Registered even for a cache hit or a miss, so any rollback drops the entry and
				// forces a reload from the database.
				processCache.remove( externalIdentifier );
			}
		});
		
		return processInstance;	}


	@Override
	public void onInstallProcessModell(ProcessModell processModell) throws EpiBaseException {

	}


	@Override
	public void onUnInstallProcessModell(Reference<ProcessModell> processModell) throws EpiBaseException {

	}


	@Override
	public void onShutdown() {

	}


	@Override
	public void onStartup() {

	}


	@Override
	public int getActiveProcessesCount(Reference<ProcessModell> processModell) throws EpiBaseException {
		return persistenceLayer.getActiveProcessesCount(processModell);
	}


	@Override
	public List<String> getActiveProcessWithCallback(Reference<ProcessModell> processModell) throws EpiBaseException, RuntimeException {
		return persistenceLayer.getActiveProcessWithCallback(processModell);
	}


	@Override
	public void onDeActivate(ProcessEngine processEngine, DeploymentManager deploymentManager, ProcessModell processModell) throws EpiBaseException {

	}

	@Override
	public void onProcessSave(final ProcessInstance processInstance, boolean firstTime) throws EpiBaseException {
		/* If the process has finished already we won't need to cache it */
        if (processInstance.getEndTime ()!=null) {
        	// A finished process is neither saved nor given a rollback member.
        	return;
        }
        
		/* Set the new or updated process instance in the persistence structures */
		persistenceLayer.saveProcessInstance( processInstance, firstTime );
		
		// define a transaction handler
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			/**
			 * {@inheritDoc}
			 */
			public void rollback() {
				// On rollback the cached copy may be ahead of the database, so it is dropped and
				// reloaded on next access.
				processCache.remove( processInstance.getProcessIdentifier() );
			}
		});				
	}

	@Override
	public void onCleanupInteralStructures(ProcessModell processModell, DeploymentManager deploymentManager) throws EpiBaseException {
		persistenceLayer.deleteAllProcess( processModell.getReference() );
	}

	@Override
	public void onActivate(ProcessEngine processEngine, DeploymentManager deploymentManager, ProcessModell processModell) throws EpiBaseException {

	}

	@Override
	public void freePersistentProcessInformation(String processIdentifier, boolean isAbort) throws EpiBaseException {
		super.freePersistentProcessInformation(processIdentifier, isAbort);
		
		// Delete the process from chache and in all cases from database
		persistenceLayer.removeProcessInstances( processIdentifier );
		// Rows are removed before the cache entry, so a lookup in between may still hit the cached
		// instance.
		processCache.remove( processIdentifier );
	}

	@Override
	public void freeProcessInformationForRestart(String processIdentifier) throws EpiBaseException {
		ProcessInstance oldProcess = persistenceLayer.loadProcessFromExternal( processIdentifier );
		if( oldProcess != null ) {
			// Rows are deleted only when a stored process is found; the cache entry is cleared in
			// any case.
			persistenceLayer.removeProcessInstances( processIdentifier );
		} 
		processCache.remove( processIdentifier );
	}


	@Override
	public void onClusterSwitchOccured( String clusterNode ) {
		// A cluster switch discards all cached instances, since another node may have changed
		// them; the new cache holds 2000 entries, not the initial 1000.
		processCache = new FifoCache<String,SoftReference<ProcessInstance>>(2000);		
	}

	@Override
	public void onLocalClusterSwitchOccured() {
		this.onClusterSwitchOccured(null);
	}

	@Override
	public void invalidate(String processIndentifier) {
		// Only identifiers with the persistent prefix are evicted; others are ignored, not
		// belonging to this handler.
		if( processIndentifier.startsWith( STANDARD_PREFIX ) ) {
			processCache.remove( processIndentifier );
		}
	}
}
