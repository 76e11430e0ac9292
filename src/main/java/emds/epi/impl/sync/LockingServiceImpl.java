package emds.epi.impl.sync;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.sync.Lock;
import emds.epi.decl.server.sync.LockingService;
import emds.util.Duration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Named locks of this node, held in memory. A lock is held by the thread that acquired it and is
 * released by that thread; a thread may acquire a lock it holds again (exclusive or shared), and
 * may take a shared lock while it holds the exclusive one, but not the other way round. A named
 * lock exists while it is held or waited for.
 */
public class LockingServiceImpl implements LockingService {

	private final Map<String, NamedLock> locks = new HashMap<String, NamedLock>();

	/**
	 * Locks of this node are made on their first request, so there is nothing to prepare.
	 */
	@Override
	public void prepareLock(String namespace, String name) {
	}

	@Override
	public Lock aquireLock(String namespace, String name, Duration timeout, boolean wait, boolean exclusive)
			throws EpiBaseException {
		String key = namespace + "/" + name;
		NamedLock namedLock;
		synchronized (locks) {
			// The count rises before the thread waits. So a lock that a thread waits for is not
			// removed by another thread's release and made anew.
			namedLock = locks.computeIfAbsent(key, NamedLock::new);
			namedLock.users++;
		}
		java.util.concurrent.locks.Lock lock = exclusive ? namedLock.lock.writeLock() : namedLock.lock.readLock();
		boolean granted = false;
		try {
			// A thread holding the shared lock cannot take the exclusive one: the attempt fails at
			// once, or after the timeout.
			granted = wait ? lock.tryLock(timeout.getMillis(), TimeUnit.MILLISECONDS) : lock.tryLock();
		} catch (InterruptedException e) {
			// An interrupt ends the wait as not granted and keeps the interrupt flag set.
			Thread.currentThread().interrupt();
		}
		if (!granted) {
			// Withdraws the request counted above, so a refused lock does not stay in the map.
			leave(namedLock);
			throw new TechnicalException("The " + (exclusive ? "exclusive" : "shared") + " lock " + key
					+ " was not granted" + (wait ? " within " + timeout : ""), true);
		}
		return new GrantedLock(namedLock, lock);
	}

	@Override
	public void releaseLock(Lock lock) {
		// Only locks returned by this service can be released, and the calling thread must hold
		// the lock.
		GrantedLock granted = (GrantedLock) lock;
		granted.lock.unlock();
		leave(granted.namedLock);
	}

	private void leave(NamedLock namedLock) {
		synchronized (locks) {
			// Each acquisition counts once, so a lock taken twice by one thread stays in the map
			// until both are released.
			if (--namedLock.users == 0) {
				locks.remove(namedLock.key);
			}
		}
	}

	private static class NamedLock {

		private final String key;

		private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

		/** Threads holding or waiting for the lock, counted per request. */
		private int users;

		NamedLock(String key) {
			this.key = key;
		}
	}

	private static class GrantedLock implements Lock {

		private final NamedLock namedLock;

		private final java.util.concurrent.locks.Lock lock;

		GrantedLock(NamedLock namedLock, java.util.concurrent.locks.Lock lock) {
			this.namedLock = namedLock;
			this.lock = lock;
		}
	}
}
