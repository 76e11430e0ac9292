package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.sync.Lock;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.decl.server.sync.LockingService;
import emds.util.Duration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The unit of work of the current thread. It holds the context objects by name, among them the
 * JDBC connection ("DATABASECONTEXT", taken from the service "DatabaseService" on first request)
 * and a Hibernate session on that connection ("HIBERNATE"), the members that take part in commit
 * and rollback, and the post-processing that runs after a commit.
 * <p>
 * A unit of work is opened with createContext and ended through its handle: commit or rollback,
 * then close. A new unit of work suspends the one the thread had, which is resumed on close.
 */
public class RuntimeContext {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	private static final String DATABASECONTEXT = "DATABASECONTEXT";

	private static final String HIBERNATE = "HIBERNATE";

	private static final String DEFAULT_CONNECTION = "default";

	/** Priority of a unit of work that was not given one (the normal scheduling priority). */
	private static final int DEFAULT_PRIORITY = 20;

	/** Hibernate mappings of the classes kept through the "HIBERNATE" session. */
	private static final String[] HIBERNATE_MAPPINGS = {
			"emds/epi/impl/processengine/core/HibernateProcessMode.hbm.xml",
			"emds/epi/decl/server/processengine/monitor/data/ProcessExecutionData.hbm.xml",
			"emds/epi/impl/processengine/PersistentProcessState.hbm.xml" };

	/**
	 * Units of work nest per thread. Each one links to the one it suspended through outer.
	 */
	private static final ThreadLocal<RuntimeContext> CURRENT = new ThreadLocal<RuntimeContext>();

	/** Creates the context objects that are made on their first request, by name. */
	private static final Map<String, Function<RuntimeContext, ContextTransactionMember>> HANDLERS = Map.of(
			DATABASECONTEXT, RuntimeContext::openConnection,
			HIBERNATE, RuntimeContext::openSession,
			LockingRequisition.class.getName(), context -> new ContextLocks());

	/**
	 * Volatile, so that the double-checked locking in getSessionFactory never hands out a factory
	 * that is only partly built.
	 */
	private static volatile SessionFactory sessionFactory;

	/** The unit of work that this one suspended, or null. */
	private final RuntimeContext outer;

	private final String connectionName;

	private final Map<String, Object> contextObjects = new HashMap<String, Object>();

	private final List<ContextTransactionMember> members = new ArrayList<ContextTransactionMember>();

	private final List<ContextExec> postProcessing = new ArrayList<ContextExec>();

	private ContextTransactionMember commitDecisionHandler;

	private QualityOfService qualityOfService = QualityOfService.PERSISTENT;

	private int priority = DEFAULT_PRIORITY;

	private int cooperativeSchedulingLocks = 0;

	private int protocollState = TransactionAdapter.STATE_OPEN;

	private RuntimeContext(RuntimeContext outer, String connectionName) {
		this.outer = outer;
		this.connectionName = connectionName;
		// A unit of work opened while another is running works on behalf of the same task.
		if (outer != null) {
			this.qualityOfService = outer.qualityOfService;
			this.priority = outer.priority;
		}
	}

	/**
	 * Opens a unit of work on the "default" connection.
	 *
	 * @param joinExisting true to take part in the unit of work the thread already has, if any
	 */
	public static RuntimeContextHandle createContext(boolean joinExisting) {
		return createContext(DEFAULT_CONNECTION, joinExisting);
	}

	/**
	 * Opens a unit of work with the given quality of service.
	 */
	public static RuntimeContextHandle createContext(boolean joinExisting, QualityOfService qualityOfService) {
		Handle handle = (Handle) createContext(DEFAULT_CONNECTION, joinExisting);
		// A joined unit of work keeps its own quality of service, and the value given is ignored.
		if (handle.owner) {
			handle.context.qualityOfService = qualityOfService;
		}
		return handle;
	}

	/**
	 * Opens a unit of work whose JDBC connection is the named connection of the DatabaseService.
	 *
	 * @param joinExisting true to take part in the unit of work the thread already has, if any
	 */
	public static RuntimeContextHandle createContext(String connectionName, boolean joinExisting) {
		RuntimeContext current = CURRENT.get();
		// The joined handle is not the owner, so its commit, rollback and close do nothing; the
		// unit of work ends only through the handle that opened it.
		if (joinExisting && current != null) {
			return new Handle(current, false);
		}
		RuntimeContext context = new RuntimeContext(current, connectionName);
		CURRENT.set(context);
		return new Handle(context, true);
	}

	/**
	 * Returns the unit of work of the current thread.
	 *
	 * @throws IllegalStateException when the thread has none
	 */
	public static RuntimeContext obtainContext() {
		RuntimeContext context = CURRENT.get();
		if (context == null) {
			throw new IllegalStateException("No runtime context is open for thread " + Thread.currentThread().getName());
		}
		return context;
	}

	/**
	 * Runs the work in a unit of work of its own and rethrows whatever it throws.
	 */
	public static void execute(ContextExec exec) throws Exception {
		RuntimeContextHandle handle = createContext(false);
		try {
			exec.executeMethod();
			// When commit fails, it has already rolled back. The rollback in the catch then
			// returns at once, since the state is no longer open.
			handle.commit();
		} catch (Exception e) {
			handle.rollback();
			throw e;
		} finally {
			handle.close();
		}
	}

	/**
	 * Runs the work in a unit of work of its own; failures other than EpiBaseException are
	 * wrapped into a TechnicalException.
	 */
	public static void executeWithStandardException(ContextExec exec) throws EpiBaseException {
		try {
			execute(exec);
		} catch (EpiBaseException e) {
			throw e;
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		}
	}

	/**
	 * Runs the work in a unit of work of its own and returns the failure instead of throwing it.
	 *
	 * @return the exception that rolled the work back, or null
	 */
	public static Exception executeWithoutException(ContextExec exec) {
		try {
			execute(exec);
			return null;
		} catch (Exception e) {
			logger.log(Level.FINE, "Unit of work rolled back", e);
			return e;
		}
	}

	/**
	 * Tells whether the context can create the named context object on request.
	 */
	public static boolean isHandlerConfigured(String name) {
		return HANDLERS.containsKey(name);
	}

	/**
	 * Looks for the named object in the unit of work of the thread and in the ones it suspended.
	 */
	public static boolean containsGlobalContextObject(String name) {
		for (RuntimeContext context = CURRENT.get(); context != null; context = context.outer) {
			if (context.containsContextObject(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the named context object, creating it on first request where a handler exists for
	 * the name.
	 *
	 * @return the object, or null when there is none
	 */
	public <T> T getContextObject(String name, Class<T> type) {
		Object object = contextObjects.get(name);
		if (object == null && HANDLERS.containsKey(name)) {
			// The member the handler creates is also registered for commit and rollback. It is
			// registered once, because later requests find the object in the map.
			addContextObject(name, HANDLERS.get(name).apply(this));
			object = contextObjects.get(name);
		}
		// An object of another type gives a ClassCastException here.
		return type.cast(object);
	}

	/**
	 * Returns the context object kept under the name of the given type.
	 */
	public <T> T getContextObject(Class<T> type) {
		return getContextObject(type.getName(), type);
	}

	/**
	 * Keeps an object under the name. A ContextTransactionMember takes part in the unit of work,
	 * and its getContextObject() is what is kept.
	 */
	public void addContextObject(String name, Object object) {
		if (object instanceof ContextTransactionMember) {
			ContextTransactionMember member = (ContextTransactionMember) object;
			registerMember(member);
			contextObjects.put(name, member.getContextObject());
		} else {
			contextObjects.put(name, object);
		}
	}

	public boolean containsContextObject(String name) {
		return contextObjects.containsKey(name);
	}

	public void removeContextObject(String name) {
		// Only the name is removed; a member registered with the object still takes part in commit
		// and rollback.
		contextObjects.remove(name);
	}

	/**
	 * Lets the member take part in the commit and rollback of this unit of work.
	 */
	public void registerMember(ContextTransactionMember member) {
		// Nothing checks for duplicates, so a member added twice is also called twice.
		members.add(member);
	}

	/**
	 * Runs the work after this unit of work has been committed and closed; nothing runs after a
	 * rollback.
	 */
	public void addPostProcessing(ContextExec exec) {
		postProcessing.add(exec);
	}

	/**
	 * The member that decides the commit: it votes after all others and commits first.
	 */
	public ContextTransactionMember getCommitDecisionHandler() {
		return commitDecisionHandler;
	}

	public void setCommitDecisionHandler(ContextTransactionMember commitDecisionHandler) {
		this.commitDecisionHandler = commitDecisionHandler;
	}

	public QualityOfService getQualityOfService() {
		return qualityOfService;
	}

	public void setQualityOfService(QualityOfService qualityOfService) {
		this.qualityOfService = qualityOfService;
	}

	/**
	 * Priority of the work done in this unit of work.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Set by the executor of a work item to the priority of the item.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Keeps the queue engine from handing this thread to other work until enabled again; calls
	 * nest.
	 */
	public void disableCooperativeScheduling() {
		cooperativeSchedulingLocks++;
	}

	public void enableCooperativeScheduling() {
		// An enable without a matching disable is ignored, so the count never goes below zero.
		if (cooperativeSchedulingLocks > 0) {
			cooperativeSchedulingLocks--;
		}
	}

	public boolean isCooperativeSchedulingEnabled() {
		return cooperativeSchedulingLocks == 0;
	}

	/* the protocol, driven by the owning handle */

	private List<ContextTransactionMember> votingOrder() {
		// The decision handler always votes last, even when it was never registered as a member.
		List<ContextTransactionMember> result = new ArrayList<ContextTransactionMember>(members);
		if (commitDecisionHandler != null) {
			result.remove(commitDecisionHandler);
			result.add(commitDecisionHandler);
		}
		return result;
	}

	private void commit() throws EpiBaseException {
		// A unit of work can end only once. A second commit, or a commit after a rollback, fails.
		if (protocollState != TransactionAdapter.STATE_OPEN) {
			throw new TechnicalException("The unit of work has already been ended", false);
		}
		try {
			// Members may join while others vote (a vote may publish events that are logged in
			// this unit of work), so voting goes on until every member has voted.
			List<ContextTransactionMember> voted = new ArrayList<ContextTransactionMember>();
			// For example: A and B vote, and A's vote registers C. The next round asks only C.
			List<ContextTransactionMember> toVote = votingOrder();
			while (!toVote.isEmpty()) {
				for (ContextTransactionMember member : toVote) {
					member.voteCommit();
					voted.add(member);
				}
				toVote = votingOrder();
				toVote.removeAll(voted);
			}
			// The session is flushed before the connection commits, so Hibernate's changes are
			// part of the same database commit.
			flushSession();
			Connection connection = (Connection) contextObjects.get(DATABASECONTEXT);
			if (connection != null) {
				connection.commit();
			}
		} catch (Exception e) {
			// A failed vote, flush or database commit rolls back every member, including those
			// that had not voted yet.
			rollback();
			if (e instanceof EpiBaseException) {
				throw (EpiBaseException) e;
			}
			throw new TechnicalException("Failed to commit the unit of work", e, true);
		}
		// The state is set before the members commit, so a TransactionAdapter already sees
		// COMMITTED inside its commit().
		setProtocollState(TransactionAdapter.STATE_COMMITTED);
		List<ContextTransactionMember> order = votingOrder();
		if (commitDecisionHandler != null) {
			order.remove(commitDecisionHandler);
			// The decision handler votes last but commits first.
			order.add(0, commitDecisionHandler);
		}
		// The database is committed; a member that fails to follow cannot undo it.
		for (ContextTransactionMember member : order) {
			try {
				member.commit();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Member failed to commit after the database commit: " + member, e);
			}
		}
	}

	private void rollback() {
		// Rollback does nothing once the unit of work has ended, which is why close can always
		// call it.
		if (protocollState != TransactionAdapter.STATE_OPEN) {
			return;
		}
		setProtocollState(TransactionAdapter.STATE_ROLLED_BACK);
		for (ContextTransactionMember member : votingOrder()) {
			try {
				member.rollback();
			} catch (Exception e) {
				logger.log(Level.WARNING, "Member failed to roll back: " + member, e);
			}
		}
	}

	private void close() {
		// Closing a unit of work that was never committed rolls it back.
		rollback();
		// Reverse order, so that the session is closed before its connection is released.
		List<ContextTransactionMember> order = votingOrder();
		// The session handler asks for the connection first, so the connection is registered
		// before the session and is released after it.
		Collections.reverse(order);
		for (ContextTransactionMember member : order) {
			try {
				member.close();
			} catch (Exception e) {
				logger.log(Level.WARNING, "Member failed to close: " + member, e);
			}
		}
		// The thread's current unit of work changes only when this is the current one; if it is
		// not, the current one stays as it is.
		if (CURRENT.get() == this) {
			if (outer != null) {
				CURRENT.set(outer);
			} else {
				CURRENT.remove();
			}
		}
		// Post-processing runs after the outer unit of work is current again (or the thread has
		// none), so it never runs inside this one.
		if (protocollState == TransactionAdapter.STATE_COMMITTED) {
			for (ContextExec exec : postProcessing) {
				try {
					exec.executeMethod();
				} catch (Exception e) {
					logger.log(Level.WARNING, "Post-processing of the unit of work failed", e);
				}
			}
		}
	}

	private void setProtocollState(int state) {
		protocollState = state;
		for (ContextTransactionMember member : votingOrder()) {
			if (member instanceof TransactionAdapter) {
				((TransactionAdapter) member).setProtocollState(state);
			}
		}
	}

	private void flushSession() {
		Session session = (Session) contextObjects.get(HIBERNATE);
		if (session != null) {
			session.flush();
		}
	}

	/* context objects made on request */

	private ContextTransactionMember openConnection() {
		final RuntimeDatabaseService databaseService = ServiceRegistry.getServiceInstance("DatabaseService",
				RuntimeDatabaseService.class);
		final Connection connection;
		try {
			connection = databaseService.getConnection(connectionName);
			// With auto-commit on, every statement would commit at once, and a rollback of the
			// unit of work would undo nothing.
			if (connection.getAutoCommit()) {
				connection.setAutoCommit(false);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Failed to open the connection '" + connectionName + "' of the unit of work", e);
		}
		return new TransactionAdapter() {

			@Override
			public Object getContextObject() {
				return connection;
			}

			@Override
			public void rollback() {
				try {
					connection.rollback();
				} catch (SQLException e) {
					logger.log(Level.WARNING, "Failed to roll back the connection of the unit of work", e);
				}
			}

			@Override
			public void close() {
				// The connection is released at close whatever the outcome, even after a failed
				// rollback.
				databaseService.releaseConnection(connection);
			}
		};
	}

	private ContextTransactionMember openSession() {
		// This opens the "DATABASECONTEXT" connection first if it is not yet open; the session
		// then writes into that connection's transaction.
		final Session session = getSessionFactory().withOptions()
				.connection(getContextObject(DATABASECONTEXT, Connection.class)).openSession();
		return new TransactionAdapter() {

			@Override
			public Object getContextObject() {
				return session;
			}

			@Override
			public void rollback() {
				// This drops the changes the session still holds; changes already flushed are
				// undone by the connection's rollback.
				session.clear();
			}

			@Override
			public void close() {
				session.close();
			}
		};
	}

	private static SessionFactory getSessionFactory() {
		// The session factory is built once for all threads, with the mappings loaded from the
		// class path.
		if (sessionFactory == null) {
			synchronized (RuntimeContext.class) {
				if (sessionFactory == null) {
					Configuration configuration = new Configuration();
					configuration.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
					// Sessions are opened on the connection of the unit of work, none is pooled here.
					configuration.setProperty("hibernate.temp.use_jdbc_metadata_defaults", "false");
					// The unit of work commits the connection itself; the session only flushes into it.
					configuration.setProperty("hibernate.allow_update_outside_transaction", "true");
					for (String mapping : HIBERNATE_MAPPINGS) {
						configuration.addResource(mapping);
					}
					sessionFactory = configuration.buildSessionFactory();
				}
			}
		}
		return sessionFactory;
	}

	/**
	 * The locks of one unit of work, taken through the service "LockingService" and released when
	 * the unit of work ends.
	 */
	private static class ContextLocks extends TransactionAdapter implements LockingRequisition {

		private final List<Lock> locks = new ArrayList<Lock>();

		@Override
		public void aquireLock(Object namespace, String name, Duration timeout, boolean wait, boolean exclusive)
				throws EpiBaseException {
			LockingService lockingService = ServiceRegistry.getServiceInstance("LockingService", LockingService.class);
			// A null namespace becomes the name "null".
			locks.add(lockingService.aquireLock(String.valueOf(namespace), name, timeout, wait, exclusive));
		}

		@Override
		public void close() {
			LockingService lockingService = ServiceRegistry.getServiceInstance("LockingService", LockingService.class);
			// Locks are held until the unit of work closes, whether it was committed or rolled
			// back.
			for (Lock lock : locks) {
				lockingService.releaseLock(lock);
			}
			locks.clear();
		}
	}

	/**
	 * Handle of a unit of work; only the handle that opened the unit of work ends it.
	 */
	private static class Handle implements RuntimeContextHandle {

		private final RuntimeContext context;

		private final boolean owner;

		private boolean closed = false;

		Handle(RuntimeContext context, boolean owner) {
			this.context = context;
			this.owner = owner;
		}

		@Override
		public void commit() throws EpiBaseException {
			if (owner) {
				context.commit();
			}
		}

		@Override
		public void rollback() {
			if (owner) {
				context.rollback();
			}
		}

		@Override
		public void close() {
			// The closed flag means that closing a handle twice closes its unit of work only once.
			if (owner && !closed) {
				closed = true;
				context.close();
			}
		}
	}
}
