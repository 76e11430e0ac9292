package emds.epi.decl.server.sync;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.Duration;

/**
 * The locks of the current unit of work (RuntimeContext.getContextObject(LockingRequisition.class));
 * they are released when the unit of work ends.
 */
public interface LockingRequisition {

	/**
	 * Takes the lock for the rest of the unit of work; see LockingService.aquireLock.
	 */
	void aquireLock(Object namespace, String name, Duration timeout, boolean wait, boolean exclusive)
			throws EpiBaseException;
}
