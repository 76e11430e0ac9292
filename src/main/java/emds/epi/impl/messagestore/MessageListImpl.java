package emds.epi.impl.messagestore;

import emds.epi.decl.common.OrcIterator;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.QualityOfServiceAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A message list. A volatile list holds its entries in memory; a persistent list (anonymous,
 * named or system) keeps them in the database and is serialized as its identifier only. A
 * message added to a persistent list is made persistent first.
 */
public class MessageListImpl implements MessageList, QualityOfServiceAdapter<MessageList>, Serializable {

	private static final long serialVersionUID = 1L;

	static final int KIND_ANONYMOUS = 0;

	static final int KIND_NAMED = 1;

	static final int KIND_SYSTEM = 2;

	private final QName identifier;

	private final boolean persistent;

	private final int kind;

	/** The entries of a volatile list. */
	private final List<MessageListEntryImpl> entries;

	/**
	 * Creates a volatile list.
	 */
	MessageListImpl(QName identifier) {
		this.identifier = identifier;
		this.persistent = false;
		this.kind = KIND_ANONYMOUS;
		// Single calls are synchronized, but iterating needs a lock on the list; see
		// getAllEntries.
		this.entries = Collections.synchronizedList(new ArrayList<MessageListEntryImpl>());
	}

	/**
	 * A persistent list of the kind, stored already.
	 */
	MessageListImpl(QName identifier, int kind) {
		this.identifier = identifier;
		this.persistent = true;
		this.kind = kind;
		// Null for a persistent list, so every use of entries must check persistent first.
		this.entries = null;
	}

	@Override
	public QName getMsgListIdentifier() {
		return identifier;
	}

	@Override
	public boolean isPersistent() {
		return persistent;
	}

	@Override
	public boolean isAnonymous() {
		return kind == KIND_ANONYMOUS;
	}

	@Override
	public boolean isSystem() {
		return kind == KIND_SYSTEM;
	}

	@Override
	public int size() throws EpiBaseException {
		// A persistent list asks the database on each call, so the size may change between calls.
		return persistent ? MessageDatabase.countEntries(identifier, kind) : entries.size();
	}

	/**
	 * Returns the message of the entry, or null when it is no longer in the message store.
	 */
	@Override
	public Message get(int index) throws EpiBaseException {
		return getEntry(index).getMessage();
	}

	@Override
	public Map<String, String> getProperties(int index) throws EpiBaseException {
		return getEntry(index).getProperties();
	}

	private MessageListEntryImpl getEntry(int index) throws EpiBaseException {
		if (!persistent) {
			// An index out of range fails with IndexOutOfBoundsException here too, as on the
			// persistent path.
			return entries.get(index);
		}
		MessageListEntryImpl entry = MessageDatabase.loadEntry(identifier, kind, index);
		if (entry == null) {
			throw new IndexOutOfBoundsException("Message list " + identifier + " has no entry " + index);
		}
		return entry;
	}

	@Override
	public void add(Message message) throws EpiBaseException {
		add(message, null);
	}

	@Override
	public void add(Message message, Map<String, String> properties) throws EpiBaseException {
		// Copied so that later changes by the caller leave the entry unchanged; null gives no
		// properties.
		Map<String, String> entryProperties = properties != null ? new HashMap<String, String>(properties)
				: new HashMap<String, String>();
		if (persistent) {
			// The entry refers to the identifier of the persistent message, which differs from
			// that of a volatile message passed in.
			MessageDatabase.addEntry(identifier, kind, message.makePersistent().getMessageID(), entryProperties);
		} else {
			// Unmodifiable, so the properties of a volatile entry cannot change after it is added.
			entries.add(new MessageListEntryImpl(message.getMessageID(), Collections.unmodifiableMap(entryProperties),
					message));
		}
	}

	@Override
	public int indexOf(String propertyName, String value) throws EpiBaseException {
		List<MessageListEntryImpl> all = getAllEntries();
		for (int i = 0; i < all.size(); i++) {
			// value must not be null; an entry without the property never matches, and the first
			// match wins.
			if (value.equals(all.get(i).getProperties().get(propertyName))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public OrcIterator<MessageListEntry> getEntries() throws EpiBaseException {
		// Iterates over a snapshot, so entries added later are not seen and adding during
		// iteration does not break it.
		final Iterator<MessageListEntryImpl> iterator = getAllEntries().iterator();
		return new OrcIterator<MessageListEntry>() {

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public MessageListEntry next() {
				return iterator.next();
			}
		};
	}

	@Override
	public List<MessageListEntry> searchAll(Map<String, String> properties) throws EpiBaseException {
		List<MessageListEntry> result = new ArrayList<MessageListEntry>();
		for (MessageListEntryImpl entry : getAllEntries()) {
			if (entry.matches(properties)) {
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * The entries as they are now.
	 */
	private List<MessageListEntryImpl> getAllEntries() throws EpiBaseException {
		if (persistent) {
			return MessageDatabase.loadEntries(identifier, kind);
		}
		// Copying iterates the list, which needs the list's own lock.
		synchronized (entries) {
			return new ArrayList<MessageListEntryImpl>(entries);
		}
	}

	/**
	 * A volatile list is copied into a new persistent anonymous list.
	 */
	@Override
	public MessageList makePersistent() throws EpiBaseException {
		if (persistent) {
			return this;
		}
		// The result is a new list with a new identifier; this list stays volatile and unchanged.
		MessageListImpl list = MessageListFactoryImpl.createAnonymousList(QualityOfService.PERSISTENT);
		for (MessageListEntryImpl entry : getAllEntries()) {
			// add makes each message persistent, so the entries of the copy refer to persistent
			// messages.
			list.add(entry.getMessage(), entry.getProperties());
		}
		return list;
	}

	/**
	 * The identifier, as the process log shows a list.
	 */
	@Override
	public String toString() {
		return identifier.toString();
	}
}
