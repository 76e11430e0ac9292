/*
 * Keeps at most one live mass delete runnable and one live mass abort runnable per scenario/state
 * key. Each runnable is started on its own thread, and a delete is refused while an unfinished
 * abort holds the same key, and the reverse. Two maps, keyed by buildMassOperationMapId, hold the
 * runnables, and every public method first waits up to 300 seconds for one shared lock before
 * touching them. Callers add a runnable, poll its current result while it works, then call the
 * matching remove method to stop it and drop its entry. A finished runnable stays in its map until
 * it is removed or replaced by a later add on the same key.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.server.processengine.monitor.data.MassOperationResult;
import emds.epi.impl.processengine.runnable.MassAbortProcessesRunnable;
import emds.epi.impl.processengine.runnable.MassDeleteProcessesRunnable;
import emds.util.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class will handle all the threads starts for mass delete and mass abort operations. It triggers only one mass 
 * delete or abort operation on each process model/state. If the operation is already running, thread will not be started. 
 * It also checks for compatibility of mass operations. For example, if a mass delete operation for a given model/state
 * is already running, then a mass abort operation for that same model/state cannot be performed (will not be started). 
 * Similarly, if a mass abort operation is running for a given model/state, a mass delete operation for the same 
 * model/state cannot be performed (will not be started).
 */
public class MassOperationThreadHandler {
	
	/**
	 * Status codes returned by addMassDeleteRunnable and addMassAbortRunnable.
	 * THREAD_ALREADY_RUNNING is also what those methods return when the lock wait times out or is
	 * interrupted.
	 */
	public static final int THREAD_CANCELED = -1;
	public static final int THREAD_STARTED = -2;
	public static final int THREAD_ALREADY_RUNNING = -3;
	public static final int THREAD_INCOMPATIBLE_RUNNING = -4;
	
	/**
	 * Read and written only while lock is held; an entry outlives its runnable's completion until
	 * a remove call or a new add on the same key overwrites it.
	 */
	private Map<String, MassDeleteProcessesRunnable> massDeleteProcessesRunnableMap = new HashMap<String, MassDeleteProcessesRunnable>();
	private Map<String, MassAbortProcessesRunnable> massAbortProcessesRunnableMap = new HashMap<String, MassAbortProcessesRunnable>();
	
	private static MassOperationThreadHandler instance = null;
	
	private static final int LOCK_TIMEOUT_SECONDS = 300;
	/**
	 * Reentrant, so the private checks called from the add methods can take it again while the
	 * caller already holds it; their nested tryLock succeeds at once and their finally drops only
	 * that extra hold.
	 */
	private Lock lock;

	private MassOperationThreadHandler() {
		lock = new ReentrantLock();
	}

	/**
	 * Lazily creates the single instance; the check repeated inside the class monitor keeps two
	 * racing first callers from both running the constructor.
	 */
	public static MassOperationThreadHandler getInstance() {
		if(instance == null){
			synchronized (MassOperationThreadHandler.class) {
				if(instance == null){
					instance = new MassOperationThreadHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the progress snapshot of the delete runnable registered under this key, or null when
	 * no entry exists, the entry is null, or the lock is not obtained in time. clusterNode is not
	 * used here.
	 */
	public MassOperationResult getCurrentMassDeleteOperationResult(String clusterNode,ScenarioIdentifier scenarioID, int state) {
		MassOperationResult result=null;
		try{
			if(lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)){
				String runnableId = buildMassOperationMapId(scenarioID, state);
				if(massDeleteProcessesRunnableMap.containsKey(runnableId)){
					MassDeleteProcessesRunnable runnable = massDeleteProcessesRunnableMap.get(runnableId);
					if(runnable!=null){
						result = runnable.getCurrentMassOperationResult();
					}
				}
			}
		}catch(InterruptedException e){
			LogHelper.logError("Error getting current result for PROCESSES MASS DELETE Runnable with id " + buildMassOperationMapId(scenarioID, state), e);
		}finally{
			lock.unlock();
		}
		return result;
	}
	
	/**
	 * Abort counterpart of getCurrentMassDeleteOperationResult, reading from the abort map with
	 * the same null cases.
	 */
	public MassOperationResult getCurrentMassAbortOperationResult(String clusterNode,ScenarioIdentifier scenarioID, int state) {
		MassOperationResult result=null;
		try{
			if(lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)){
				String runnableId = buildMassOperationMapId(scenarioID, state);
				if(massAbortProcessesRunnableMap.containsKey(runnableId)){
					MassAbortProcessesRunnable runnable = massAbortProcessesRunnableMap.get(runnableId);
					if(runnable!=null){
						result = runnable.getCurrentMassOperationResult();
					}
				}
			}			
		}catch(InterruptedException e){
			LogHelper.logError("Error getting current result for PROCESSES MASS ABORT Runnable with id " + buildMassOperationMapId(scenarioID, state), e);
		}finally{
			lock.unlock();
		}
		return result;
	}	
	
	/**
	 * Order matters: an unfinished abort on the key gives THREAD_INCOMPATIBLE_RUNNING before the
	 * delete slot is even checked, an unfinished delete gives THREAD_ALREADY_RUNNING, and only
	 * then is a new thread started. Because the whole sequence runs under one lock, two concurrent
	 * calls for the same key cannot both start a thread.
	 */
	public int addMassDeleteRunnable(String clusterNode,ScenarioIdentifier scenarioID, int state) {
		try{
			if(!lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)){
				return THREAD_ALREADY_RUNNING;
			}
			// For a scenario whose unique ident is "S1" and state 2 the key is "S1_2", the same
			// key the abort side builds, which is what lets the two maps be cross-checked.
			String runnableId = buildMassOperationMapId(scenarioID, state);
			if(!isMassDeleteProcessesRunnableExecutionCompatible(runnableId)){
				return THREAD_INCOMPATIBLE_RUNNING;
			}
			if(!isMassDeleteProcessesRunnableMapEntryAvailable(runnableId)){
				return THREAD_ALREADY_RUNNING;
			}
			
			MassDeleteProcessesRunnable massDeleteProcessesRunnable = new MassDeleteProcessesRunnable(clusterNode,scenarioID, state);
	        Thread processMassDeleteThread = new Thread(massDeleteProcessesRunnable);
	        processMassDeleteThread.start();
	        // The entry is stored after start(), but no other caller can see the gap because the
	        // lock is still held; a finished delete already under this key is simply overwritten.
	        massDeleteProcessesRunnableMap.put(runnableId, massDeleteProcessesRunnable);
	        return THREAD_STARTED;
	        
		}catch(InterruptedException e){
			LogHelper.logError("Error starting PROCESSES MASS DELETE Runnable with id " + buildMassOperationMapId(scenarioID, state), e);
		}finally{
			lock.unlock();
	    }
		return THREAD_ALREADY_RUNNING;
	}
	
	/**
	 * Mirror of addMassDeleteRunnable: an unfinished delete on the key blocks the abort, and an
	 * unfinished abort reports it as already running.
	 */
	public int addMassAbortRunnable(String clusterNode,ScenarioIdentifier scenarioID, int state) {
		try{
			if(!lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)){
				return THREAD_ALREADY_RUNNING;
			}
			String runnableId = buildMassOperationMapId(scenarioID, state);
			if(!isMassAbortProcessesRunnableExecutionCompatible(runnableId)){
				return THREAD_INCOMPATIBLE_RUNNING;
			}
			if(!isMassAbortProcessesRunnableMapEntryAvailable(runnableId)){
				return THREAD_ALREADY_RUNNING;
			}
			
			MassAbortProcessesRunnable massAbortProcessesRunnable = new MassAbortProcessesRunnable(clusterNode,scenarioID, state);
	        Thread processMassDeleteThread = new Thread(massAbortProcessesRunnable);
	        processMassDeleteThread.start();
	        massAbortProcessesRunnableMap.put(runnableId, massAbortProcessesRunnable);
	        return THREAD_STARTED;
	        
		}catch(InterruptedException e){
			LogHelper.logError("Error starting PROCESSES MASS ABORT Runnable with id " + buildMassOperationMapId(scenarioID, state), e);
		}finally{
			lock.unlock();
	    }
		return THREAD_ALREADY_RUNNING;
	}	
	
	/**
	 * Calls stop() on the registered delete runnable, returns what it gives back, and always
	 * removes the key once it exists, even if it maps to null. Returns null when there is no entry
	 * or the lock is not obtained.
	 */
	public MassOperationResult removeMassDeleteRunnable(String clusterNode,ScenarioIdentifier scenarioID, int state) {
		MassOperationResult result = null;
		try{
			if(lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)){
				String runnableId = buildMassOperationMapId(scenarioID, state);
				if(massDeleteProcessesRunnableMap.containsKey(runnableId)){
					MassDeleteProcessesRunnable runnable = massDeleteProcessesRunnableMap.get(runnableId);
					if(runnable!=null){
						result = runnable.stop();
					}
					massDeleteProcessesRunnableMap.remove(runnableId);
				}
			}
		}catch(InterruptedException e){
			LogHelper.logError("Error removing PROCESSES MASS DELETE Runnable with id " + buildMassOperationMapId(scenarioID, state), e);
		}finally{
			lock.unlock();
	    }
		return result;
	}

	/**
	 * Abort counterpart of removeMassDeleteRunnable with the same return and removal rules.
	 */
	public MassOperationResult removeMassAbortRunnable(String clusterNode,ScenarioIdentifier scenarioID, int state) {
		MassOperationResult result = null;
		try{
			if(lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)){
				String runnableId = buildMassOperationMapId(scenarioID, state);
				if(massAbortProcessesRunnableMap.containsKey(runnableId)){
					MassAbortProcessesRunnable runnable = massAbortProcessesRunnableMap.get(runnableId);
					if(runnable!=null){
						result = runnable.stop();
					}
					massAbortProcessesRunnableMap.remove(runnableId);
				}
			}			
		}catch(InterruptedException e){
			LogHelper.logError("Error removing processes mass ABORT Runnable with id " + buildMassOperationMapId(scenarioID, state), e);			
		}finally{
			lock.unlock();
	    }
		return result;
	}	
	
	/**
	 * A mass delete operation can only happen in case there are no ongoing mass abort operations running for the same 
	 * model/state.
	 */
	private boolean isMassDeleteProcessesRunnableExecutionCompatible(String runnableId) {
		try{
			if(lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)){
				if(!massAbortProcessesRunnableMap.containsKey(runnableId)){
					return true;
				}else{
					MassAbortProcessesRunnable massAbortProcessesRunnable = massAbortProcessesRunnableMap.get(runnableId);
					// A null entry or a finished abort counts as no conflict; a lock timeout or
					// interrupt is reported as incompatible.
					if(massAbortProcessesRunnable == null || massAbortProcessesRunnable.isFinished()){
						return true;
					}else{
						return false;
					}
				}
			}else{
				return false;
			}
		}catch(InterruptedException e){
			LogHelper.logError("Error checking if processes mass delete Runnable with id " + runnableId + " can be executed, not being a conflict with other incompatible currently running mass operations. ", e);
			return false;
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * A mass abort operation can only happen in case there are no ongoing mass delete operations running for the same 
	 * model/state.
	 */
	private boolean isMassAbortProcessesRunnableExecutionCompatible(String runnableId) {
		try{
			if(lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)){
				if(!massDeleteProcessesRunnableMap.containsKey(runnableId)){
					return true;
				}else{
					MassDeleteProcessesRunnable massDeleteProcessesRunnable = massDeleteProcessesRunnableMap.get(runnableId);
					if(massDeleteProcessesRunnable == null || massDeleteProcessesRunnable.isFinished()){
						return true;
					}else{
						return false;
					}
				}
			}else{
				return false;
			}
		}catch(InterruptedException e){
			LogHelper.logError("Error checking if processes mass abort Runnable with id " + runnableId + " can be executed, not being a conflict with other incompatible currently running mass operations. ", e);
			return false;
		}finally{
			lock.unlock();
		}
	}
	
	
	/**
	 * The delete slot is free when the key is absent or its runnable has finished. A lock timeout
	 * or interrupt reports it as not free, which the caller turns into THREAD_ALREADY_RUNNING.
	 */
	private boolean isMassDeleteProcessesRunnableMapEntryAvailable(String runnableId) {
		try{
			if(lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)){
				if(!massDeleteProcessesRunnableMap.containsKey(runnableId)){
					return true;
				}else{
					MassDeleteProcessesRunnable massDeleteProcessesRunnable = massDeleteProcessesRunnableMap.get(runnableId);
					if(massDeleteProcessesRunnableMap == null || massDeleteProcessesRunnable.isFinished()){
						return true;
					}else{
						return false;
					}
				}
			}else{
				return false;
			}
		}catch(InterruptedException e){
			LogHelper.logError("Error checking if processes mass delete Runnable with id " + runnableId + "is available to be started. ", e);
			return false;
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Takes no lock itself, so it relies on addMassAbortRunnable already holding it.
	 */
	private boolean isMassAbortProcessesRunnableMapEntryAvailable(String runnableId) {
		if(!massAbortProcessesRunnableMap.containsKey(runnableId)){
			return true;
		}else{
			MassAbortProcessesRunnable massAbortProcessesRunnable = massAbortProcessesRunnableMap.get(runnableId);
			if(massAbortProcessesRunnableMap == null || massAbortProcessesRunnable.isFinished()){
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * Joins the unique ident and the state with an underscore. A null scenario or a null ident
	 * yields null, and since HashMap accepts a null key, all such calls share one entry.
	 */
	private String buildMassOperationMapId(ScenarioIdentifier scenarioID, int state) {
		String runnableId = null;
		if(scenarioID != null && scenarioID.getUniqueIdent() != null){
			runnableId = scenarioID.getUniqueIdent() + "_" + state;
		}		
		return runnableId;
	}
	
}
