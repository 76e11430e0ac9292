/*
 * Serializes a process instance's monitor info, tokens, business keys, business events and runtime
 * variables into one ArchiveRecord, writes it as XML into a blob row on the "archive" database
 * connection, and reads it back. On store, each event variable becomes an
 * ArchiveVariableReference: a translated message reference, a message list descriptor,
 * Java-serialized bytes or a null marker. On load, the record comes from the database or, if no
 * content is found there, from a file below the export directory; it is parsed and its variables
 * are rebuilt into a VariableContainer for a new ProcessRuntimeState. The XML mapping for
 * ArchiveRecord is analyzed once in the constructor and used for both directions.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.decl.server.processengine.ProcessVariable;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.monitor.data.BusinessEventEntry;
import emds.epi.decl.server.processengine.monitor.data.BusinessKeyEntry;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.ProcessRuntimeState;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.SQLStatementRepository;
import emds.util.swing.EmptyProgressIndicator;
import emds.webservice.factory.WSException;
import emds.webservice.transformer.DOMReader;
import emds.webservice.transformer.XMLStreamEmitter;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.ClassType;
import emds.webservice.type.TypeAnalyzer;
import emds.webservice.type.WSType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;

/**
 * Import/Export tool to write runtime information about process instances to the archive or
 * import it back from the archive.
 */
public class ProcessContentArchiver {

	/**
	 * Statement texts are looked up by key once, when the class loads. The insert takes
	 * identifier, timestamp and content blob in that order; the select and the idempotence check
	 * each take the process identifier as their only parameter.
	 */
	static final String SQL_CREATE_PROCESS_DATA = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessContentArchiver.SQL_CREATE_PROCESS_DATA");
	static final String SQL_SELECT_PROCESS_DATA = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessContentArchiver.SQL_SELECT_PROCESS_DATA");
	static final String SQL_CHECK_IDEMPOTENCE = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ProcessContentArchiver.SQL_CHECK_IDEMPOTENCE");

	/**
	 * Resolved in the constructor from the service registry. Each store or load borrows an
	 * "archive" connection from it and hands it back in its finally block.
	 */
	private RuntimeDatabaseService dbService = null;
	
	/**
	 * Root element that wraps the serialized record; loading parses the whole document and passes
	 * it to the reader.
	 */
	static final String ELEMENT_PROCESS_DATA = "processdata";
	/**
	 * Passed with the process identifier to ArchiveFileHelper when loadProcessRecord falls back to
	 * reading content from disk.
	 */
	static final String CONTENT_ENDING = ".xml.zip";
	/**
	 * Type tags stored on ArchiveVariableReference. The restoring convertProcessState matches
	 * these exact strings, so renaming one means earlier records of that kind are no longer
	 * restored by type.
	 */
	static final String TYPE_MESSAGE = "Message";
	static final String TYPE_MESSAGE_LIST_VOLATILE = "MessageListVolatile";
	static final String TYPE_MESSAGE_LIST_PERSISTENT_ANONYMOUS = "MessageListPersistent.Anonymous";
	static final String TYPE_MESSAGE_LIST_PERSISTENT_SYSTEM = "MessageListPersistent.System";
	static final String TYPE_MESSAGE_LIST_PERSISTENT_NAMED = "MessageListPersistent.Named";
	/**
	 * Used both to create the stream writer and in the XML declaration, so the declared encoding
	 * matches the bytes written.
	 */
	static final String XML_ENCODING = "ISO-8859-1";

	/**
	 * XML mapping of ArchiveRecord built by the constructor; writeObject is used on store and
	 * readObject on load.
	 */
	private WSType exportType = null;
	private File exportDirectory;
	private XMLOutputFactory factory = null;
	private Map<String, ClassType> typeContext = new HashMap<String, ClassType>();
	
	
	/**
	 * Creates an archiver for process runtime states and process monitor objects
	 * @param exportDirectory 
	 * 
	 * @throws WSException 
	 */
	public ProcessContentArchiver(File exportDirectory) throws WSException {
		// The analysis runs once per archiver. If it fails, the constructor throws WSException and
		// no archiver is created.
		exportType = TypeAnalyzer.analyzeType("", typeContext, ArchiveRecord.class, null, new EmptyProgressIndicator(),AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE);
		factory = OrchestraFactoryLoader.newXMLOutputFactory();
		this.exportDirectory = exportDirectory;
		dbService = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance(
				"DatabaseService", RuntimeDatabaseService.class);
	}

	/**
	 * Converts the variables of the given process state to archive variable references. 
	 * 
	 * @param state
	 *            the process state to be converted; if null, null is returned
	 * @throws EpiBaseException
	 */
	private static List<ArchiveVariableReference> convertProcessState(
			ProcessRuntimeState state, Map<String, String> messageImportContext) throws EpiBaseException,RuntimeException {
		// A null state yields null rather than an empty list.
		if (state == null) return null;
		// The long-time archive translates each message ID into the identifier that is stored in
		// the record, using messageImportContext.
		LongtimeArchiveImpl longtimeArchive = (LongtimeArchiveImpl)ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
		VariableContainer container = state.getEventVariables();
		List<ArchiveVariableReference> result = new ArrayList<ArchiveVariableReference>();
		for (ProcessVariable var: container.getAllValues()) {
			Object value = var.getData();
			ArchiveVariableReference arcRef = new ArchiveVariableReference();
			arcRef.setName(var.getName());
			// Modes written here: 3 for a null value, 0 for a single message or a persistent list
			// referenced by identifier, 1 for a volatile list with its entries inline, and 2 for
			// Java-serialized bytes. The restoring overload checks modes 3 and 2 and the type
			// tags.
			if (value == null) {
				arcRef.setMode(3);
			} else
			if (value instanceof Message) {
				arcRef.setMode(0);
				arcRef.setType(TYPE_MESSAGE);
				arcRef.setValue(longtimeArchive.getArchiveMessageIdentifier(((Message)value).getMessageID(),messageImportContext));
			} else
			if (value instanceof MessageList) {
				MessageList messageList = (MessageList)value;
				// A non-persistent list is written entry by entry, in list order. Each message
				// reference is translated and kept together with that entry's properties.
				if (messageList.isPersistent() == false) {
					arcRef.setMode(1);
					arcRef.setType(TYPE_MESSAGE_LIST_VOLATILE);
					MessageList msgList = (MessageList)value;
					MessageListEntry[] data = new MessageListEntry[msgList.size()];
					for (int i=0;i<msgList.size();i++) {
						data[i] = new MessageListEntry(
								longtimeArchive.getArchiveMessageIdentifier(msgList.get(i).getMessageID(),messageImportContext),
								msgList.getProperties(i));
					}
					arcRef.setMlistEntries(data);
				} else {
					// A persistent list is stored only by its list identifier. The tag records
					// anonymous, system or named, checked in that order, so a list reporting both
					// anonymous and system is tagged anonymous.
					arcRef.setMode(0);
					if (messageList.isAnonymous()) {
						arcRef.setType(TYPE_MESSAGE_LIST_PERSISTENT_ANONYMOUS);
					} else if (messageList.isSystem()) {
						arcRef.setType(TYPE_MESSAGE_LIST_PERSISTENT_SYSTEM);
					} else {
						arcRef.setType(TYPE_MESSAGE_LIST_PERSISTENT_NAMED);
					}	
					arcRef.setValue(messageList.getMsgListIdentifier().toString());
				}
			} else {
				// Any other value must be Serializable. Otherwise writeObject throws an
				// IOException, which is wrapped as a TechnicalException and aborts the whole
				// conversion.
				arcRef.setMode(2);
				arcRef.setType("JavaSerialized");
				ByteArrayOutputStream bOut = null;
				ObjectOutputStream objOut = null;
				try {
					bOut = new ByteArrayOutputStream();  
					objOut = new ObjectOutputStream(bOut);
					objOut.writeObject(value);
					objOut.flush();
					arcRef.setSerValue(bOut.toByteArray()); 
				}
				catch (IOException e) {
					throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_value"), e, true);
				} finally {
					// Closing the object stream also closes the byte array stream beneath it.
					ResourceHelper.close(objOut);
				}
			}
			result.add(arcRef);
		}
		return result;
	}

	/**
	 * Converts archived variable references back to a variable container. 
	 * 
	 * @param variables
	 *            the archived variable references
	 * @throws EpiBaseException
	 *            if a variable could not be restored
	 */
	private static VariableContainer convertProcessState(
			List<ArchiveVariableReference> variables) throws EpiBaseException,RuntimeException {
		// Variables are restored in record order into a fresh LocalVars. Mode 3 is checked first,
		// then the type tags, then mode 2. A record that matches none of these adds no variable.
		LocalVars result = new LocalVars();
		MessageStore messageStore = (MessageStore)ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		for (ArchiveVariableReference var: variables) {
			if (var.getMode() == 3) {
				result.setVariable(var.getName(),null);
				continue;
			}
			if (var.getType() != null && var.getType().equals(TYPE_MESSAGE)) {
				result.setVariable(var.getName(),MessageRestartHelper.prepareMessageForExecuteAgain(var.getValue()));
				continue;
			}
			if (var.getType() != null && var.getType().equals(TYPE_MESSAGE_LIST_VOLATILE)) {
				MessageList messageList = messageStore.getMessageListFactory().createAnonymousMessageList();
				// Entries that carry properties are preferred. The plain values list is the
				// fallback and restores references without properties. If neither is present, the
				// variable holds an empty anonymous list.
				if (var.getMlistEntries() != null) {
					for (MessageListEntry entry: var.getMlistEntries()) {
						messageList.add(MessageRestartHelper.prepareMessageForExecuteAgain(entry.getMessageReference()), entry.getProperties());
					}
				} else if (var.getValues() != null) {
					for (String msg: var.getValues()) {
						messageList.add(MessageRestartHelper.prepareMessageForExecuteAgain(msg));						
					}
				}
				result.setVariable(var.getName(),messageList);
				continue;
			}
			if (var.getType() != null && var.getType().equals(TYPE_MESSAGE_LIST_PERSISTENT_ANONYMOUS)) {
				LongtimeArchive longtimeArchive = (LongtimeArchive)ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
				// The anonymous list is first imported from the long-time archive. Only if that
				// yields null is it looked up in the message store; if both yield null, the
				// restore aborts with a TechnicalException.
				MessageList messageList = longtimeArchive.importAnonymousMessageList(QName.valueOf(var.getValue()));
				if (messageList == null) {
					messageList = messageStore.getMessageListFactory().getAnonymousMessageList(QName.valueOf(var.getValue()));
					if (messageList != null) messageList.size();
				}
				if (messageList == null) {
					throw new TechnicalException("Failed to load message list from archive",false);
				}
				result.setVariable(var.getName(),messageList);
				continue;
			}
			if (var.getType() != null && var.getType().equals(TYPE_MESSAGE_LIST_PERSISTENT_SYSTEM)) {
				// System and named persistent lists are looked up in the message store by
				// identifier. The boolean argument selects the system variant.
				result.setVariable(var.getName(),messageStore.getMessageListFactory().getMessageList(true,QName.valueOf(var.getValue())));
				continue;
			}
			if (var.getType() != null && var.getType().equals(TYPE_MESSAGE_LIST_PERSISTENT_NAMED)) {
				result.setVariable(var.getName(), messageStore.getMessageListFactory().getMessageList(false, QName.valueOf(var.getValue())));
				continue;
			}
			if (var.getMode() == 2) {
				ByteArrayInputStream bIn = null;
				ObjectInputStream oIn = null;
				try {
					// The bytes are read back with standard Java serialization, so the value's
					// class must be loadable here. Any failure, including ClassNotFoundException,
					// becomes a TechnicalException.
					bIn = new ByteArrayInputStream(var.getSerValue());
					oIn = new ObjectInputStream(bIn);
					result.setVariable(var.getName(), oIn.readObject());
				} catch (Exception e) {
					throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_value"), e, true);
				} finally {
					ResourceHelper.close(oIn);
				}
			}
		}
		return result;
	}

	/**
	 * Loads ProcessRuntimeState object from process archive
	 * @param processIdentifier 
	 * 
	 * @throws EpiBaseException 
	 * 
	 */
	public ProcessRuntimeState getProcessRuntimeState(ArchiveMetaData metaDataArchive, String processIdentifier)
			throws EpiBaseException {
		// Returns null when the reader yields no record or when the record carries no event
		// variables.
		ArchiveRecord record = loadProcessRecord(metaDataArchive,processIdentifier);
		if (record == null) return null;
		if (record.getEventVariables() == null) return null;
		
		// The rebuilt state has no global transaction, is standalone and has state 0. Its model
		// ID, process reference and start event come from the archived record.
		ProcessRuntimeState state = new ProcessRuntimeState();
		state.setGlobalTransaction(null);
		state.setEventVariables(convertProcessState(record.getEventVariables()));
		state.setProcessModell(record.getProcessMetaData().getProcessModelID());
		state.setProcessReference(record.getProcessMetaData().getProcessID().getProcessIdentifier());
		state.setStandalone(true);
		state.setStartEvent(record.getStartState());
		state.setState(0);
		return state;
	}

	/**
	 * Check whether the process data were already archived. This method is used to enforce idempotence of storing
	 * process instance when the insert fails.
	 * 
	 * @param connection
	 * @param processIdentifier
	 * @return true if a record for the process identifier exists
	 * @throws SQLException 
	 */
	private boolean isProcessDataAlreadyWritten(Connection connection, String processIdentifier) throws SQLException {
		// Uses the caller's connection, so the check runs within the transaction of the failed
		// insert. Any returned row counts as already archived.
		PreparedStatement statement = null;
		ResultSet resSet = null;
		try {
			statement = connection.prepareStatement(SQL_CHECK_IDEMPOTENCE);
			statement.setString(1,processIdentifier);
			resSet = statement.executeQuery();
			return resSet.next();
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
		
	}
	
	
	/**
	 * Stores a process record to the archive. 
	 * @param processState the current runtime state of the processtoken; if null, no runtime state is written
	 * @param messageImportContext for message list references: used for idempotent archiving of process instances
	 * @throws EpiBaseException
	 */
	public ArchiveMetaData storeProcessInformation(MonitorProcessInfo processInfo,
			List<ProcessTokenInfo> processTokens, ProcessRuntimeState processState, List<BusinessKeyEntry> businessEntry, List<BusinessEventEntry> busEvent, long archiveTimeStamp, Map<String,String> messageImportContext) throws EpiBaseException {
		// Writes the XML into a new blob, then closes the writer and stream so the blob is
		// complete. It then inserts identifier, timestamp and blob and commits. Any failure rolls
		// back and is rethrown as a TechnicalException.
		Timestamp archiveTimestamp = new Timestamp(archiveTimeStamp);
		OutputStream fOut = null;
		XMLStreamWriter streamWriter = null;
		// The subdirectory is derived from the archive timestamp and returned in the
		// ArchiveMetaData; loadProcessRecord uses it for its file fallback.
		String subDirectory = ArchiveFileHelper.getSubDirectory(archiveTimestamp);
		String processIdentifier = processInfo.getProcessID().getProcessIdentifier();
		Connection connection = dbService.getConnection("archive");
		PreparedStatement statement = null;
		Blob contentBlob = null;
		try {
			contentBlob = connection.createBlob();
			// decorateStream wraps the blob stream here and the database stream again in
			// loadProcessRecord, so stored content is read back through the matching decoration.
			fOut = ArchiveFileHelper.decorateStream(contentBlob.setBinaryStream(1));
			streamWriter = factory.createXMLStreamWriter(fOut,XML_ENCODING);
			// Without a runtime state, the start event is stored as -1 and the variable list as
			// null.
			ArchiveRecord record = new ArchiveRecord(processInfo, processTokens, businessEntry, 
					(processState != null ? processState.getStartEvent() : -1),
					convertProcessState(processState,messageImportContext),
					busEvent);
			streamWriter.writeStartDocument(XML_ENCODING,"1.0");
			streamWriter.writeStartElement(ELEMENT_PROCESS_DATA);
			exportType.writeObject(new XMLStreamEmitter(streamWriter),record);
			streamWriter.writeEndElement();
			streamWriter.writeEndDocument();
			streamWriter.flush();
			// The writer and stream are closed before the insert so every byte is in the blob.
			// fOut is then nulled so the finally block does not close it a second time.
			streamWriter.close();
			fOut.close();
			fOut = null;
			statement = connection.prepareStatement(SQL_CREATE_PROCESS_DATA);
			statement.setString(1,processIdentifier);
			statement.setTimestamp(2, archiveTimestamp);
			statement.setBlob(3, contentBlob);
			// If the insert fails but a row for this identifier already exists, the earlier
			// archiving is kept, and the method commits and returns normally. Any other insert
			// failure is rethrown and handled by the outer catch.
			try {
				statement.executeUpdate();
			} catch (SQLException sql) {
				if (isProcessDataAlreadyWritten(connection, processIdentifier) == false) throw sql; // just ignore, idempotence
			}
			connection.commit();
		} catch (Exception e) {
			// A failing rollback is swallowed so that the original cause is the one reported.
			try { connection.rollback(); } catch (SQLException sql) { /* ignore */ }
			
			throw new TechnicalException(LocalizedStringRepository
					.get("exception.failed_to_write_process_information_to_archive"), e, true);
		}
		finally {
			// Cleanup runs on both success and failure. The blob is freed and the connection is
			// handed back even after a commit.
			ResourceHelper.close(fOut);
			ResourceHelper.free(contentBlob);
			ResourceHelper.close(statement);
			if (connection != null) {
				dbService.releaseConnection(connection);
				connection = null;
			}
		}
		// The returned metadata holds the export directory, the timestamp-based subdirectory and
		// the archive time. The subdirectory is what loadProcessRecord later reads from its
		// metaData argument.
		return new ArchiveMetaData(exportDirectory,subDirectory,archiveTimestamp);
	}

	/**
	 * Loads process information from process archive
	 * 
	 * @param metaData
	 *            is the archive meta data for this process
	 * @param processIdentifier
	 *            is the reference to the process
	 * @return a process record read from archive
	 * @throws EpiBaseException
	 *             if the record could not be loaded
	 */
	public ArchiveRecord loadProcessRecord(ArchiveMetaData metaData, String processIdentifier) throws EpiBaseException {
		InputStream archiveIn = null;
		Connection connection = dbService.getConnection("archive");
		PreparedStatement selectProcessData = null;
		ResultSet processResults = null;
		try {

			// Only the subdirectory of metaData is used, and only for the file fallback; the
			// database row is found by process identifier alone.
			String subdirectory = metaData.getSubDirectory();
			selectProcessData = connection.prepareStatement(SQL_SELECT_PROCESS_DATA);
			selectProcessData.setString(1, processIdentifier);
			processResults = selectProcessData.executeQuery();
			// Only the first result row is read, and its first column is the content stream.
			if (processResults.next()) {
				archiveIn = processResults.getBinaryStream(1);
			}
			// With no row or a null stream, the content is read from a file located by export
			// directory, subdirectory, identifier and CONTENT_ENDING. That stream is used as
			// returned, while a database stream is wrapped by decorateStream.
			if (archiveIn == null) {
				archiveIn = ArchiveFileHelper.createInputEntry(exportDirectory, subdirectory,processIdentifier, CONTENT_ENDING);
				if (archiveIn == null)  {
					throw new ConfigurationException("process instance " + processIdentifier + " not found in process directory " + subdirectory);				
				}
			} else {
				archiveIn = ArchiveFileHelper.decorateStream(archiveIn);
			}
			// The whole document is parsed into a DOM before exportType rebuilds the ArchiveRecord
			// from it.
			Document doc = XMLHelper.getDocumentBuilder().parse(archiveIn);				
			DOMReader reader = new DOMReader("",doc);
			return (ArchiveRecord)exportType.readObject(reader);
		} catch (EpiBaseException e) {
			throw e;
		}catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository	.get("exception.failed_to_load_process_information_from_archive"), e, true);			
		}
		finally {
			ResourceHelper.close(archiveIn);
			ResourceHelper.close(processResults);
			ResourceHelper.close(selectProcessData);
			if (connection !=  null) {
				dbService.releaseConnection(connection);
			}
		}
	}
}
