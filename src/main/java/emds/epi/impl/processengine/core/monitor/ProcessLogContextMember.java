package emds.epi.impl.processengine.core.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.context.ContextTransactionMember;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.processengine.ProcessTokenEventLog;

import java.util.ArrayList;
import java.util.List;

/**
 * lightweight context class implementing a {@link ContextTransactionMember} to process the log data
*
 */
public class ProcessLogContextMember extends TransactionAdapter implements ContextTransactionMember {
	public static String NAME = ProcessLogContextMember.class.getName();
	
	/* internal store for the log data */
	private List<ProcessTokenEventLog> logItems = new ArrayList<ProcessTokenEventLog>();

	/* persistence writer for the store */
	private ProcessLogPersistence logPersistence;
	
	/**
	 * Constructor
	 * @param logPersistence
	 */
	public ProcessLogContextMember(ProcessLogPersistence logPersistence) {
		this.logPersistence = logPersistence;
	}

	/**
	 * Return the object of this class, which is then stored inside the context class as singleton
	 */
	@Override
	public Object getContextObject() {
		// The context keeps this instance as its member, so all log entries of one context collect
		// in the same list.
		return this;
	}
	
	@Override
	public void voteCommit() throws EpiBaseException {
		// push changes to the database when we have no asynchronous mode, or wait for next flush call
		if (!logPersistence.isAsynchronousModePossible()) {
			ProcessEventWriter.pushChangesToDatabase(logItems);
			logItems.clear();
		}
	}

	
	@Override
	public void commit() throws EpiBaseException {
	}

	@Override
	public void rollback() {
		// Discarded entries are never written, in either mode.
		logItems.clear();
	}

	/**
	 * Add a log statement
	 * @param logEntry
	 */
	public void add(final ProcessTokenEventLog logEntry) {
		logItems.add(logEntry);
	}

	/**
	 * When closed we should push the remaining changes to the writer queue
	 */
	public void close() {
		// In asynchronous mode the entries survive voteCommit and are handed to the persistence on
		// close. After a rollback the list is empty, so nothing is passed on.
		if (logItems.size() > 0 && logPersistence.isAsyncEnabled()) {
			logPersistence.flushEntries(logItems);
		}
	}
}
