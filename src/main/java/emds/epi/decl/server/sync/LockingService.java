package emds.epi.decl.server.sync;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.Duration;

/**
 * Named locks (service "LockingService"). A lock is named by a namespace (e.g. a scenario or
 * "GLOBAL") and a name within it.
 */
public interface LockingService {

	/**
	 * Announces a lock that will be used, so that it exists before the first request.
	 */
	void prepareLock(String namespace, String name) throws EpiBaseException;

	/**
	 * @param timeout   how long to wait for the lock
	 * @param wait      true to wait up to the timeout, false to fail at once when the lock is held
	 * @param exclusive true for an exclusive lock, false for a shared one
	 * @return the granted lock
	 * @throws EpiBaseException when the lock is not granted
	 */
	Lock aquireLock(String namespace, String name, Duration timeout, boolean wait, boolean exclusive)
			throws EpiBaseException;

	/**
	 * Hands back a lock obtained from aquireLock. Locks taken through LockingRequisition are
	 * released when the unit of work ends instead.
	 */
	void releaseLock(Lock lock);
}
