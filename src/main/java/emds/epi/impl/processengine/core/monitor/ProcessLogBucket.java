package emds.epi.impl.processengine.core.monitor;

import emds.epi.impl.processengine.ProcessTokenEventLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to store the various process objects for the persistence writer thread
 *
 */
public class ProcessLogBucket {
	/* cache class for all internal entries */
	private List<ProcessTokenEventLog> processLogCache = new ArrayList<ProcessTokenEventLog>();
	
	/* created time of this class (used for the over time check) */
	private long createTime = System.currentTimeMillis();
	
	/**
	 * Return the list for the caller
	 */
	public List<ProcessTokenEventLog> getProcessLogCache() {
		// This is the live list. The writer clears it in place, so size() reports what is still
		// unwritten.
		return processLogCache;
	}
	/**
	 * Add some entries
	 * @param addEntries
	 */
	public void addEntries(List<ProcessTokenEventLog> addEntries) {
		processLogCache.addAll(addEntries);
	}

	/**
	 * Add one entry
	 * @param addEntry
	 */
	public void addEntry(ProcessTokenEventLog addEntry) {
		processLogCache.add(addEntry);
	}
	
	/**
	 * Return the current size of this class
	 */
	public int size() {
		return processLogCache.size();
	}

	/**
	 * Check whether this bucket is older than the given delta in milliseconds
	 * @param delta
	 */
	public boolean isOverTime(final long delta) {
		// The age counts from construction; adding entries does not reset it.
		return (System.currentTimeMillis() - createTime) > delta;
	}
}
