package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.Set;

/**
 * Keeps the persistent messages that an owner (a process) refers to from being removed.
 * lockType is the kind of the owner (the process engine uses 2).
 */
public interface MessageLock {

	/**
	 * Locks the messages and message lists held by the variables to the owner.
	 *
	 * @param alreadyLocked references locked before, which are skipped (may be null); the new
	 *            ones are added
	 */
	void lockVariableContainer(String ownerIdentifier, int lockType, VariableContainer variables,
			Set<MessageReference> alreadyLocked) throws EpiBaseException;

	/**
	 * Releases every message locked to the owner; a message no longer locked is removed once the
	 * lease time (milliseconds) has passed.
	 */
	void unlockMessage(int lockType, String ownerIdentifier, long leaseTime) throws EpiBaseException;
}
