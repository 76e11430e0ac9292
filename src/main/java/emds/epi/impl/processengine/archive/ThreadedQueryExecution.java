/*
 * Obtains the process count for a filter, either from the query manager's cache or by running
 * getCountForFilter on its own thread. startExecution must be called first; waitAndGetResult then
 * blocks until the count is known and rethrows any failure the worker captured.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;

/**
 * Computes the count of processes matching a filter in a separate thread,
 * unless the count is already cached.
 */
public class ThreadedQueryExecution extends Thread {
	
	private DatabaseArchiveQueryManager queryManager;
	private ProcessFilter filterObject;
	private LazyDataFilter dataFilter;
	private int count;
	private EpiBaseException countExcept;
	
	private ThreadedQueryExecution(DatabaseArchiveQueryManager queryManager, ProcessFilter filterObject,
			LazyDataFilter dataFilter) {
		super();
		this.queryManager = queryManager;
		this.filterObject = filterObject;
		this.dataFilter = dataFilter;
	}
	
	public static ThreadedQueryExecution startExecution(DatabaseArchiveQueryManager queryManager, ProcessFilter filterObject,
			LazyDataFilter dataFilter) throws TechnicalException {
		
		ThreadedQueryExecution executor = new ThreadedQueryExecution(queryManager,filterObject,dataFilter);
		// A negative cached value means a cache miss, so only then is the thread started;
		// otherwise the cached count is the result.
		executor.count = queryManager.checkCacheForFilter(filterObject, dataFilter);
		if (executor.count < 0) {
			executor.start();
		}
		return executor;
	}
	
	public  int waitAndGetResult()  throws EpiBaseException  {
		try {
			// join returns at once if the thread was never started. It also makes the count and
			// exception set in run visible to this caller.
			join();
		} catch (InterruptedException e) {			
		}
		if (countExcept != null) { 
				throw countExcept; 
		} 
		return count;
	}

	@Override
	public void run() {
		
		try {
			count = queryManager.getCountForFilter(filterObject, dataFilter);
		} catch (EpiBaseException e) {
			countExcept = e;
		}
	}

}
