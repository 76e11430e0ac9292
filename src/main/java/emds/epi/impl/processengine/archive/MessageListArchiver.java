/*
 * Moves a message list into the archive database and back. Storing writes one row to the list-info
 * table and archives each entry's message through the LongtimeArchive. It then serialises the
 * entries and their properties as an XML document into a BLOB, inserts that BLOB into the
 * list-data table and commits once. Importing finds the info row and reads the XML from the data
 * table or, failing that, from a file under the archive directory. It rebuilds a persistent
 * anonymous list whose messages are restored through MessageRestartHelper. Each public method
 * takes its own archive connection and releases it in a finally block.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.common.OrcIterator;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.impl.util.ResourceHelper;
import emds.util.OrchestraFactoryLoader;
import emds.util.SQLStatementRepository;
import emds.webservice.type.WSType;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class MessageListArchiver {

	private static Logger logger = Logger.getLogger("emds.runtime.messagestore.archive");
	
	static final String FILE_SUFFIX_MSG_LIST = ".msglist.xml";
	
	/**
	 * The SQL texts are resolved from the SQLStatementRepository once, when the class loads; the
	 * info insert takes identifier, timestamp and subdirectory, and both read queries take the
	 * identifier alone.
	 */
	static final String SQL_INSERT_MESSAGELIST = SQLStatementRepository.get("emds.epi.impl.processengine.archive.MessageListArchiver.SQL_INSERT_MESSAGELIST");
	static final String SQL_READ_MESSAGELIST = SQLStatementRepository.get("emds.epi.impl.processengine.archive.MessageListArchiver.SQL_READ_MESSAGELIST");
	static final String SQL_DELETE_MESSAGELIST = SQLStatementRepository.get("emds.epi.impl.processengine.archive.MessageListArchiver.SQL_DELETE_MESSAGELIST");
	
	static final String SQL_INSERT_MESSAGELIST_DATA = SQLStatementRepository.get("emds.epi.impl.processengine.archive.MessageListArchiver.SQL_INSERT_MESSAGELIST_DATA");
	static final String SQL_READ_MESSAGELIST_DATA = SQLStatementRepository.get("emds.epi.impl.processengine.archive.MessageListArchiver.SQL_READ_MESSAGELIST_DATA");

	
	
	/**
	 * Root of the file archive: it feeds the ArchiveMetaData on store and the file fallback on
	 * import.
	 */
	private File archiveDirectory = null;
	protected XMLOutputFactory factory = null;
	protected XMLInputFactory infactory = null;
	protected WSType messagePropType = null;
	
	
	public MessageListArchiver(File archiveDirectory)  throws Exception {
		
		this.archiveDirectory = archiveDirectory;
		factory = OrchestraFactoryLoader.newXMLOutputFactory();
		infactory = OrchestraFactoryLoader.newXMLInputFactory();
		// Archivierte Listen enthalten keine DTD - externe Entities nicht auflösen
		infactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
	}

	public void storeMessageList(MessageList messageList) throws EpiBaseException {
		RuntimeDatabaseService service = (RuntimeDatabaseService) 
			ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
		LongtimeArchive longtimeArchive = (LongtimeArchive) ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);

		// One timestamp is used for the subdirectory and for both inserted rows, so all three stay
		// consistent.
		Timestamp archiveDate = new Timestamp(System.currentTimeMillis());

		// A list already recorded is not written again, so a repeated call for the same identifier
		// returns without changes; the check runs on its own connection before this method opens
		// one.
		if (isMessageListInArchive(messageList.getMsgListIdentifier())) {
			/* Es wurde bereits ein Archivdatensatz gespeichert - dann brechen wir direkt ab */
			return;
		}
		
		String msgListIdentifier = messageList.getMsgListIdentifier().toString();
		
		ArchiveMetaData archiveMetaData = new ArchiveMetaData(
				archiveDirectory,
				ArchiveFileHelper.getSubDirectory(archiveDate),
				archiveDate
				);

		
		Connection connection = null;
		PreparedStatement insertListInfo = null;
		
		OutputStream outputStream = null; // Ziel für das Daten-Stream
		XMLStreamWriter streamWriter = null; // Strem-Writer, der die Nachrichten Daten in den Stream schreibt
		PreparedStatement insertListData = null; // Statement zum Einfügen in die BLOB-Tabelle
		Blob contentBlob = null; // BLOB-Objekt für den Stream 

		try {
			// The size is taken before any entry is written, so an entry skipped after an error
			// still counts in the size attribute.
			int size = messageList.size();
			
			connection = service.getConnection("archive");
			
			/* Legen den Datensatz in der List-Info-Tabelle an */
			insertListInfo = connection.prepareStatement(SQL_INSERT_MESSAGELIST);
			insertListInfo.setString(1, msgListIdentifier);
			insertListInfo.setTimestamp(2, new Timestamp(archiveDate.getTime()));
			insertListInfo.setString(3, archiveMetaData.getSubDirectory());
			insertListInfo.executeUpdate();

			/* Das XML-Archiv für die Message-List hinschreiben. */
			contentBlob = connection.createBlob();
			// JDBC BLOB positions start at 1, so the stream writes from the first byte; the import
			// applies the same decorateStream call to the BLOB it reads, so both sides must keep
			// matching.
			outputStream = ArchiveFileHelper.decorateStream(contentBlob.setBinaryStream(1));
			// The writer encoding and the declared document encoding are both ISO-8859-1; changing
			// one without the other would make the stored bytes disagree with the XML declaration.
			streamWriter = factory.createXMLStreamWriter(outputStream, "ISO-8859-1");

			streamWriter.writeStartDocument("ISO-8859-1", "1.0");
			streamWriter.writeStartElement("messageList");

			streamWriter.writeAttribute("identifier", msgListIdentifier);
			streamWriter.writeAttribute("size",  ""+size);
			
			
			OrcIterator<emds.epi.decl.server.message.MessageListEntry> it = messageList.getEntries();
			while (it.hasNext()) {
				emds.epi.decl.server.message.MessageListEntry entry = it.next();
				Map<String, String> props = null;

				// A failing entry is logged and left out entirely; its start element is written
				// only after archiving succeeded. A property without a value is left out, as the
				// message store does, so writing the properties does not fail inside the entry.
				try {
					props = entry.getProperties();
					Message message = entry.getMessage();
					
					
					// The returned identifier is what the import later hands to
					// MessageRestartHelper as the message reference.
					String messageId = longtimeArchive.archiveMessage(message);

					streamWriter.writeStartElement("entry");
					streamWriter.writeAttribute("message", messageId);

					for (Map.Entry<String, String> prop : props.entrySet()) {
						if (prop.getValue() == null) {
							continue;
						}
						streamWriter.writeEmptyElement("property");
						streamWriter.writeAttribute("name", prop.getKey());
						streamWriter.writeAttribute("value", prop.getValue());
					}

					streamWriter.writeEndElement();
				} catch (Exception e) {
					// Wenn wir bei einem bestimmten Entry einen Fehler bekommen, wollen wir trotzdem den Rest archivieren.
					String message = buildErrorMessage(entry.getMessageIdentifier(), props);
					logger.log(Level.WARNING, message, e);
				}
			}

			// Closes the root element; the writer and stream are closed and nulled before the BLOB
			// is bound, so its content is complete and the finally block does not close them
			// again.
			streamWriter.writeEndElement();
			streamWriter.writeEndDocument();
			streamWriter.flush();
			ResourceHelper.close(streamWriter);
			streamWriter = null;
			ResourceHelper.close(outputStream);
			outputStream = null;
			
			
			/* Legen den Datensatz in der List-Datatabelle an */
			insertListData = connection.prepareStatement(SQL_INSERT_MESSAGELIST_DATA);
			insertListData.setString(1, msgListIdentifier);
			insertListData.setTimestamp(2, archiveDate);
			insertListData.setBlob(3, contentBlob);
			insertListData.executeUpdate();

			// One commit covers both rows; any exception before it rolls back and is wrapped in a
			// TechnicalException that names the list.
			connection.commit();
			
		} catch (Exception e) {
			try { connection.rollback(); } catch (SQLException e1) {}

			throw new TechnicalException("failed to write messagelist "
					+ msgListIdentifier, e, true);
		} finally {
			
			// These two closes matter only on the error path, because the success path has already
			// nulled both; the connection is released last, after the statements that use it.
			ResourceHelper.close(streamWriter);
			ResourceHelper.close(outputStream);
			
			ResourceHelper.free(contentBlob);

			ResourceHelper.close(insertListData);
		
			ResourceHelper.close(insertListInfo);
			
			// Connection wieder freigeben, am Ende
			service.releaseConnection(connection);
		}
		
	}

	
	/*
	 * Erzeugt eine Fehlermeldung für das Fehlerlog.
	 * Gibt die ID der Nachricht und die Werte von CREATEDAT und FILENAME aus, wenn vorhanden.
	 */
	private static String buildErrorMessage(String messageId, Map<String, String> entryProps) {
		// Example: id m7 with CREATEDAT x and no FILENAME gives "failed to retrieve message m7
		// (CreatedAt x) from entry"; props is null when getProperties itself failed, and a null id
		// with no props gives the short text.
		if (messageId == null && (entryProps == null || entryProps.isEmpty())) {
			return "failed to retrieve message from entry";
		}
		
		StringBuilder builder = new StringBuilder(200);
		
		builder.append("failed to retrieve message");
		
		if (messageId != null) {
			builder.append(' ');
			builder.append(messageId);
		}
		
		if (entryProps != null) {
			String createdAt = entryProps.get("CREATEDAT");
			if (createdAt != null) {
				builder.append(" (CreatedAt ");
				builder.append(createdAt);
				builder.append(')');
			}
			
			String fileName = entryProps.get("FILENAME");
			if (fileName != null) {
				builder.append(" (Filename ");
				builder.append(fileName);
				builder.append(')');
			}
		}
		
		builder.append(" from entry");
		
		return builder.toString();
	}

	
	
	public MessageList importMessageListFromArchive(QName messageListId) throws EpiBaseException {
		RuntimeDatabaseService service = (RuntimeDatabaseService) 
			ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
		MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);

		Connection connection = null;
		PreparedStatement selectListInfo = null;
		ResultSet infoSet = null;
		
		PreparedStatement selectListData = null;
		ResultSet dataSet = null;
		
		InputStream inputStream = null;
		XMLStreamReader streamReader = null;
		
		MessageList messageList = null;
		String messageListIdentifier = messageListId.toString();
		
		try {
			
			// Connection angefordern
			connection = service.getConnection("archive");
			
			// Bevor wir halbe Sachen laden prüfen wir, ob es den Eintrag in der Datenbank gibt
			selectListInfo = connection.prepareStatement(SQL_READ_MESSAGELIST);
			selectListInfo.setString(1, messageListIdentifier);
			infoSet = selectListInfo.executeQuery();
			
			// No info row means the list was never archived; null is returned and the finally
			// block still releases the connection.
			if (!infoSet.next()) {
				return null;
			}
			
			// Nun bekommen wir eine MessageList
			messageList = messageStore.getMessageListFactory().createAnonymousMessageList(QualityOfService.PERSISTENT);
			
			// Unterverzeichnis im Archiv
			String subdirectory = infoSet.getString(1);
			
			// Lese MessageListDaten aus der DB - fehlen sie dort, wird die Datei im Archivverzeichnis gelesen
			selectListData = connection.prepareStatement(SQL_READ_MESSAGELIST_DATA);
			selectListData.setString(1, messageListIdentifier);
			dataSet = selectListData.executeQuery();
			
			if (dataSet.next()) {
				inputStream = dataSet.getBinaryStream(1);
			}
			
			// Wenn es das Archiv nicht gibt, müssen wir eine Exception werfen.
			if (inputStream == null) {
				// Prüfe auf die Datei, wenn wir sie von der datei nicht bekommen, dann gibt es auch keine
				// message-liste
				inputStream = ArchiveFileHelper.createInputEntry(archiveDirectory, subdirectory, messageListIdentifier, FILE_SUFFIX_MSG_LIST);

				if (inputStream == null) {
					throw new ConfigurationException("message list " + messageListIdentifier + " not found in archive directory " + subdirectory);
				}
			} else {
				// The BLOB stream is unwrapped with the same helper used when writing it; the file
				// stream from createInputEntry is used as returned.
				inputStream = ArchiveFileHelper.decorateStream(inputStream);
			}
			
			streamReader = infactory.createXMLStreamReader(inputStream);
			// nextTag skips whitespace and the document start, landing on the root element that
			// require then checks.
			streamReader.nextTag();
			
			streamReader.require(XMLStreamReader.START_ELEMENT, null, "messageList");
			
			streamReader.nextTag();
			String tagName = streamReader.getLocalName();
			// Walks entry elements until a tag with another name comes up, normally the end tag of
			// messageList. Trace for entry message=a holding property name=n value=v: the inner
			// loop stores n=v, nextTag lands on the property end tag, then on the entry end tag,
			// whose name ends the inner loop; require checks it and nextTag moves to the next
			// entry or to the root end.
			while (tagName != null) {
				if (!tagName.equals("entry")) {
					break;
				}
				
				String messageID = streamReader.getAttributeValue(null, "message");
				
				// Lese die Properties des Eintrags
				
				streamReader.nextTag();
				tagName = streamReader.getLocalName();
				HashMap<String, String> propMap = new HashMap<String, String>();
				
				// An entry without properties moves straight to its end tag, whose local name is
				// entry, so this loop body never runs and the map stays empty.
				while (tagName != null) {
					if (!tagName.equals("property")) {
						break;
					}	
					
					String name = streamReader.getAttributeValue(null, "name");
					String value = streamReader.getAttributeValue(null, "value");
					
					propMap.put(name, value);
					streamReader.nextTag();
					
					// Properties are written as empty elements, which StAX reports as a start
					// event and an end event, so this end tag must follow directly.
					streamReader.require(XMLStreamReader.END_ELEMENT, null, "property");
					
					streamReader.nextTag();
					tagName = streamReader.getLocalName();
				}
				
				// Each referenced message is loaded and exported into the matching factory before
				// it is added with its properties.
				Message message = MessageRestartHelper.prepareMessageForExecuteAgain(messageID);
				
				messageList.add(message, propMap);
				
				streamReader.require(XMLStreamReader.END_ELEMENT, null, "entry");
				
				streamReader.nextTag();
				tagName = streamReader.getLocalName();
			}
				
			return messageList;
		} catch (Exception e) {
			// Rollback und Fehler heraushauen
			try { connection.rollback(); } catch (SQLException e1) {}
			
			// EpiBaseException subtypes propagate unchanged; any other failure, including XML or
			// SQL errors, is wrapped in a TechnicalException.
			if (e instanceof EpiBaseException) {
				throw (EpiBaseException)e;
			} else {
				throw new TechnicalException("Failed to load messagelist from archive", e, true);	
			}
		} finally {
			// Aufräumen am Ende
			
			ResourceHelper.close(streamReader);
			ResourceHelper.close(inputStream);
			
			// Result sets close before their statements, and the connection is released last.
			ResourceHelper.close(dataSet);

			ResourceHelper.close(selectListData);
			
			ResourceHelper.close(infoSet);
			
			ResourceHelper.close(selectListInfo);
			
			// Connection zurückgeben
			service.releaseConnection(connection);
		}
	}
	
	
	/**
	 * Returns true when the info query finds any row for the identifier; it uses a connection of
	 * its own, released before storeMessageList opens the one it writes with.
	 */
	private boolean isMessageListInArchive(QName messageListIdentifier) throws EpiBaseException {
		
		RuntimeDatabaseService service = (RuntimeDatabaseService) 
				ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
		
		Connection connection = null;
		
		PreparedStatement statement = null;
		ResultSet resSet = null;
		
		try {
			connection = service.getConnection("archive");
			
			statement = connection.prepareStatement(SQL_READ_MESSAGELIST);
			statement.setString(1, messageListIdentifier.toString());
			resSet = statement.executeQuery();
		
			return resSet.next();
		} catch (Exception e) {
			
			// Rollback und Fehler heraushauen
			try { connection.rollback(); } catch (SQLException e1) {}
			
			throw new TechnicalException("Failed to load messagelist from archive", e, true);	
		} finally {
			ResourceHelper.close(resSet);
			
			ResourceHelper.close(statement);
			
			service.releaseConnection(connection);
		}
	}
	


}
