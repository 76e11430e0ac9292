package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageReference;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.VariableContainer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Locks the persistent messages and anonymous message lists that the variables of an owner hold:
 * messages, lists (a volatile list by its persistent messages) and the messages of error objects.
 * Once released by its last owner, a message or list is removed after the lease time; the removal
 * of what has expired runs with the releases, at most once in CLEANUP_INTERVAL.
 */
class MessageLockImpl implements MessageLock {

	/**
	 * Milliseconds between two removals of expired entries, compared with
	 * System.currentTimeMillis(); 10000 is ten seconds.
	 */
	private static final long CLEANUP_INTERVAL = 10000L;

	/**
	 * Starts at 0, so the first release also removes what has expired.
	 */
	private volatile long nextCleanup = 0L;

	@Override
	public void lockVariableContainer(String ownerIdentifier, int lockType, VariableContainer variables,
			Set<MessageReference> alreadyLocked) throws EpiBaseException {
		if (variables == null) {
			return;
		}
		List<String> messages = new ArrayList<String>();
		List<String> lists = new ArrayList<String>();
		for (Object value : variables.getProperties().values()) {
			collect(value, messages, lists);
		}
		collect(variables.getDefaultError(), messages, lists);
		if (alreadyLocked != null) {
			// What the caller has already locked is not locked again. Records compare by
			// identifier, so a new MessageReferenceImpl matches the one in the set.
			messages.removeIf(identifier -> alreadyLocked.contains(new MessageReferenceImpl(identifier)));
			lists.removeIf(identifier -> alreadyLocked.contains(new MessageReferenceImpl(identifier)));
		}
		// Nothing is left to lock, so the database is not called.
		if (messages.isEmpty() && lists.isEmpty()) {
			return;
		}
		MessageDatabase.lock(messages, lists, ownerIdentifier, lockType);
		// Only what was locked just now is added, so the set grows over the calls made for one
		// owner.
		if (alreadyLocked != null) {
			for (String identifier : messages) {
				alreadyLocked.add(new MessageReferenceImpl(identifier));
			}
			for (String identifier : lists) {
				alreadyLocked.add(new MessageReferenceImpl(identifier));
			}
		}
	}

	/**
	 * Adds each identifier at most once. Volatile messages are skipped. A volatile list is
	 * followed into its elements, nested lists included. A persistent list counts only when
	 * anonymous. An error object counts by its message. Any other value is ignored.
	 */
	private static void collect(Object value, List<String> messages, List<String> lists) throws EpiBaseException {
		if (value instanceof Message) {
			Message message = (Message) value;
			if (message.getQualityOfService() == QualityOfService.PERSISTENT && !messages.contains(message.getMessageID())) {
				messages.add(message.getMessageID());
			}
		} else if (value instanceof MessageList) {
			MessageList list = (MessageList) value;
			if (!list.isPersistent()) {
				for (int i = 0; i < list.size(); i++) {
					collect(list.get(i), messages, lists);
				}
			} else if (list.isAnonymous() && !lists.contains(list.getMsgListIdentifier().toString())) {
				lists.add(list.getMsgListIdentifier().toString());
			}
		} else if (value instanceof ErrorObject) {
			collect(((ErrorObject) value).getMessage(), messages, lists);
		}
	}

	/**
	 * A negative lease time keeps what is released until it is locked and released again.
	 */
	@Override
	public void unlockMessage(int lockType, String ownerIdentifier, long leaseTime) throws EpiBaseException {
		long now = System.currentTimeMillis();
		// The lease is counted from now: a lease time of 60000 expires one minute after the
		// release. A negative lease gives no expiry (null).
		MessageDatabase.unlock(ownerIdentifier, lockType, leaseTime < 0 ? null : new Timestamp(now + leaseTime));
		// Removal runs at most once per CLEANUP_INTERVAL, whichever owner releases.
		if (now >= nextCleanup) {
			nextCleanup = now + CLEANUP_INTERVAL;
			MessageDatabase.removeExpired(new Timestamp(now));
		}
	}
}
