/*
 * Batches scenario identifiers whose overview record needs rewriting, and every 10 seconds
 * persists the current KPI for each through ProcessOverviewPersistence. requireUpdateOfLog may be
 * called from any thread. The set guarded by reentrantLock deduplicates, so a scenario flagged
 * many times in one period is written once. A batch runs only when ProcessKpiHandler admits
 * housekeeping; otherwise, or on any write failure, the whole batch is put back for the next
 * round.
 */
package emds.epi.impl.processengine.kpi;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class ProcessOverviewHandlerThread extends Thread {
	private Set<String> updateEntry = new HashSet<String>();
	
	private ReentrantLock reentrantLock = new ReentrantLock();
	private ProcessKpiHandler kpiHandler = null;
	private ProcessOverviewPersistence persistence = null;
	
	public ProcessOverviewHandlerThread(ProcessKpiHandler kpiHandler, ProcessOverviewPersistence persistence) {
		this.kpiHandler = kpiHandler;
		this.persistence = persistence;
	}
	
	
	/**
	 * running is set before start, because run exits immediately while the flag is false.
	 */
	public void startIt() {
		this.running = true;
		this.start();
	}
	
	public void requireUpdateOfLog(String scenario) {
		this.reentrantLock.lock();
		updateEntry.add(scenario);
		this.reentrantLock.unlock();
	}

	private transient boolean running = false;

	

	public void run() {
		
		while (running) { 
			try { 
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				;
			}
			
			Set<String> toDoList = new HashSet<String>();
			this.reentrantLock.lock();
			// The set is snapshotted and emptied under the lock, so the writes below run without
			// blocking producers.
			toDoList.addAll(updateEntry);
			updateEntry.removeAll(toDoList);
			this.reentrantLock.unlock();
			if (!this.kpiHandler.checkAndRegistertHousekeeping()) {
				// in this case there is no housekeeping possible. 
				this.reentrantLock.lock();
				updateEntry.addAll(toDoList);
				this.reentrantLock.unlock();
			} else {
				try {
					for (String scenarioIdentifier: toDoList) {
						this.persistence.createOrUpdateScenarioRecord(this.kpiHandler.getKpiManager().getKPIForScenario(scenarioIdentifier),0);
					}
				} catch (Exception e) {
					this.reentrantLock.lock();
					updateEntry.addAll(toDoList);
					this.reentrantLock.unlock();
				} finally {
					this.kpiHandler.releaseHouseKeeping();
				}
			} 
			
		}
	}
	

	public void shutdown() {
		if (running) {
			running = false;
			// The interrupt cuts short the 10-second sleep, and join then waits for any batch in
			// progress to finish.
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
				;
			}
		}
	}
	
}
