/*
 * Stores archived message metadata and properties in the "archive" database and reads them back,
 * falling back to zipped files under a configured directory when no properties blob is stored.
 * loadConfiguration must run first, because it sets the base directory, the XML output factory and
 * the analyzed type that both serializes and deserializes MessagePropertiesImpl. writeMetaData
 * only builds in-memory metadata with a fresh date and a sub directory derived from that date.
 * intWriteMetaData then inserts that row, and writeProperties stores the serialized properties as
 * a blob. Each database method takes its own connection from the registry's DatabaseService,
 * commits or rolls back, and releases the connection in finally.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.impl.messagestore.MessagePropertiesImpl;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.SQLStatementRepository;
import emds.util.swing.EmptyProgressIndicator;
import emds.webservice.transformer.DOMReader;
import emds.webservice.transformer.XMLStreamEmitter;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.ClassType;
import emds.webservice.type.TypeAnalyzer;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;

/**
 * provides access to archive
 */
public class ArchiveContentProvider implements ContentProvider,
        ConfigurableObject {
    /**
     * logger to be used
     */
    private static Logger logger = Logger.getLogger("emds.runtime.messagestore.archive");
    /**
     * select message statement string
     */
    static final String SQL_SELECT_MSG_META_DATA = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_SELECT_MESSAGE");
    /**
     * select message properties statement string
     */
    static final String SQL_SELECT_MSG_PROPERTIES = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_SELECT_MSG_PROPERTIES");
    /**
     * create message meta statement string
     */
    static final String SQL_CREATE_MSG_META_DATA = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_CREATE_MESSAGE");
    /**
     * update properties statement string
     */
    static final String SQL_UPDATE_MESSAGE_PROPS = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_UPDATE_MESSAGE_PROPS");
    /**
     * create message properties statement string
     */
    static final String SQL_CREATE_MESSAGE_PROPS = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_CREATE_MESSAGE_PROPS");
    /**
     * remove message statement string
     */
    static final String SQL_DELETE_MESSAGE = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_DELETE_MESSAGE");
    /**
     * SQL to check the idempotency of a message archival
     */
    static final String SQL_CHECK_IDEMPOTENCE = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_CHECK_IDEMPOTENCE");

    /**
     * file suffix of message properties file
     */
    static final String FILE_SUFFIX_PROP = ".prop.xml.zip";

    /**
     * file suffix of data file
     */
    static final String FILE_SUFFIX_DATA = ".data.zip";


    /**
     * prefix of the distribution sub directory
     */
    static final String DIST_SUB_DIR = "part_";
    /**
     * archive base directory
     */
    private File archiveDirectory = null;
    /**
     * XML output factory
     */
    protected XMLOutputFactory factory = null;
    /**
     * WS-Type from message properties
     */
    protected WSType messagePropType = null;
    /**
     * shared type context
     */
    private Map<String, ClassType> typeContext = new HashMap<String, ClassType>();

    /**
     * load configuration for content provider
     */
    @Override
    public void loadConfiguration(ConfigurationElement configurationElement)
            throws Exception {
        // Message files live in a "messagestore" folder below the configured "archivpath"
        // attribute; file lookups here and in the content reader start from this base.
        archiveDirectory = new File(configurationElement.getAttribute("archivpath"), "messagestore");
        factory = OrchestraFactoryLoader.newXMLOutputFactory();
        // The type is analyzed once per configuration and shared by writePropertiesToStream and
        // loadProperties, so the XML written and the XML read follow the same shape; typeContext
        // collects the class types found during analysis.
        this.messagePropType = TypeAnalyzer.analyzeType("",
                typeContext, MessagePropertiesImpl.class, null,
                new EmptyProgressIndicator(),
                AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE);
    }

    /**
     * Inserts the metadata row for a message prepared by writeMetaData; the additional info must
     * be an ArchiveMetaData, otherwise the cast fails and is reported as TechnicalException. The
     * archive date is bound to both parameter 3 and parameter 5, so both timestamp columns get the
     * same value.
     */
    public void intWriteMetaData(MessageMetaData messageMetaData)
            throws EpiBaseException {
        RuntimeDatabaseService dbService = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;
        PreparedStatement statement = null;
        String messageId = messageMetaData.getMessageIdentifier();
        try {
            ArchiveMetaData arcMetaData = (ArchiveMetaData) messageMetaData.getAdditionalInfo();
            long archiveTimestamp = arcMetaData.getArchiveDate().getTime();
            connection = dbService.getConnection("archive");
            statement = connection.prepareStatement(SQL_CREATE_MSG_META_DATA);
            statement.setString(1, messageId);
            statement.setString(2, messageMetaData.getMessageType().toString());
            statement.setTimestamp(3, new Timestamp(archiveTimestamp));
            statement.setString(4, messageMetaData.getClassName());
            statement.setTimestamp(5, new Timestamp(archiveTimestamp));
            statement.setString(6, arcMetaData.getSubDirectory());
            // Zero affected rows is only logged as a warning, not treated as a failure.
            int affected = statement.executeUpdate();
            connection.commit();
            if (affected == 0) {
                logger.warning("no record affected for message" + messageId);
            }
        } catch (Exception e) {
            // A failing rollback is ignored so that the original cause is what gets reported in
            // the TechnicalException.
            try {
                connection.rollback();
            } catch (SQLException e1) { }
            throw new TechnicalException("failed to write message meta data into ORC_LTA_MESSAGE", e, true);
        } finally {
            ResourceHelper.close(statement);
            dbService.releaseConnection(connection);
        }

    }

    /**
     * Builds metadata without touching the database; the caller's createDate is replaced by the
     * current time, so the archive date and sub directory reflect when this call runs.
     */
    public MessageMetaData writeMetaData(String messageIdentifier,
            QName messageType,
            String className,
            Date createDate
            )
            throws EpiBaseException {
        createDate = new Date();
        // The sub directory is computed from the new date by ArchiveFileHelper and is later stored
        // in the metadata row and used to locate the message's files.
        ArchiveMetaData messageMetaData = new ArchiveMetaData(archiveDirectory, ArchiveFileHelper.getSubDirectory(createDate), createDate);
        return new MessageMetaData(messageIdentifier, messageType, className, createDate, messageMetaData);
    }

    /**
     * Same lookup as intLoadMetaData, but a missing row becomes a TechnicalException with a
     * localized "not found" message instead of null.
     */
    public MessageMetaData loadMetaData(String messageIdentifier)
            throws EpiBaseException {
        MessageMetaData metaData = intLoadMetaData(messageIdentifier);
        if (metaData == null) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.message_{0}_not_found_in_message_store",
                    new Object[]{messageIdentifier}), false);
        }
        return metaData;
    }

    /**
     * Reads one metadata row: column 2 is the type in QName.valueOf string form, column 3 the
     * class name, column 4 the sub directory and column 5 the timestamp used as both creation and
     * archive date. Returns null when no row matches, which isMessageAvailable relies on.
     */
    public MessageMetaData intLoadMetaData(String messageIdentifier)
            throws EpiBaseException {
        RuntimeDatabaseService dbService = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resSet = null;
        try {
            connection = dbService.getConnection("archive");
            statement = connection.prepareStatement(SQL_SELECT_MSG_META_DATA);
            statement.setString(1, messageIdentifier);
            resSet = statement.executeQuery();
            if (resSet.next()) {
                // Returning from inside try skips the commit, but finally still closes the result
                // set and statement and releases the connection.
                return new MessageMetaData(messageIdentifier, QName.valueOf(resSet.getString(2)), resSet.getString(
                        3), resSet.
                        getTimestamp(5), new ArchiveMetaData(archiveDirectory, resSet.getString(4), resSet.getTimestamp(5)));
            }
            // Reached only when no row matched.
            connection.commit();
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException e1) { }
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            dbService.releaseConnection(connection);
        }
        return null;
    }

    /**
     * Looks first for a properties blob in the database; when there is no row or the decorated
     * stream is null, it reads the metadata row for the sub directory and opens the
     * ".prop.xml.zip" entry on disk. The XML is parsed to a DOM and mapped to an object through
     * messagePropType. EpiBaseException passes through unchanged, and any other failure is wrapped
     * with a localized message.
     */
    @Override
    public MessageProperties loadProperties(String messageIdentifier, QName messageType) throws EpiBaseException {
        InputStream propStream = null;
        Document doc = null;
        RuntimeDatabaseService dbService = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;
        PreparedStatement selectProperties = null;
        PreparedStatement selectMetaData = null;
        ResultSet messageResultSet = null;
        try {
            connection = dbService.getConnection("archive");
            selectProperties = connection.prepareStatement(SQL_SELECT_MSG_PROPERTIES);
            selectProperties.setString(1, messageIdentifier);
            messageResultSet = selectProperties.executeQuery();

            if (messageResultSet.next()) {
                propStream = ArchiveFileHelper.decorateStream(messageResultSet.getBinaryStream(1));
            }
            // The first query's result set and statement are closed and nulled before the second
            // query opens, so only one result set is open on the connection and finally skips
            // them.
            if (propStream == null) {
                ResourceHelper.close(messageResultSet);
                messageResultSet = null;
                ResourceHelper.close(selectProperties);
                selectProperties = null;
                selectMetaData = connection.prepareStatement(SQL_SELECT_MSG_META_DATA);
                selectMetaData.setString(1, messageIdentifier);
                messageResultSet = selectMetaData.executeQuery();
                if (!messageResultSet.next()) {
                    throw new ConfigurationException("message " + messageIdentifier + " not found in archive");
                }
                // Column 4 of the metadata query is the sub directory, as in intLoadMetaData.
                String subdirectory = messageResultSet.getString(4);
                ResourceHelper.close(messageResultSet);
                messageResultSet = null;
                ResourceHelper.close(selectMetaData);
                selectMetaData = null;
                propStream = ArchiveFileHelper.createInputEntry(archiveDirectory, subdirectory, messageIdentifier, FILE_SUFFIX_PROP);
                if (propStream == null) {
                    throw new ConfigurationException("message " + messageIdentifier + " not found in archive directory " + subdirectory);
                }
            }
            doc = XMLHelper.getDocumentBuilder().parse(propStream);

            // The cast holds because messagePropType was analyzed from MessagePropertiesImpl.
            return (MessagePropertiesImpl) messagePropType.readObject(new DOMReader("", doc));
        } catch (EpiBaseException e) {
            // Rethrown as is, so a "not found" ConfigurationException is not wrapped into the
            // generic failure below.
            throw e;
        } catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_message_metadata"),
                    e, false);
        } finally {
            ResourceHelper.close(propStream);
            ResourceHelper.close(messageResultSet);
            ResourceHelper.close(selectMetaData);
            ResourceHelper.close(selectProperties);
            dbService.releaseConnection(connection);
        }
    }

    /**
     * check if the message has already been archived
     *
     * @param connection   archive DB connection
     * @param messageIdentifier   message identifier
     * @return true if the message has already been archived, otherwise false
     * @throws SQLException SQL error occurred
     */
    private boolean isMessageDataAlreadyWritten(Connection connection, String messageIdentifier) throws SQLException {
        // Runs on the caller's connection and leaves commit and release to the caller; the
        // presence of any row is the only test.
        PreparedStatement statement = null;
        ResultSet resSet = null;
        try {
            statement = connection.prepareStatement(SQL_CHECK_IDEMPOTENCE);
            statement.setString(1, messageIdentifier);
            resSet = statement.executeQuery();
            return resSet.next();
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }
    }

    /**
     * Serializes the properties into a new blob on the archive connection, then inserts a row with
     * the message id, archive date and blob. If the insert throws but the idempotence check finds
     * the message already archived, the error is dropped and the commit goes ahead, so archiving
     * the same message again does not fail. The additional info must be the ArchiveMetaData from
     * writeMetaData.
     */
    public void writeProperties(MessageMetaData metaData,
            MessageProperties messageProperties)
            throws EpiBaseException {
        String messageId = metaData.getMessageIdentifier();
        RuntimeDatabaseService dbService = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;
        PreparedStatement statement = null;
        Blob propertiesBlob = null;
        OutputStream propStream = null;
        try {
            connection = dbService.getConnection("archive");
            propertiesBlob = connection.createBlob();
            // Blob positions start at 1, so the stream writes the blob from its beginning.
            propStream = ArchiveFileHelper.decorateStream(propertiesBlob.setBinaryStream(1));
            writePropertiesToStream(propStream, metaData, messageProperties);
            // The stream is closed before setBlob binds the blob, so the blob holds the complete
            // XML when it is inserted.
            ResourceHelper.close(propStream);
            Object additional = metaData.getAdditionalInfo();
            ArchiveMetaData arcMetaData = (ArchiveMetaData) additional;
            Timestamp archiveTimestamp = new Timestamp(arcMetaData.getArchiveDate().getTime());
            statement = connection.prepareStatement(SQL_CREATE_MESSAGE_PROPS);
            statement.setString(1, messageId);
            statement.setTimestamp(2, archiveTimestamp);
            statement.setBlob(3, propertiesBlob);
            int affected = 0;
            try {
                affected = statement.executeUpdate();
                if (affected == 0) {
                    logger.warning("no record affected for message" + messageId);
                }
            } catch (SQLException sql) {
                // Only an insert failure for a message that is not yet archived is rethrown; the
                // outer catch then rolls back.
                if (!isMessageDataAlreadyWritten(connection, messageId)) {
                    throw sql;
                }
            }
            connection.commit();
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException e1) { }
            if (e instanceof EpiBaseException) {
                throw (EpiBaseException) e;
            } else {
                throw new TechnicalException("failed to write message properties for message " + messageId, e, false);
            }
        } finally {
            ResourceHelper.close(propStream);
            // Frees the blob's resources whether or not the insert succeeded.
            ResourceHelper.free(propertiesBlob);
            ResourceHelper.close(statement);
            dbService.releaseConnection(connection);
        }
    }

    /**
     * write the properties as XML to stream
     *
     * @param propStream        target stream
     * @param messageProperties properties to write
     * @throws Exception failed to write properties
     */
    void writePropertiesToStream(OutputStream propStream,
            MessageMetaData meta,
            MessageProperties messageProperties)
            throws Exception {
        // ISO-8859-1 is given both to the writer and in the XML declaration, so the parser in
        // loadProperties reads the declared encoding. The root element "messageProperties" wraps
        // the serialized object.
        XMLStreamWriter streamWriter = factory.createXMLStreamWriter(propStream, "ISO-8859-1");
        streamWriter.writeStartDocument("ISO-8859-1", "1.0");
        streamWriter.writeStartElement("messageProperties");
        messagePropType.writeObject(new XMLStreamEmitter(streamWriter),
                messageProperties);
        streamWriter.writeEndElement();
        streamWriter.writeEndDocument();
        streamWriter.flush();
        // Both the writer and the target stream are closed here, so the caller cannot write more
        // to propStream after this returns. Setting the parameters to null does not affect the
        // caller's references.
        ResourceHelper.close(streamWriter);
        streamWriter = null;
        ResourceHelper.close(propStream);
        propStream = null;

    }


    /**
     * A message counts as available when its metadata row exists; properties and content are not
     * checked.
     */
    public boolean isMessageAvailable(String messageIdentifier) throws
            EpiBaseException {
        return (intLoadMetaData(messageIdentifier)) != null;
    }

    /**
     * Deletes the rows for one message id. Unlike the other methods, a failing rollback here is
     * logged at SEVERE before the TechnicalException is thrown.
     */
    public void removeMessageForId(String messageID) throws EpiBaseException {
        RuntimeDatabaseService dbService = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = dbService.getConnection("archive");
            statement = connection.prepareStatement(SQL_DELETE_MESSAGE);
            statement.setString(1, messageID);
            statement.execute();
            connection.commit();
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException e1) {
                logger.log(Level.SEVERE, "failed to rollback sql connection", e1);
            }
            throw new TechnicalException("failed to remove message from archive " + messageID, e, true);
        } finally {
            ResourceHelper.close(statement);
            dbService.releaseConnection(connection);
        }

    }

    /**
     * Deletes the properties file on disk only when the LongtimeArchive service reports automatic
     * content deletion, then always removes the database records through removeMessageForId. The
     * ".data.zip" file is not touched here.
     */
    public void removeMessage(MessageMetaData metaData) throws EpiBaseException {
        LongtimeArchive longtimeArchive = (LongtimeArchive) ServiceRegistry.
                getServiceInstance("LongtimeArchive", LongtimeArchive.class);
        ArchiveMetaData archiveMetaData = (ArchiveMetaData) metaData.
                getAdditionalInfo();
        if (longtimeArchive.isAutomaticContentDeletion()) {
            File propFile = ArchiveFileHelper.makeFileAndPath(archiveMetaData.getBaseDirectory(), archiveMetaData.getSubDirectory(), metaData.getMessageIdentifier(), FILE_SUFFIX_PROP, false);
            if (propFile.exists()) {
                propFile.delete();
            }
        }
        removeMessageForId(metaData.getMessageIdentifier());
    }
}
