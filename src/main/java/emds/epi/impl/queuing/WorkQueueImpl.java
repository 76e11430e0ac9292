package emds.epi.impl.queuing;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.queuing.QOSInfoSource;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.decl.server.queuing.WorkQueueClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

/**
 * One queue of the queue engine, named within its group, for one quality of service. Its items are
 * run by the worker threads of the engine.
 */
class WorkQueueImpl implements WorkQueueClient {

	/** The queue that runs one item at a time. */
	static final String QUEUE_SEQUENTIAL = "Fifo.Sequential";

	final QueueEngineImpl engine;

	/** The name, null for the default queue. */
	final String name;

	final String group;

	final QualityOfService qualityOfService;

	final boolean sequential;

	/**
	 * Copy-on-write, since workers iterate it under the engine lock while sources register without
	 * it.
	 */
	private final List<QOSInfoSource> sources = new CopyOnWriteArrayList<QOSInfoSource>();

	/** Number of items of this queue being run; guarded by the lock of the engine. */
	int running = 0;

	WorkQueueImpl(QueueEngineImpl engine, String name, String group, QualityOfService qualityOfService) {
		this.engine = engine;
		this.name = name;
		this.group = group;
		this.qualityOfService = qualityOfService;
		// Decided by name alone. "Fifo.Sequential" runs one item at a time in every group and
		// quality of service, each queue on its own.
		this.sequential = QUEUE_SEQUENTIAL.equals(name);
	}

	public void addWorkItem(WorkItem workItem) throws EpiBaseException {
		addWorkItem(workItem, QueueConstants.DEFAULT_TOPIC);
	}

	public void addWorkItem(WorkItem workItem, QName topic) throws EpiBaseException {
		engine.add(this, workItem, topic);
	}

	public QualityOfService getQualityOfService() {
		return qualityOfService;
	}

	public void registerQOSInforSource(QOSInfoSource source) {
		sources.add(source);
	}

	public void removeQOSInforSource(QOSInfoSource source) {
		sources.remove(source);
	}

	/**
	 * True unless one of the registered sources reports a state that is not normal.
	 */
	boolean isSystemStateNormal() {
		// With no registered source the state counts as normal. This runs under the engine lock
		// for each candidate entry.
		for (QOSInfoSource source : sources) {
			if (!source.isSystemStateNormal()) {
				return false;
			}
		}
		return true;
	}
}
