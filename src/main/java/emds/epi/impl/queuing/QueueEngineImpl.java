package emds.epi.impl.queuing;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ConfigurationUtil;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.epi.decl.server.queuing.CommitDecisionFactory;
import emds.epi.decl.server.queuing.ProcessBasedWorkItem;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.QueueStateListener;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.ContextTransactionMember;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * The queue engine (service "QueueEngine").
 * <p>
 * A work item added within a unit of work enters its queue when the unit of work commits; the items
 * of persistent queues are stored in ORC_WORK_QUEUE with that commit and are queued again when the
 * server starts. Worker threads run the items, each in a unit of work of its own with the quality of
 * service and priority of the item, by priority (highest first) and creation time. Items of the same
 * process (ProcessBasedWorkItem.getDiscriminator) never run at the same time, the queue
 * "Fifo.Sequential" of each group runs one item at a time, the items of a paused topic wait until
 * it is resumed, and a queue holds its items back while one of its QOSInfoSources reports that the
 * system is not in a normal state. A failed item is retried after its error delay or discarded, as
 * its onErrorOccured decides. Items created by a unit of work that acquired cooperative scheduling
 * run before the others, and so do the items their units of work create.
 * <p>
 * Configuration: the parameter "threads", the number of worker threads (8 if not given).
 */
public class QueueEngineImpl extends ManagedServiceBase implements QueueFactory, CommitDecisionFactory {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	/** The group of the queues looked up without one (the process engine's). */
	static final String DEFAULT_GROUP = "runtime";

	/**
	 * Key of the PendingItems of a unit of work among its context objects.
	 */
	private static final String PENDING = QueueEngineImpl.class.getName() + ".PENDING";

	/**
	 * Only the presence of this context object counts, never its value.
	 */
	private static final String COOPERATIVE = QueueEngineImpl.class.getName() + ".COOPERATIVE";

	private static final long DEFAULT_ERROR_DELAY = 5000L;

	/**
	 * Milliseconds suspendQueuing waits for items on other threads. After that it returns with
	 * queuing suspended, even if items still run.
	 */
	private static final long SUSPEND_TIMEOUT = 30000L;

	/**
	 * Milliseconds shutdown waits for all workers together, not per worker.
	 */
	private static final long SHUTDOWN_TIMEOUT = 30000L;

	/** Longest idle wait of a worker, so that the QOS info sources are asked again. */
	private static final long MAX_WAIT = 1000L;

	/**
	 * ID is generated by the database and read back in store. Only rows with STATE 0 are ever
	 * selected or switched.
	 */
	private static final String SQL_INSERT = "insert into ORC_WORK_QUEUE (QUEUE_NAME, QUEUE_GROUP, ORC_TOPIC_ID, ITEMTYPE, "
			+ "TARGET_NODE, STATE, ITEM) values (?, ?, ?, ?, ?, 0, ?)";

	private static final String SQL_UPDATE = "update ORC_WORK_QUEUE set ITEM = ? where ID = ?";

	private static final String SQL_DELETE = "delete from ORC_WORK_QUEUE where ID = ?";

	/**
	 * Ordering by ID gives restored items their adding order among entries of equal priority and
	 * creation time.
	 */
	private static final String SQL_SELECT = "select ID, QUEUE_NAME, QUEUE_GROUP, ORC_TOPIC_ID, ITEM from ORC_WORK_QUEUE "
			+ "where TARGET_NODE = ? and STATE = 0 order by ID";

	private static final String SQL_SWITCH = "update ORC_WORK_QUEUE set TARGET_NODE = ? where TARGET_NODE = ? and STATE = 0";

	/** Set while the thread runs a work item. */
	private static final ThreadLocal<Boolean> RUNS_ITEM = new ThreadLocal<Boolean>();

	private final Map<String, WorkQueueImpl> queues = new ConcurrentHashMap<String, WorkQueueImpl>();

	/**
	 * Every entry gets a distinct order, so compareTo never returns 0 for two entries and the
	 * TreeSet never drops one as a duplicate.
	 */
	private final AtomicLong sequence = new AtomicLong();

	/** Guards everything below. */
	private final Object lock = new Object();

	private final TreeSet<QueueEntry> waiting = new TreeSet<QueueEntry>();

	/**
	 * A set is enough because isRunnable never lets two items with the same discriminator run at
	 * once.
	 */
	private final Set<Object> runningDiscriminators = new HashSet<Object>();

	/** The paused topics by group; GROUP_ALL holds the topics paused in every group. */
	private final Map<String, Set<QName>> pausedTopics = new HashMap<String, Set<QName>>();

	private final List<Thread> workers = new ArrayList<Thread>();

	private int threads = 8;

	private int running = 0;

	/**
	 * A count, so nested suspendQueuing/resumeQueuing pairs work. Workers take no new item while
	 * it is above 0.
	 */
	private int suspended = 0;

	private boolean started = false;

	public void loadConfiguration(ConfigurationElement element) throws Exception {
		threads = Integer.parseInt(ConfigurationUtil.getParameterValue(element, "threads", "8"));
	}

	public void releaseService() {
	}

	/**
	 * Queues the stored items of the persistent queues again.
	 */
	@Override
	public void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException {
		logger.info("Queue engine restored " + restore(BaseNodeData.getNodeId()) + " persistent work items");
	}

	/**
	 * On CLUSTERSWITCH this node takes over the stored items of the failed node (detail
	 * CLUSTER.TARGET.NODE): they are queued here and stored as this node's.
	 */
	@Override
	public void onExtendedCommand(String action, Map<String, Object> details, DeploymentManager deploymentManager)
			throws EpiBaseException {
		if (!action.equals("CLUSTERSWITCH")) {
			return;
		}
		String node = (String) details.get("CLUSTER.TARGET.NODE");
		// The failed node's items are queued before their rows are switched. The rows keep their
		// IDs, so the later delete or update of each item still finds its row.
		int count = restore(node);
		PreparedStatement statement = null;
		try {
			statement = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class)
					.prepareStatement(SQL_SWITCH);
			statement.setString(1, BaseNodeData.getNodeId());
			statement.setString(2, node);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new TechnicalException("Failed to take over the work items of node " + node, e, true);
		} finally {
			ResourceHelper.close(statement);
		}
		logger.info("Queue engine took over " + count + " persistent work items of node " + node);
	}

	/**
	 * Queues the stored items of the node's persistent queues.
	 *
	 * @return the number of items queued
	 */
	private int restore(String node) throws EpiBaseException {
		Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		PreparedStatement statement = null;
		ResultSet result = null;
		int count = 0;
		try {
			statement = connection.prepareStatement(SQL_SELECT);
			statement.setString(1, node);
			result = statement.executeQuery();
			while (result.next()) {
				WorkItem item;
				try {
					// A row that cannot be read keeps STATE 0 and is reported again at every
					// restore of its node.
					item = (WorkItem) ObjectSerializer.fromBytes(result.getBytes(5));
				} catch (TechnicalException e) {
					logger.log(Level.SEVERE, "Stored work item " + result.getLong(1) + " cannot be restored, it stays in the database", e);
					continue;
				}
				item.setWorkItemIsReEexecuted();
				WorkQueueImpl queue = (WorkQueueImpl) lookupQueue(result.getString(2), result.getString(3),
						QualityOfService.PERSISTENT);
				// The topic string is what store wrote with QName.toString. The cooperative flag
				// is not stored, so restored items lose their precedence.
				QueueEntry entry = new QueueEntry(queue, item, QName.valueOf(result.getString(4)), false);
				// With the id set, the row is deleted in the unit of work that runs the item.
				entry.id = result.getLong(1);
				enqueue(entry);
				count++;
			}
		} catch (SQLException e) {
			throw new TechnicalException("Failed to read the stored work items", e, true);
		} finally {
			ResourceHelper.close(result);
			ResourceHelper.close(statement);
		}
		return count;
	}

	/**
	 * Starts the worker threads.
	 */
	@Override
	public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
		synchronized (lock) {
			// Set before the threads start, so their first check does not end them.
			started = true;
			for (int i = 0; i < threads; i++) {
				Thread worker = new Thread(this::work, "QueueEngine-" + (i + 1));
				worker.setDaemon(true);
				workers.add(worker);
				worker.start();
			}
		}
	}

	/**
	 * Stops the worker threads after their current items; the waiting items of the persistent
	 * queues stay stored.
	 */
	@Override
	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {
		List<Thread> stopping;
		synchronized (lock) {
			started = false;
			// Wakes idle workers so they see started is false and return. A busy worker returns
			// after its current item.
			lock.notifyAll();
			// Joined outside the lock, since each worker takes the lock again after its item.
			// Joining under it would block until the timeout.
			stopping = new ArrayList<Thread>(workers);
			workers.clear();
		}
		long deadline = System.currentTimeMillis() + SHUTDOWN_TIMEOUT;
		for (Thread worker : stopping) {
			try {
				// join(0) would wait without limit, hence at least 1.
				worker.join(Math.max(1, deadline - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	public void onUnDeploy(String scenarioIdentifier, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	public WorkQueueClient lookupQueue(String queueName) throws EpiBaseException {
		return lookupQueue(queueName, DEFAULT_GROUP, RuntimeContext.obtainContext().getQualityOfService());
	}

	public WorkQueueClient lookupQueue(String queueName, QualityOfService qualityOfService) throws EpiBaseException {
		return lookupQueue(queueName, DEFAULT_GROUP, qualityOfService);
	}

	public WorkQueueClient lookupQueue(final String queueName, final String group, final QualityOfService qualityOfService)
			throws EpiBaseException {
		// One queue per group, name and quality of service. computeIfAbsent creates it once, even
		// under concurrent lookups.
		return queues.computeIfAbsent(group + "|" + queueName + "|" + qualityOfService,
				key -> new WorkQueueImpl(this, queueName, group, qualityOfService));
	}

	public void deleteTopic(QName topic, String group) throws EpiBaseException {
		List<QueueEntry> removed = new ArrayList<QueueEntry>();
		synchronized (lock) {
			// Only waiting entries are removed, those waiting for a retry included. Running items
			// and items of uncommitted units of work are not.
			for (Iterator<QueueEntry> it = waiting.iterator(); it.hasNext();) {
				QueueEntry entry = it.next();
				if (entry.topic.equals(topic) && (GROUP_ALL.equals(group) || group.equals(entry.queue.group))) {
					it.remove();
					removed.add(entry);
				}
			}
			resumeTopic(topic, group);
		}
		// Rows are deleted with the caller's unit of work. Listeners are called outside the lock.
		for (QueueEntry entry : removed) {
			if (entry.id != null) {
				delete(RuntimeContext.obtainContext(), entry);
			}
			dequeued(entry);
		}
	}

	public void pauseTopic(QName topic, String group) throws EpiBaseException {
		synchronized (lock) {
			pausedTopics.computeIfAbsent(group, key -> new HashSet<QName>()).add(topic);
		}
	}

	public void resumeTopic(QName topic, String group) throws EpiBaseException {
		synchronized (lock) {
			for (Map.Entry<String, Set<QName>> paused : pausedTopics.entrySet()) {
				// GROUP_ALL lifts the pause in every group, the GROUP_ALL set included. A single
				// group does not lift a GROUP_ALL pause.
				if (GROUP_ALL.equals(group) || group.equals(paused.getKey())) {
					paused.getValue().remove(topic);
				}
			}
			lock.notifyAll();
		}
	}

	/**
	 * The work items that the current unit of work creates from now on, and that want cooperative
	 * scheduling, run before the other items.
	 */
	public void aquireCooperativeScheduling() throws EpiBaseException {
		RuntimeContext.obtainContext().addContextObject(COOPERATIVE, Boolean.TRUE);
	}

	public CommitDecisionFactory getCommitFactory() {
		return this;
	}

	/**
	 * The handler refuses the commit unless the work item is queued with the current unit of work.
	 */
	public ContextTransactionMember createHandlerForCreatedWorkItem(final WorkItem workItem) {
		// Captured now, so the vote checks the pending items of this unit of work, not of the one
		// current when it votes.
		final RuntimeContext context = RuntimeContext.obtainContext();
		return new TransactionAdapter() {
			@Override
			public void voteCommit() throws EpiBaseException {
				PendingItems pending = context.getContextObject(PENDING, PendingItems.class);
				// Matches by identity, not equals.
				if (pending == null || !pending.contains(workItem)) {
					throw new TechnicalException("The work item is not queued with this unit of work: " + describe(workItem),
							false);
				}
			}
		};
	}

	public void suspendQueuing() throws EpiBaseException {
		synchronized (lock) {
			// Counted before waiting, so workers take no new item meanwhile. The count stays
			// raised after a timeout or interrupt, so every call needs a resumeQueuing.
			suspended++;
			long deadline = System.currentTimeMillis() + SUSPEND_TIMEOUT;
			long left;
			while (runningElsewhere() > 0 && (left = deadline - System.currentTimeMillis()) > 0) {
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public void resumeQueuing() {
		synchronized (lock) {
			// Extra calls do not make the count negative.
			if (suspended > 0) {
				suspended--;
			}
			lock.notifyAll();
		}
	}

	/**
	 * True if queuing is suspended and no item runs on another thread.
	 */
	public boolean isSuspended() {
		synchronized (lock) {
			return suspended > 0 && runningElsewhere() == 0;
		}
	}

	/* adding */

	/**
	 * Adds the item to the queue with the commit of the current unit of work.
	 */
	void add(WorkQueueImpl queue, WorkItem item, QName topic) throws EpiBaseException {
		RuntimeContext context = RuntimeContext.obtainContext();
		PendingItems pending = context.getContextObject(PENDING, PendingItems.class);
		if (pending == null) {
			pending = new PendingItems(context);
			context.addContextObject(PENDING, pending);
		}
		// All three are needed: the item asks for it, the context allows it, and the unit of work
		// acquired it.
		boolean cooperative = item.wantCooperativeScheduling() && context.isCooperativeSchedulingEnabled()
				&& context.containsContextObject(COOPERATIVE);
		pending.add(new QueueEntry(queue, item, topic, cooperative));
	}

	private void enqueue(QueueEntry entry) {
		if (entry.item instanceof QueueStateListener) {
			((QueueStateListener) entry.item).onItemEnqueued();
		}
		synchronized (lock) {
			waiting.add(entry);
			lock.notifyAll();
		}
	}

	private void dequeued(QueueEntry entry) {
		if (entry.item instanceof QueueStateListener) {
			((QueueStateListener) entry.item).onItemDequeued();
		}
	}

	/* running */

	private void work() {
		while (true) {
			QueueEntry entry = null;
			synchronized (lock) {
				while (entry == null) {
					if (!started) {
						return;
					}
					long now = System.currentTimeMillis();
					long wait = MAX_WAIT;
					// While suspended nothing is picked, and the worker checks again after
					// MAX_WAIT at the latest.
					if (suspended == 0) {
						// Scanned in compareTo order, and the first due and runnable entry wins,
						// so a blocked entry does not hold back later ones. An entry due in 300 ms
						// shortens the wait from 1000 to 300.
						for (QueueEntry candidate : waiting) {
							if (candidate.notBefore > now) {
								wait = Math.min(wait, candidate.notBefore - now);
							} else if (isRunnable(candidate)) {
								entry = candidate;
								break;
							}
						}
					}
					if (entry == null) {
						try {
							lock.wait(wait);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				// Removed and marked running under one hold of the lock. No other worker takes it,
				// and isRunnable already sees its queue and discriminator as busy.
				waiting.remove(entry);
				setRunning(entry, true);
			}
			try {
				execute(entry);
			} catch (Throwable t) {
				logger.log(Level.SEVERE, "Work item aborted: " + describe(entry.item), t);
			} finally {
				synchronized (lock) {
					setRunning(entry, false);
					// Wakes suspendQueuing callers and workers whose entries this item held back.
					lock.notifyAll();
				}
			}
		}
	}

	private boolean isRunnable(QueueEntry entry) {
		if (isPaused(entry.queue.group, entry.topic) || isPaused(GROUP_ALL, entry.topic)) {
			return false;
		}
		// One item at a time per sequential queue instance, that is per group and quality of
		// service.
		if (entry.queue.sequential && entry.queue.running > 0) {
			return false;
		}
		if (entry.discriminator != null && runningDiscriminators.contains(entry.discriminator)) {
			return false;
		}
		// Asked last since it calls the registered sources, while the engine lock is held.
		return entry.queue.isSystemStateNormal();
	}

	private boolean isPaused(String group, QName topic) {
		Set<QName> paused = pausedTopics.get(group);
		return paused != null && paused.contains(topic);
	}

	private void setRunning(QueueEntry entry, boolean isRunning) {
		int delta = isRunning ? 1 : -1;
		running += delta;
		entry.queue.running += delta;
		if (entry.discriminator != null) {
			if (isRunning) {
				runningDiscriminators.add(entry.discriminator);
			} else {
				runningDiscriminators.remove(entry.discriminator);
			}
		}
	}

	private int runningElsewhere() {
		return running - (Boolean.TRUE.equals(RUNS_ITEM.get()) ? 1 : 0);
	}

	/**
	 * Runs the item in a unit of work of its own; the stored copy of a persistent item is removed
	 * in the same unit of work.
	 */
	private void execute(QueueEntry entry) {
		WorkItem item = entry.item;
		RUNS_ITEM.set(Boolean.TRUE);
		try {
			Exception failure = null;
			RuntimeContextHandle handle = RuntimeContext.createContext(false, item.getQualityOfService());
			try {
				RuntimeContext context = RuntimeContext.obtainContext();
				context.setPriority(entry.priority);
				if (entry.cooperative) {
					// Passes the precedence on to the items this item creates.
					context.addContextObject(COOPERATIVE, Boolean.TRUE);
				}
				if (item.isAllowedToProcess()) {
					item.process();
				} else {
					// A dropped item counts as done: its row is deleted and the unit of work
					// commits.
					logger.fine("Work item dropped, it is not allowed to process any more: " + describe(item));
				}
				// In the same unit of work, so the row goes only if the item's work commits.
				// Otherwise it stays for the next restore.
				delete(context, entry);
				handle.commit();
			} catch (Exception e) {
				// Any exception from process, delete or commit ends here. The rolled back delete
				// keeps the row.
				handle.rollback();
				failure = e;
			} finally {
				handle.close();
			}
			// Runs after the item's unit of work is closed, so error handling gets a fresh one.
			if (failure == null) {
				dequeued(entry);
			} else {
				onError(entry, failure);
			}
		} finally {
			RUNS_ITEM.remove();
		}
	}

	/**
	 * Asks the item in a new unit of work what to do about the failure, and queues it again after
	 * its error delay or discards it. A persistent item whose overwriteRetyWhenPersistent says so is
	 * retried without asking.
	 */
	private void onError(QueueEntry entry, Exception failure) {
		WorkItem item = entry.item;
		boolean retry;
		RuntimeContextHandle handle = RuntimeContext.createContext(false, item.getQualityOfService());
		try {
			RuntimeContext context = RuntimeContext.obtainContext();
			context.setPriority(entry.priority);
			// Only for items of persistent queues. onErrorOccured is then not asked, and
			// firstError is cleared all the same.
			if (entry.queue.qualityOfService == QualityOfService.PERSISTENT && item instanceof AbstractWorkItem
					&& ((AbstractWorkItem) item).overwriteRetyWhenPersistent(failure)) {
				logger.log(Level.WARNING, "Persistent work item failed and is retried: " + describe(item), failure);
				retry = true;
			} else {
				// firstError is true only for the first failure of this entry in memory. A
				// restored item starts over with true.
				retry = item.onErrorOccured(failure, entry.firstError) == WorkItem.ERROR_RETRY;
			}
			entry.firstError = false;
			if (retry) {
				item.setWorkItemIsReEexecuted();
				update(context, entry);
			} else {
				logger.log(Level.INFO, "Failed work item discarded: " + describe(item), failure);
				delete(context, entry);
			}
			handle.commit();
		} catch (Exception e) {
			// The entry leaves memory, and the rolled back update or delete leaves its row as it
			// was.
			handle.rollback();
			logger.log(Level.SEVERE, "Failed to handle the failure of the work item " + describe(item)
					+ ", the item is dropped; its failure was: " + failure, e);
			retry = false;
		} finally {
			handle.close();
		}
		if (retry) {
			// With the default delay, an item failing at time t runs at t + 5000 ms at the
			// earliest.
			entry.notBefore = System.currentTimeMillis()
					+ (item instanceof AbstractWorkItem ? ((AbstractWorkItem) item).getErrorDelay() : DEFAULT_ERROR_DELAY);
			synchronized (lock) {
				// Added again without onItemEnqueued. The listener gets onItemDequeued only when
				// the entry finally leaves.
				waiting.add(entry);
				lock.notifyAll();
			}
		} else {
			dequeued(entry);
		}
	}

	/* storing the items of persistent queues */

	private void store(RuntimeContext context, QueueEntry entry) throws EpiBaseException {
		if (entry.queue.qualityOfService != QualityOfService.PERSISTENT) {
			return;
		}
		byte[] data;
		try {
			data = ObjectSerializer.toBytes(entry.item);
		} catch (TechnicalException e) {
			// Such an item keeps id null, so update and delete skip it and it does not survive a
			// restart.
			logger.log(Level.WARNING, "Work item kept in memory only, it cannot be stored: " + describe(entry.item), e);
			return;
		}
		Connection connection = context.getContextObject("DATABASECONTEXT", Connection.class);
		PreparedStatement statement = null;
		ResultSet keys = null;
		try {
			statement = connection.prepareStatement(SQL_INSERT, new String[] { "ID" });
			statement.setString(1, entry.queue.name);
			statement.setString(2, entry.queue.group);
			statement.setString(3, entry.topic.toString());
			// ITEMTYPE is written but never read back by restore.
			statement.setString(4, entry.item.getClass().getSimpleName());
			statement.setString(5, BaseNodeData.getNodeId());
			statement.setBytes(6, data);
			statement.executeUpdate();
			keys = statement.getGeneratedKeys();
			keys.next();
			entry.id = keys.getLong(1);
		} catch (SQLException e) {
			throw new TechnicalException("Failed to store the work item " + describe(entry.item), e, true);
		} finally {
			ResourceHelper.close(keys);
			ResourceHelper.close(statement);
		}
	}

	private void update(RuntimeContext context, QueueEntry entry) throws EpiBaseException {
		if (entry.id == null) {
			return;
		}
		byte[] data = ObjectSerializer.toBytes(entry.item);
		PreparedStatement statement = null;
		try {
			statement = context.getContextObject("DATABASECONTEXT", Connection.class).prepareStatement(SQL_UPDATE);
			statement.setBytes(1, data);
			statement.setLong(2, entry.id);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new TechnicalException("Failed to update the stored work item " + describe(entry.item), e, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}

	private void delete(RuntimeContext context, QueueEntry entry) throws EpiBaseException {
		if (entry.id == null) {
			return;
		}
		PreparedStatement statement = null;
		try {
			statement = context.getContextObject("DATABASECONTEXT", Connection.class).prepareStatement(SQL_DELETE);
			statement.setLong(1, entry.id);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new TechnicalException("Failed to delete the stored work item " + describe(entry.item), e, true);
		} finally {
			ResourceHelper.close(statement);
		}
	}

	private static String describe(WorkItem item) {
		return item instanceof AbstractWorkItem ? ((AbstractWorkItem) item).getDescription() : item.getClass().getName();
	}

	/**
	 * A work item on its way through a queue.
	 */
	private final class QueueEntry implements Comparable<QueueEntry> {

		final WorkQueueImpl queue;

		final WorkItem item;

		final QName topic;

		final boolean cooperative;

		final int priority;

		final long creationTime;

		final long order = sequence.incrementAndGet();

		final Object discriminator;

		/** The row of the stored item, or null. */
		Long id;

		/** Time before which the item is not run (after a failure). */
		long notBefore = 0;

		boolean firstError = true;

		QueueEntry(WorkQueueImpl queue, WorkItem item, QName topic, boolean cooperative) {
			this.queue = queue;
			this.item = item;
			this.topic = topic;
			this.cooperative = cooperative;
			// Read once. The TreeSet position depends on these, so later changes of the item do
			// not reorder a waiting entry.
			this.priority = item.getPriority();
			this.creationTime = item.getCreationTime();
			this.discriminator = item instanceof ProcessBasedWorkItem ? ((ProcessBasedWorkItem) item).getDiscriminator()
					: null;
		}

		/**
		 * Cooperatively scheduled items first, then the highest priority, the oldest creation time
		 * and the order of adding.
		 */
		public int compareTo(QueueEntry other) {
			// Cooperative comes first whatever the priority: cooperative with priority 1 precedes
			// non-cooperative with priority 9.
			if (cooperative != other.cooperative) {
				return cooperative ? -1 : 1;
			}
			if (priority != other.priority) {
				return priority > other.priority ? -1 : 1;
			}
			if (creationTime != other.creationTime) {
				return creationTime < other.creationTime ? -1 : 1;
			}
			return Long.compare(order, other.order);
		}
	}

	/**
	 * The items added within one unit of work: the persistent ones are stored when it votes, all
	 * enter their queues when it commits.
	 */
	private final class PendingItems extends TransactionAdapter {

		private final RuntimeContext context;

		private final List<QueueEntry> entries = new ArrayList<QueueEntry>();

		/**
		 * Items added after the vote are stored at once, so they are in the database when the unit
		 * of work commits.
		 */
		private boolean voted = false;

		PendingItems(RuntimeContext context) {
			this.context = context;
		}

		void add(QueueEntry entry) throws EpiBaseException {
			// An item added after the commit enters its queue at once.
			if (getProtocollState() == STATE_COMMITTED) {
				enqueue(entry);
				return;
			}
			if (voted) {
				store(context, entry);
			}
			entries.add(entry);
		}

		boolean contains(WorkItem item) {
			for (QueueEntry entry : entries) {
				if (entry.item == item) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void voteCommit() throws EpiBaseException {
			// A failing store throws from the vote.
			for (QueueEntry entry : entries) {
				store(context, entry);
			}
			voted = true;
		}

		@Override
		public void commit() throws EpiBaseException {
			for (QueueEntry entry : entries) {
				enqueue(entry);
			}
			// Cleared so a repeated commit does not queue them twice.
			entries.clear();
		}

		@Override
		public void rollback() {
			entries.clear();
		}
	}
}
