package emds.epi.impl.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.process.TransactionSpec;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.landscape.TransactionFactory;
import emds.epi.decl.server.landscape.TransactionHandler;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * The global transactions of this server, kept in memory (they do not outlive the server). A
 * transaction is started (ACTIVE), prepared, and committed with the unit of work that commits it,
 * or rolled back. Work that runs in a transaction enters its scope: the transaction becomes the
 * active one of the thread and is locked against other threads until the scope is left, so that
 * the work of one transaction runs one piece at a time.
 */
public class TransactionFactoryImpl implements TransactionFactory, Service {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	/** How long entering a scope waits for another thread to leave it. */
	private static final long SCOPE_TIMEOUT_SECONDS = 60;

	private enum State {
		STARTED, ACTIVE, PREPARED, COMMITTED, ROLLED_BACK
	}

	private final Map<String, GlobalTransaction> transactions = new ConcurrentHashMap<String, GlobalTransaction>();

	/** The scopes the thread has entered, the innermost first. */
	private final ThreadLocal<Deque<GlobalTransaction>> scopes = ThreadLocal.withInitial(ArrayDeque::new);

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) {
	}

	/**
	 * Every specification can be started: the transactions are kept in this process.
	 */
	@Override
	public void checkStartTransaction(TransactionSpec transactionSpec) {
	}

	/**
	 * Creates a transaction with a new identifier ("TA:&lt;node&gt;_&lt;number&gt;"); it is
	 * active once begun.
	 */
	@Override
	public TransactionHandler startTransaction(TransactionSpec transactionSpec, boolean isGlobal) throws EpiBaseException {
		// LOCALIDENT makes the identifier name this node and keeps it unique across restarts.
		String identifier = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class)
				.getStrategy("LOCALIDENT").getStringIdentifier("TRANSACTION", "TA:");
		GlobalTransaction transaction = new GlobalTransaction(identifier);
		// Kept until detachTransaction or releaseService; it stays STARTED until beginTransaction.
		transactions.put(identifier, transaction);
		return transaction;
	}

	@Override
	public TransactionHandler getActiveTransaction() {
		// The innermost scope this thread has entered, or null when there is none.
		return scopes.get().peek();
	}

	@Override
	public TransactionHandler getTransaction(String transactionIdentifier) {
		return transactions.get(transactionIdentifier);
	}

	@Override
	public void enterTransactionScope(String transactionIdentifier) throws EpiBaseException {
		GlobalTransaction transaction = transactions.get(transactionIdentifier);
		if (transaction == null) {
			throw new TechnicalException("The global transaction " + transactionIdentifier + " does not exist", false);
		}
		// Ended transactions take no new scope.
		if (transaction.state == State.COMMITTED || transaction.state == State.ROLLED_BACK) {
			throw new TechnicalException("The global transaction " + transactionIdentifier + " has ended ("
					+ transaction.state + ")", false);
		}
		boolean locked = false;
		try {
			// The lock is reentrant: a thread entering a nested scope of the same transaction gets
			// it at once and holds it one more time. Each leave gives back one hold.
			locked = transaction.lock.tryLock(SCOPE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is restored; since locked stays false, an interrupted wait is
			// reported as "in use".
			Thread.currentThread().interrupt();
		}
		if (!locked) {
			throw new TechnicalException("The global transaction " + transactionIdentifier + " is in use", true);
		}
		// Pushed only after the lock is held, so every entry on the stack stands for one hold of
		// the lock.
		scopes.get().push(transaction);
	}

	@Override
	public void leaveTransactionScope() {
		// Removes the innermost scope. Leaving with no scope entered does nothing.
		GlobalTransaction transaction = scopes.get().poll();
		if (transaction != null) {
			transaction.release();
		}
	}

	@Override
	public void detachTransaction(String transactionIdentifier) {
		// Only forgets the transaction; threads still in its scope keep the object and its lock.
		transactions.remove(transactionIdentifier);
	}

	@Override
	public void releaseService() {
		transactions.clear();
	}

	private class GlobalTransaction implements TransactionHandler {

		private final String identifier;

		private final ReentrantLock lock = new ReentrantLock();

		private volatile String owner;

		private volatile State state = State.STARTED;

		GlobalTransaction(String identifier) {
			this.identifier = identifier;
		}

		@Override
		public String getTransactionIdentifier() {
			return identifier;
		}

		@Override
		public String getOwner() {
			return owner;
		}

		@Override
		public void setOwner(String owner) {
			this.owner = owner;
		}

		@Override
		public synchronized void beginTransaction() throws EpiBaseException {
			// Only a STARTED transaction can begin, so beginning twice throws.
			expectState(State.STARTED, State.STARTED);
			state = State.ACTIVE;
		}

		/**
		 * Preparing again (after the unit of work that prepared was rolled back) is allowed.
		 */
		@Override
		public synchronized void prepareTransaction() throws EpiBaseException {
			// From ACTIVE, or again from PREPARED.
			expectState(State.ACTIVE, State.PREPARED);
			state = State.PREPARED;
		}

		@Override
		public synchronized void commitTransactionOnContextEnd() throws EpiBaseException {
			expectState(State.PREPARED, State.PREPARED);
			// The state turns COMMITTED only when the current unit of work commits. If that unit
			// of work rolls back, the state stays PREPARED.
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

				@Override
				public void commit() {
					// Runs in the callback, outside the synchronized method; the volatile field
					// makes the new state visible to other threads.
					state = State.COMMITTED;
					logger.fine("Global transaction " + identifier + " committed");
				}
			});
		}

		/**
		 * Rolls back at once; the thread leaves the scope of the transaction.
		 */
		@Override
		public synchronized void rollbackTransaction() throws EpiBaseException {
			// Any state other than COMMITTED can be rolled back, including ROLLED_BACK again.
			if (state == State.COMMITTED) {
				throw new TechnicalException("The global transaction " + identifier + " is committed already", false);
			}
			state = State.ROLLED_BACK;
			logger.fine("Global transaction " + identifier + " rolled back");
			// Removes every scope of this transaction from this thread's stack, nested ones
			// included, to match the lock holds released below.
			scopes.get().removeIf(transaction -> transaction == this);
			// Gives up all holds of this thread at once. Holds of other threads cannot be released
			// from here.
			while (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}

		@Override
		public void release() {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}

		/**
		 * Passing the same state twice allows only that one state.
		 */
		private void expectState(State first, State second) throws TechnicalException {
			if (state != first && state != second) {
				throw new TechnicalException("The global transaction " + identifier + " is " + state, false);
			}
		}
	}
}
