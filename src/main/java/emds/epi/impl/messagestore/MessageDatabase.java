package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * The tables of the persistent messages (ORC_MESSAGE), their locks (ORC_MESSAGE_LOCK) and the
 * persistent message lists (ORC_MESSAGE_LIST, ORC_MESSAGE_LIST_ENTRY), used through the connection
 * of the unit of work of the current thread; a unit of work of its own is opened for the call when
 * the thread has none.
 * <p>
 * A message or anonymous list is kept while it is locked; once its last lock is released it gets
 * an expiry time, after which it is removed, a message only when no list holds it any more.
 */
final class MessageDatabase {

	/**
	 * MSG_EXPIRES is not set here, so a new message gets an expiry only when a last lock on it is
	 * released with a time.
	 */
	private static final String INSERT_MESSAGE = "INSERT INTO ORC_MESSAGE (MSG_ID, MSG_TYPE, MSG_STRUCTURED, "
			+ "MSG_MASSDATA, MSG_ENCODING, MSG_LENGTH, MSG_PROPERTIES, MSG_CONTENT, MSG_CREATED) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String SELECT_MESSAGE = "SELECT MSG_TYPE, MSG_STRUCTURED, MSG_MASSDATA, MSG_ENCODING, "
			+ "MSG_LENGTH, MSG_PROPERTIES, MSG_CREATED FROM ORC_MESSAGE WHERE MSG_ID = ?";

	private static final String SELECT_CONTENT = "SELECT MSG_CONTENT FROM ORC_MESSAGE WHERE MSG_ID = ?";

	private static final String EXISTS_MESSAGE = "SELECT 1 FROM ORC_MESSAGE WHERE MSG_ID = ?";

	/**
	 * The key covers all three columns, so locking the same object twice for the same owner and
	 * type keeps a single row and raises no error.
	 */
	private static final String LOCK = "MERGE INTO ORC_MESSAGE_LOCK (MSL_OBJECT_ID, MSL_OWNER_ID, MSL_LOCK_TYPE) "
			+ "KEY (MSL_OBJECT_ID, MSL_OWNER_ID, MSL_LOCK_TYPE) VALUES (?, ?, ?)";

	/**
	 * A lock takes back an expiry the message already had, so it is not removed while locked.
	 */
	private static final String KEEP_MESSAGE = "UPDATE ORC_MESSAGE SET MSG_EXPIRES = NULL "
			+ "WHERE MSG_ID = ? AND MSG_EXPIRES IS NOT NULL";

	/**
	 * Only anonymous lists (kind 0) get their expiry from locks.
	 */
	private static final String KEEP_LIST = "UPDATE ORC_MESSAGE_LIST SET MLI_EXPIRES = NULL "
			+ "WHERE MLI_ID = ? AND MLI_KIND = 0 AND MLI_EXPIRES IS NOT NULL";

	/** Sets the expiry of the messages of the owner that no other owner locks. */
	private static final String EXPIRE_UNLOCKED_MESSAGES = "UPDATE ORC_MESSAGE M SET MSG_EXPIRES = ? "
			+ "WHERE M.MSG_ID IN (SELECT MSL_OBJECT_ID FROM ORC_MESSAGE_LOCK WHERE MSL_OWNER_ID = ? AND MSL_LOCK_TYPE = ?) "
			+ "AND NOT EXISTS (SELECT 1 FROM ORC_MESSAGE_LOCK K WHERE K.MSL_OBJECT_ID = M.MSG_ID "
			+ "AND (K.MSL_OWNER_ID <> ? OR K.MSL_LOCK_TYPE <> ?))";

	private static final String EXPIRE_UNLOCKED_LISTS = "UPDATE ORC_MESSAGE_LIST L SET MLI_EXPIRES = ? "
			+ "WHERE L.MLI_KIND = 0 AND L.MLI_ID IN "
			+ "(SELECT MSL_OBJECT_ID FROM ORC_MESSAGE_LOCK WHERE MSL_OWNER_ID = ? AND MSL_LOCK_TYPE = ?) "
			+ "AND NOT EXISTS (SELECT 1 FROM ORC_MESSAGE_LOCK K WHERE K.MSL_OBJECT_ID = L.MLI_ID "
			+ "AND (K.MSL_OWNER_ID <> ? OR K.MSL_LOCK_TYPE <> ?))";

	private static final String UNLOCK = "DELETE FROM ORC_MESSAGE_LOCK WHERE MSL_OWNER_ID = ? AND MSL_LOCK_TYPE = ?";

	/** Cleanup 1: the unlocked messages of the lists that are removed expire now. */
	private static final String EXPIRE_MESSAGES_OF_EXPIRED_LISTS = "UPDATE ORC_MESSAGE M SET MSG_EXPIRES = ? "
			+ "WHERE M.MSG_EXPIRES IS NULL AND M.MSG_ID IN (SELECT E.MLE_MSG_ID FROM ORC_MESSAGE_LIST_ENTRY E, "
			+ "ORC_MESSAGE_LIST L WHERE E.MLE_LIST_ID = L.MLI_ID AND E.MLE_KIND = L.MLI_KIND AND L.MLI_EXPIRES <= ? "
			+ "AND NOT EXISTS (SELECT 1 FROM ORC_MESSAGE_LOCK K WHERE K.MSL_OBJECT_ID = L.MLI_ID)) "
			+ "AND NOT EXISTS (SELECT 1 FROM ORC_MESSAGE_LOCK K WHERE K.MSL_OBJECT_ID = M.MSG_ID)";

	/** Cleanup 2: the entries of the expired lists. */
	private static final String DELETE_ENTRIES_OF_EXPIRED_LISTS = "DELETE FROM ORC_MESSAGE_LIST_ENTRY E "
			+ "WHERE EXISTS (SELECT 1 FROM ORC_MESSAGE_LIST L WHERE L.MLI_ID = E.MLE_LIST_ID AND L.MLI_KIND = E.MLE_KIND "
			+ "AND L.MLI_EXPIRES <= ? AND NOT EXISTS (SELECT 1 FROM ORC_MESSAGE_LOCK K WHERE K.MSL_OBJECT_ID = L.MLI_ID))";

	/** The lists that have expired and are not locked. */
	private static final String EXPIRED_LISTS = "ORC_MESSAGE_LIST L WHERE L.MLI_EXPIRES <= ? "
			+ "AND NOT EXISTS (SELECT 1 FROM ORC_MESSAGE_LOCK K WHERE K.MSL_OBJECT_ID = L.MLI_ID)";

	/** The messages that have expired and are neither locked nor held by a list. */
	private static final String EXPIRED_MESSAGES = "ORC_MESSAGE M WHERE M.MSG_EXPIRES <= ? "
			+ "AND NOT EXISTS (SELECT 1 FROM ORC_MESSAGE_LOCK K WHERE K.MSL_OBJECT_ID = M.MSG_ID) "
			+ "AND NOT EXISTS (SELECT 1 FROM ORC_MESSAGE_LIST_ENTRY E WHERE E.MLE_MSG_ID = M.MSG_ID)";

	/** Cleanup 3: the expired lists. */
	private static final String DELETE_EXPIRED_LISTS = "DELETE FROM " + EXPIRED_LISTS;

	/** Cleanup 4: the expired messages that are neither locked nor held by a list. */
	private static final String DELETE_EXPIRED_MESSAGES = "DELETE FROM " + EXPIRED_MESSAGES;

	/** The anonymous lists that cleanup 2 and 3 remove, archived first when the long time archive is active. */
	private static final String SELECT_EXPIRED_LISTS = "SELECT MLI_ID FROM " + EXPIRED_LISTS + " AND L.MLI_KIND = 0";

	/** The messages that cleanup 4 removes, archived first when the long time archive is active. */
	private static final String SELECT_EXPIRED_MESSAGES = "SELECT MSG_ID FROM " + EXPIRED_MESSAGES;

	private static final String INSERT_LIST = "INSERT INTO ORC_MESSAGE_LIST (MLI_ID, MLI_KIND, MLI_CREATED) "
			+ "VALUES (?, ?, ?)";

	private static final String EXISTS_LIST = "SELECT 1 FROM ORC_MESSAGE_LIST WHERE MLI_ID = ? AND MLI_KIND = ?";

	/** Keeps others from adding to the list until the unit of work ends. */
	private static final String LOCK_LIST_ROW = "SELECT 1 FROM ORC_MESSAGE_LIST WHERE MLI_ID = ? AND MLI_KIND = ? "
			+ "FOR UPDATE";

	private static final String EXPIRE_LIST = "UPDATE ORC_MESSAGE_LIST SET MLI_EXPIRES = ? "
			+ "WHERE MLI_ID = ? AND MLI_KIND = ?";

	private static final String COUNT_ENTRIES = "SELECT COUNT(*) FROM ORC_MESSAGE_LIST_ENTRY "
			+ "WHERE MLE_LIST_ID = ? AND MLE_KIND = ?";

	private static final String INSERT_ENTRY = "INSERT INTO ORC_MESSAGE_LIST_ENTRY (MLE_LIST_ID, MLE_KIND, MLE_INDEX, "
			+ "MLE_MSG_ID, MLE_PROPERTIES) VALUES (?, ?, ?, ?, ?)";

	private static final String SELECT_ENTRIES = "SELECT MLE_MSG_ID, MLE_PROPERTIES FROM ORC_MESSAGE_LIST_ENTRY "
			+ "WHERE MLE_LIST_ID = ? AND MLE_KIND = ? ORDER BY MLE_INDEX";

	private static final String SELECT_ENTRY = "SELECT MLE_MSG_ID, MLE_PROPERTIES FROM ORC_MESSAGE_LIST_ENTRY "
			+ "WHERE MLE_LIST_ID = ? AND MLE_KIND = ? AND MLE_INDEX = ?";

	/**
	 * Work done on the connection of the unit of work.
	 */
	interface Work<T> {

		T run(Connection connection) throws SQLException, IOException, EpiBaseException;
	}

	private MessageDatabase() {
	}

	/**
	 * Runs the work in the unit of work of the thread, or in one of its own when there is none.
	 */
	static <T> T execute(Work<T> work) throws EpiBaseException {
		// Joins the thread's unit of work, or opens one for this call. The handle is closed in
		// every case.
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		try {
			// The connection of the unit of work is its context object "DATABASECONTEXT".
			T result = work.run(RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class));
			handle.commit();
			return result;
		} catch (SQLException | IOException e) {
			handle.rollback();
			throw new TechnicalException("Failed to access the message store tables", e, true);
		} catch (EpiBaseException e) {
			// Rolled back like an SQL error, but passed on as it is.
			handle.rollback();
			throw e;
		} finally {
			handle.close();
		}
	}

	/* messages */

	static void insertMessage(final MessageImpl message, final byte[] content) throws EpiBaseException {
		execute(connection -> {
			PreparedStatement statement = connection.prepareStatement(INSERT_MESSAGE);
			try {
				statement.setString(1, message.getMessageID());
				// Stored as QName.toString ("{namespace}local"), which loadMessage turns back with
				// QName.valueOf.
				statement.setString(2, message.getProperties().getMessageType().toString());
				statement.setBoolean(3, message.isStructured());
				statement.setBoolean(4, message.isMassData());
				statement.setString(5, message.getEncoding());
				// The length of the bytes stored, which may differ from the number of characters.
				statement.setLong(6, content.length);
				statement.setString(7, encodeProperties(message.getProperties().getUnmodifieableMap()));
				statement.setBytes(8, content);
				statement.setTimestamp(9, new Timestamp(message.getCreateDate().getTime()));
				statement.executeUpdate();
			} finally {
				ResourceHelper.close(statement);
			}
			return null;
		});
	}

	/**
	 * Returns the message without its content (read on request), or null.
	 */
	static MessageImpl loadMessage(final String messageIdentifier) throws EpiBaseException {
		return execute(connection -> {
			PreparedStatement statement = connection.prepareStatement(SELECT_MESSAGE);
			ResultSet resultSet = null;
			try {
				statement.setString(1, messageIdentifier);
				resultSet = statement.executeQuery();
				if (!resultSet.next()) {
					return null;
				}
				// The column numbers follow SELECT_MESSAGE: 6 is MSG_PROPERTIES, 7 MSG_CREATED.
				// The content stays null and is read on request.
				return new MessageImpl(messageIdentifier, true, QName.valueOf(resultSet.getString(1)),
						decodeProperties(resultSet.getString(6)), resultSet.getBoolean(2), resultSet.getBoolean(3),
						resultSet.getString(4), resultSet.getLong(5), null, resultSet.getTimestamp(7));
			} finally {
				ResourceHelper.close(resultSet);
				ResourceHelper.close(statement);
			}
		});
	}

	static boolean existsMessage(String messageIdentifier) throws EpiBaseException {
		return exists(EXISTS_MESSAGE, messageIdentifier);
	}

	/**
	 * Copies the content of the message to the stream.
	 */
	static void copyContent(final String messageIdentifier, final OutputStream out) throws EpiBaseException {
		execute(connection -> {
			PreparedStatement statement = connection.prepareStatement(SELECT_CONTENT);
			ResultSet resultSet = null;
			try {
				statement.setString(1, messageIdentifier);
				resultSet = statement.executeQuery();
				// A row removed after the message was loaded ends here as a TechnicalException.
				if (!resultSet.next()) {
					throw new TechnicalException("Message " + messageIdentifier + " is no longer in the message store",
							false);
				}
				InputStream in = resultSet.getBinaryStream(1);
				try {
					// Copied within the unit of work, before the result set is closed; the stream
					// is not usable afterwards.
					in.transferTo(out);
				} finally {
					ResourceHelper.close(in);
				}
			} finally {
				ResourceHelper.close(resultSet);
				ResourceHelper.close(statement);
			}
			return null;
		});
	}

	/* locks */

	/**
	 * Locks the messages and anonymous lists to the owner; each is kept from now on until unlocked.
	 */
	static void lock(final List<String> messages, final List<String> lists, final String ownerIdentifier,
			final int lockType) throws EpiBaseException {
		execute(connection -> {
			PreparedStatement lock = connection.prepareStatement(LOCK);
			PreparedStatement keepMessage = connection.prepareStatement(KEEP_MESSAGE);
			PreparedStatement keepList = connection.prepareStatement(KEEP_LIST);
			try {
				// Every locked message also loses its expiry, so it stays even if it had been
				// given one before.
				for (String message : messages) {
					lock(lock, message, ownerIdentifier, lockType);
					keepMessage.setString(1, message);
					keepMessage.executeUpdate();
				}
				for (String list : lists) {
					lock(lock, list, ownerIdentifier, lockType);
					keepList.setString(1, list);
					keepList.executeUpdate();
				}
			} finally {
				ResourceHelper.close(keepList);
				ResourceHelper.close(keepMessage);
				ResourceHelper.close(lock);
			}
			return null;
		});
	}

	private static void lock(PreparedStatement lock, String objectIdentifier, String ownerIdentifier, int lockType)
			throws SQLException {
		lock.setString(1, objectIdentifier);
		lock.setString(2, ownerIdentifier);
		lock.setInt(3, lockType);
		lock.executeUpdate();
	}

	/**
	 * Releases the locks of the owner; what no other owner locks expires at the time given (never
	 * when it is null).
	 */
	static void unlock(final String ownerIdentifier, final int lockType, final Timestamp expires)
			throws EpiBaseException {
		execute(connection -> {
			if (expires != null) {
				// The expiry is set before the locks are deleted, because these statements find
				// the objects through the owner's lock rows; after UNLOCK they would match
				// nothing. The parameters fill the placeholders in order: expiry, owner, type,
				// owner, type.
				update(connection, EXPIRE_UNLOCKED_MESSAGES, expires, ownerIdentifier, lockType, ownerIdentifier, lockType);
				update(connection, EXPIRE_UNLOCKED_LISTS, expires, ownerIdentifier, lockType, ownerIdentifier, lockType);
			}
			// With a null expiry the objects keep none and stay when their last lock is gone.
			update(connection, UNLOCK, ownerIdentifier, lockType);
			return null;
		});
	}

	/**
	 * Removes the anonymous lists and messages whose expiry has passed and that are still
	 * unlocked, and the messages that only the removed lists held; when the LongtimeArchive is
	 * active, it archives the anonymous lists and the messages first.
	 */
	static void removeExpired(final Timestamp now) throws EpiBaseException {
		LongtimeArchive found = ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		// Looked up once, outside the work; archiving happens only when the service is registered
		// and active.
		final LongtimeArchive archive = found != null && found.isLongtimeArchiveActive() ? found : null;
		execute(connection -> {
			// The order matters. Cleanup 1 finds the messages through the entries of the expired
			// lists, so it runs before cleanup 2 deletes them. Its expiry equals now, so cleanup 4
			// removes in this run the messages that no other list holds. Messages still in another
			// list keep the expiry and go once no list holds them.
			update(connection, EXPIRE_MESSAGES_OF_EXPIRED_LISTS, now, now);
			if (archive != null) {
				// Archived before cleanup 2 and 3 remove the lists, and with the same time and
				// conditions, so exactly the removed anonymous lists are archived.
				for (String list : select(connection, SELECT_EXPIRED_LISTS, now)) {
					archive.archiveAnonymousMessageList(QName.valueOf(list));
				}
			}
			update(connection, DELETE_ENTRIES_OF_EXPIRED_LISTS, now);
			update(connection, DELETE_EXPIRED_LISTS, now);
			if (archive != null) {
				// Selected after cleanup 2, since EXPIRED_MESSAGES skips any message that still
				// has an entry.
				for (String message : select(connection, SELECT_EXPIRED_MESSAGES, now)) {
					archive.archiveMessage(message);
				}
			}
			update(connection, DELETE_EXPIRED_MESSAGES, now);
			return null;
		});
	}

	/* lists */

	static void insertList(QName identifier, int kind) throws EpiBaseException {
		// update returns the row count, which serves as the result of the work.
		execute(connection -> update(connection, INSERT_LIST, identifier.toString(), kind,
				new Timestamp(System.currentTimeMillis())));
	}

	static boolean existsList(QName identifier, int kind) throws EpiBaseException {
		return exists(EXISTS_LIST, identifier.toString(), kind);
	}

	/**
	 * Lets the list expire now and removes it with what has expired.
	 */
	static void removeList(QName identifier, int kind) throws EpiBaseException {
		final Timestamp now = new Timestamp(System.currentTimeMillis());
		// The expiry is set in its own unit of work, and removeExpired uses the same time, so the
		// list qualifies (MLI_EXPIRES <= now) unless it is locked. Everything else that has
		// expired by then is removed as well.
		execute(connection -> update(connection, EXPIRE_LIST, now, identifier.toString(), kind));
		removeExpired(now);
	}

	static int countEntries(QName identifier, int kind) throws EpiBaseException {
		return execute(connection -> count(connection, COUNT_ENTRIES, identifier.toString(), kind));
	}

	/**
	 * Appends the entry to the list, after the entries that others add in their units of work.
	 */
	static void addEntry(final QName identifier, final int kind, final String messageIdentifier,
			final Map<String, String> properties) throws EpiBaseException {
		execute(connection -> {
			String listIdentifier = identifier.toString();
			// SELECT ... FOR UPDATE yields 1 for an existing list and locks its row until the unit
			// of work ends. Two callers adding to one list thus cannot compute the same index. No
			// row means no such list.
			if (count(connection, LOCK_LIST_ROW, listIdentifier, kind) == 0) {
				throw new TechnicalException("Message list " + identifier + " does not exist", false);
			}
			// Entries are only appended, so they have the indexes 0..n-1: a list with 3 entries
			// gets the new one at index 3.
			int index = count(connection, COUNT_ENTRIES, listIdentifier, kind);
			return update(connection, INSERT_ENTRY, listIdentifier, kind, index, messageIdentifier,
					encodeProperties(properties));
		});
	}

	/**
	 * Returns the entries of the list in their order.
	 */
	static List<MessageListEntryImpl> loadEntries(final QName identifier, final int kind) throws EpiBaseException {
		return execute(connection -> {
			PreparedStatement statement = connection.prepareStatement(SELECT_ENTRIES);
			ResultSet resultSet = null;
			try {
				statement.setString(1, identifier.toString());
				statement.setInt(2, kind);
				resultSet = statement.executeQuery();
				List<MessageListEntryImpl> entries = new ArrayList<MessageListEntryImpl>();
				while (resultSet.next()) {
					entries.add(new MessageListEntryImpl(resultSet.getString(1), decodeProperties(resultSet.getString(2)),
							null));
				}
				return entries;
			} finally {
				ResourceHelper.close(resultSet);
				ResourceHelper.close(statement);
			}
		});
	}

	/**
	 * Returns the entry at the index, or null.
	 */
	static MessageListEntryImpl loadEntry(final QName identifier, final int kind, final int index)
			throws EpiBaseException {
		return execute(connection -> {
			PreparedStatement statement = connection.prepareStatement(SELECT_ENTRY);
			ResultSet resultSet = null;
			try {
				statement.setString(1, identifier.toString());
				statement.setInt(2, kind);
				statement.setInt(3, index);
				resultSet = statement.executeQuery();
				// Null when the list has no entry at that index.
				return resultSet.next()
						? new MessageListEntryImpl(resultSet.getString(1), decodeProperties(resultSet.getString(2)), null)
						: null;
			} finally {
				ResourceHelper.close(resultSet);
				ResourceHelper.close(statement);
			}
		});
	}

	/* helpers */

	private static boolean exists(String sql, Object... parameters) throws EpiBaseException {
		// Works with the "SELECT 1" queries: a matching row gives 1, no row gives 0.
		return execute(connection -> count(connection, sql, parameters) > 0);
	}

	/** @return the first column of each row */
	private static List<String> select(Connection connection, String sql, Object... parameters) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		ResultSet resultSet = null;
		try {
			setParameters(statement, parameters);
			resultSet = statement.executeQuery();
			List<String> result = new ArrayList<String>();
			while (resultSet.next()) {
				result.add(resultSet.getString(1));
			}
			return result;
		} finally {
			ResourceHelper.close(resultSet);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Runs the query and returns the number in the first column of its first row, 0 without rows.
	 */
	private static int count(Connection connection, String sql, Object... parameters) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		ResultSet resultSet = null;
		try {
			setParameters(statement, parameters);
			resultSet = statement.executeQuery();
			// Serves both COUNT(*) and "SELECT 1" queries.
			return resultSet.next() ? resultSet.getInt(1) : 0;
		} finally {
			ResourceHelper.close(resultSet);
			ResourceHelper.close(statement);
		}
	}

	private static Integer update(Connection connection, String sql, Object... parameters) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			setParameters(statement, parameters);
			return statement.executeUpdate();
		} finally {
			ResourceHelper.close(statement);
		}
	}

	private static void setParameters(PreparedStatement statement, Object... parameters) throws SQLException {
		for (int i = 0; i < parameters.length; i++) {
			// JDBC parameters count from 1. The values must follow the order of the placeholders
			// in the SQL.
			statement.setObject(i + 1, parameters[i]);
		}
	}

	/**
	 * Writes the properties as java.util.Properties text; null values are left out.
	 */
	static String encodeProperties(Map<String, String> properties) throws IOException {
		Properties text = new Properties();
		if (properties != null) {
			for (Map.Entry<String, String> property : properties.entrySet()) {
				// Properties takes no null values, so such entries are left out and read back as
				// absent.
				if (property.getValue() != null) {
					text.setProperty(property.getKey(), property.getValue());
				}
			}
		}
		StringWriter out = new StringWriter();
		// store writes a date comment line first, so the same map can give different text; load
		// skips it.
		text.store(out, null);
		return out.toString();
	}

	static Map<String, String> decodeProperties(String encoded) throws IOException {
		Map<String, String> properties = new HashMap<String, String>();
		// Null gives an empty map. The result is always a new, modifiable map.
		if (encoded != null) {
			Properties text = new Properties();
			text.load(new StringReader(encoded));
			for (String name : text.stringPropertyNames()) {
				properties.put(name, text.getProperty(name));
			}
		}
		return properties;
	}
}
