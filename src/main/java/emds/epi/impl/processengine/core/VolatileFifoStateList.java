/*
 * Keeps an in-memory FIFO of ProcessData entries guarded by internalLock, and peek only ever hands
 * out the head entry. Changes to the list are registered as TransactionAdapter members and applied
 * in close() only after a commit, so rolled-back work leaves the queue as it was. The canSchedule
 * flag acts as a single gate: switchToRunning clears it, and releasing, unlocking or rolling back
 * a start reopens it. disableDelivery blocks peek during scenario operations. A restart entry at
 * the head blocks delivery until unlockPreparedProcess swaps in real data.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.processengine.LocalVars;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * volatile (in-memory) implementation of the fifo state list
 */
public class VolatileFifoStateList implements FifoStateList{

	/**
	 * One queue slot: the identifier used for lookup, the current data, and whether the slot is a
	 * restart placeholder that peek must withhold.
	 */
	private static class ProcessDataMemory{
		private ProcessData processData;
		private boolean isRestartEntry;
		private String processIdentifier;
		
		public ProcessDataMemory(String processIdentifier, ProcessData processData, boolean isRestartEntry){
			this.processIdentifier = processIdentifier;
			this.processData = processData;
			this.isRestartEntry = isRestartEntry;
		}
		
	}
	
	/**
	 * Entries are ordered by commit of their add, and index 0 is the next candidate for peek.
	 */
	private List<ProcessDataMemory> processList;
	private ReentrantLock internalLock;
	/**
	 * Held across a whole transaction by lockIt and released in that transaction's close, so only
	 * one resource assignment runs on this node at a time.
	 */
	private ReentrantLock externalLock;
	Reference<?> modell;
	
	// semaphore for alternate processing
	private volatile boolean canSchedule;
	/**
	 * Set when a deactivate, undeploy or redeploy operation starts. peek returns null for as long
	 * as it is true.
	 */
	private volatile boolean disableDelivery;

	public VolatileFifoStateList(){
		processList = new ArrayList<ProcessDataMemory>();
		this.canSchedule = true;
		this.disableDelivery = false;
		internalLock = new ReentrantLock();
		externalLock = new ReentrantLock();
	}
	
	@Override
	public void preAllocateScheduleDataOnCreation(String processIdentifier) throws EpiBaseException {
		// don't allocate further processwise data if nothing must be done

	}

	@Override
	public void preAllocateScheduleDataOnRestart(String processIdentifier) throws EpiBaseException {
		// Builds a placeholder with fresh LocalVars and no token reference. It is flagged as a
		// restart entry so that peek withholds it until unlockPreparedProcess replaces the data.
		ProcessData processData = new ProcessData(new LocalVars(), null, System.currentTimeMillis(), false, false, BaseNodeData.getNodeId());
		intAdd(processIdentifier, processData, true);
 	}
	
	@Override
	public void preparedProcessForRestart(boolean executeImmediately) throws EpiBaseException {
		// Marks every queued entry, not only the newly allocated ones. The rollback member clears
		// the flag on all entries again.
		markRestartEntries(true);
		RuntimeContext runtimeContext = RuntimeContext.obtainContext();
		runtimeContext.registerMember(new TransactionAdapter(){
			@Override
			public void rollback() {
				markRestartEntries(false);
			}
		});
	}

	private void markRestartEntries(boolean isRestartEntry) {
		internalLock.lock();
		try {
			for (ProcessDataMemory entry : processList) {
				entry.isRestartEntry = isRestartEntry;
			}
		} finally {
			internalLock.unlock();
		}
	}

	@Override
	public void releaseRestartInformation(String processReference) throws EpiBaseException {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();
      runtimeContext.registerMember(new TransactionAdapter() {

          @Override
          public void close() {
              // Only a committed transaction removes the entry, so failed or rolled-back work
              // keeps the process queued.
              if (getProtocollState() != STATE_COMMITTED) return;

              int index = 0;
              internalLock.lock();
              try {
                  // A missing identifier is ignored, but the schedule gate is still reopened.
                  index = findIndexOfElement(processReference);
                  if (index >= 0) {
                      processList.remove(index);
                  }
                  canSchedule = true;
              } finally {
                  internalLock.unlock();
              }
          }
      });

	}

	@Override
	public void unlockPreparedProcess(ProcessData processData) throws EpiBaseException {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();
      runtimeContext.registerMember(new TransactionAdapter() {

          @Override
          public void close() {
              if (getProtocollState() != STATE_COMMITTED) return;
              int index = 0;
              internalLock.lock();
              try {
                  // Replaces the data of the first entry for this process and clears its restart
                  // flag, which lets peek deliver it.
                  index = findIndexOfElement(processData.getTokenReference().getProcessReference());
                  if (index >= 0) {
                      ((ProcessDataMemory) processList.get(index)).processData = processData;
                      ((ProcessDataMemory) processList.get(index)).isRestartEntry = false;
                  }
                  canSchedule = true;
              } finally {
                  internalLock.unlock();
              }
          }
      });
	}
	
	@Override
	public boolean canScheduleNext() {
		return canSchedule;
	}

	/**
	 * volatile is relaxed
	 */
	@Override
	public QualityOfService getQualityOfService() {
		return QualityOfService.VOLATILE;
	}
	
	@Override
	 public void add(ProcessData processData){
      String processIdentifier = processData.getTokenReference().getProcessReference().getProcessIdentifier();
      intAdd(processIdentifier, processData, false);
	}
	
	// internal add - because of restart information inside the data
	public void intAdd(final String processIdentifier, final ProcessData processData, final boolean isRestart){
      // The entry is appended only after commit, so an add inside a rolled-back transaction never
      // becomes visible to peek.
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();
      runtimeContext.registerMember(new TransactionAdapter() {

          @Override
          public void close() {
              if (getProtocollState() != STATE_COMMITTED) return;

              internalLock.lock();
              processList.add(new ProcessDataMemory(processIdentifier, processData, isRestart));
              internalLock.unlock();
          }
      });
	}

	@Override
	public ProcessData peek() {
		try{
			internalLock.lock();
			
			// Checked before the list, so a paused scenario yields null even when entries are
			// waiting.
			if(disableDelivery){
				// paused operating - need to wait
				return null;
			}
			
			if(processList.isEmpty()){
				return null;
			}else{
				ProcessDataMemory memData = processList.get(0);
				
				// Only the head is inspected. A restart placeholder at index 0 therefore holds
				// back every entry behind it and keeps strict FIFO order.
				if(memData.isRestartEntry){
					// data cannot be processed - need to wait
					return null;
				}
				
				return memData.processData;
			}
		}finally{
			internalLock.unlock();
		}
	}
		
	private int findIndexOfElement(ProcessReference processReference){
		return findIndexOfElement(processReference.getProcessIdentifier());
	}

	/**
	 * Scans linearly and returns the first matching index, or -1 if none matches. Every caller
	 * shown holds internalLock, and duplicate identifiers resolve to the earliest entry.
	 */
	private int findIndexOfElement(String processReference){
		
		for (int i = 0; i < processList.size(); i++) {
			String innerProcess = processList.get(i).processIdentifier;
			if(innerProcess.equals(processReference)){
				return i;
			}
		}
		
		return -1;
	}

	@Override
	public void releaseProcess(final ProcessReference processReference) {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();
      runtimeContext.registerMember(new TransactionAdapter() {

          @Override
          public void close() {
              if (getProtocollState() != STATE_COMMITTED) return;

              internalLock.lock();
              try {
                  int index = findIndexOfElement(processReference);
                  if (index >= 0) {
                      processList.remove(index);
                  }
                  // Reopening the gate lets canScheduleNext report true, so the next head entry
                  // can be started.
                  canSchedule = true;
              } finally {
                  internalLock.unlock();
              }
          }
      });
	}

	@Override
	public int size() {
		return processList.size();
	}

	@Override
	public void switchToRunning(final ProcessData processToStart) {
		// The gate is closed at once and outside the transaction, so canScheduleNext is false
		// while this start is in flight. Commit then marks the data as running, and rollback
		// unmarks it and reopens the gate.
		RuntimeContext runtimeContext = RuntimeContext.obtainContext();
		runtimeContext.registerMember(new TransactionAdapter() {
			public void commit() throws EpiBaseException{
				processToStart.setRunning(true);
			}
			
		    public void rollback(){
		    	processToStart.setRunning(false);
		    	canSchedule = true;
		    }		    
		});
		
		// not at the same transaction
		canSchedule = false;
		
	}

	@Override
	public void init(ProcessModell processModell) {
		modell = processModell.getReference();		
	}
	

	@Override
	public void freeAll(boolean isReDeploy) throws EpiBaseException {

	}
	
	@Override
	public void lockIt() throws EpiBaseException {
		// Only one thread can assign resource on one node at the same time
		externalLock.lock();
		// ReentrantLock only lets its owning thread unlock it, so the close registered here has to
		// run on the thread that called lockIt.
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter(){
			@Override
			public void close(){
				externalLock.unlock();
			}
		});	
	}
	
	private boolean isDeliveryPaused(String operation) {
		// Exact string match against three operation names. Any other operation leaves delivery
		// enabled.
		if("OPERATION_DACTIVATE".equals(operation) ||
		"OPERATION_UNDEPLOY".equals(operation) ||
		"OPERATION_REPLOY".equals(operation)) return true;
		return false;
	}
	
	@Override
	public void onScenarioStateChange(String operation) {
		if(isDeliveryPaused(operation)){
			// Delivery stops immediately. The close member, which does not check the protocol
			// state, re-enables delivery and reopens the gate when the transaction ends, whether
			// it committed or rolled back.
			disableDelivery = true;
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter(){
				@Override
				public void close(){
					internalLock.lock();
					canSchedule = true;
					disableDelivery = false;
					internalLock.unlock();
				}
			});
		}
	}
	
	@Override
	public void onClusterSwitchOccured(String fromNode) {
		// no need to migrate the token information
	}
	
	@Override
	public void receivedProcessFromOtherNode(String processIdentifier) throws EpiBaseException {
		// nothing to do here
	}
	
	@Override
	public void moveProcessToOtherNode(ProcessData processData) throws EpiBaseException {
		// no explicit ownership
	}
}
