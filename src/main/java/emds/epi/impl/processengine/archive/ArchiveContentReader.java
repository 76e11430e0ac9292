/*
 * Reads an archived message's content lazily. initialize copies the metadata and loads the
 * properties through the given ContentProvider. The first request for an InputStream channel opens
 * an archive connection and queries the content blob. If the query yields no content, the database
 * resources are released and the ".data.zip" file in the message's sub directory is read instead.
 * When the blob is used, the connection, statement and result set stay open until finish, so
 * callers must call finish after reading.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.impl.util.ResourceHelper;
import emds.util.IdempotentClosingStream;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.PreparedEnforcedStatement;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * used to read data from message store
 */
public class ArchiveContentReader implements ContentReader {
    /**
     * logger to be used
     */
    private static Logger logger = Logger.getLogger("emds.runtime.messagestore.persistent");
    /**
     * select message content statement string
     */
    private static String SQL_SELECT_MESSAGE_CONTENT = SQLStatementRepository.
            get("emds.epi.impl.processengine.archive.SQL_SELECT_MESSAGE_CONTENT")
            ;
    /**
     * message properties
     */
    private MessageProperties properties;
    /**
     * message content type
     */
    private QName contentType;
    /**
     * message identifier
     */
    protected String messageIdentifier;
    /**
     * message class name
     */
    private String messageClassName;
    /**
     * data stream
     */
    private InputStream inputStream;
    /**
     * store directory
     */
    private File archiveDirectory;
    /**
     * archive meta data
     */
    private ArchiveMetaData archiveMetaData;

    /**
     * database resources for reading the message content
     */
    private RuntimeDatabaseService dbService = null;
    /**
     * Kept open between getInputStream and finish, because the blob stream reads through the open
     * result set.
     */
    private Connection connection = null;
    private PreparedEnforcedStatement selectMessage = null;
    private ResultSet messageResultSet = null;

    /**
     * The metadata's additional info must be an ArchiveMetaData. Properties are loaded eagerly
     * here, so a message without properties fails at initialization before any content is read.
     */
    public void initialize(ContentProvider cp, MessageMetaData metaData,
            Properties props,
            MessageProperties messageProps)
            throws EpiBaseException {
        this.archiveMetaData = (ArchiveMetaData) metaData.getAdditionalInfo();

        this.messageIdentifier = metaData.getMessageIdentifier();
        contentType = metaData.getMessageType();
        messageClassName = metaData.getClassName();
        properties = cp.loadProperties(messageIdentifier, contentType);
        archiveDirectory = archiveMetaData.getBaseDirectory();
        this.dbService = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance(
                "DatabaseService", RuntimeDatabaseService.class);
    }

    public String getMessageClassName() {
        return messageClassName;
    }

    public QName getMessageType() {
        return contentType;
    }

    public MessageProperties getMessageProperties() {
        return properties;
    }

    /**
     * Can be called even when no stream was requested; releaseDBResources skips the connection
     * when it is null.
     */
    public void finish() throws EpiBaseException {
        if (inputStream != null) {
            ResourceHelper.close(inputStream);
        }
        releaseDBResources();
    }

    /**
     * release result set, statement and data base connection.
     */
    private void releaseDBResources() {
        // Nulling each field lets finish run after a file fallback or a failed read without
        // releasing the connection a second time.
        ResourceHelper.close(this.messageResultSet);
        messageResultSet = null;
        ResourceHelper.close(this.selectMessage);
        selectMessage = null;
        if (this.connection != null) {
            dbService.releaseConnection(this.connection);
            connection = null;
        }
    }

    /**
     * get data stream
     *
     * @return archive data stream
     * @throws EpiBaseException failed to open the data stream
     */
    private InputStream getInputStream() throws EpiBaseException {
        logger.log(Level.FINER, "enter getInputStream");
        // The stream is cached, so repeated getInputChannel calls return the same stream.
        if (inputStream != null) {
            return inputStream;
        }
        logger.log(Level.FINER, "creating new input stream");
        try {
            this.connection = dbService.getConnection("archive");
            this.selectMessage = new PreparedEnforcedStatement(connection, SQL_SELECT_MESSAGE_CONTENT);
            this.selectMessage.setString(1, messageIdentifier);
            // From the null check below, a null result means there is no content row to read.
            this.messageResultSet = this.selectMessage.executeQueryWithNonEmptyData();
            if (messageResultSet != null) {
                inputStream = ArchiveFileHelper.decorateStream(messageResultSet.getBinaryStream(1));
            }
            if (inputStream != null) {
                // The blob stream is wrapped in IdempotentClosingStream because finish closes it
                // again after a caller may already have closed it.
                inputStream = new IdempotentClosingStream(inputStream);
            } else {
                // The file fallback needs no database, so the connection is released before
                // opening the file.
                releaseDBResources();
                String subdirectory = archiveMetaData.getSubDirectory();
                inputStream = ArchiveFileHelper.createInputEntry(archiveDirectory, subdirectory, messageIdentifier, ArchiveContentProvider.FILE_SUFFIX_DATA);
                if (inputStream == null) {
                    throw new ConfigurationException("message " + messageIdentifier + " not found in archive directory " + subdirectory);
                }
            }
        } catch (Exception e) {
            // Any failure releases the connection at once, so an exception here does not hold it
            // until finish.
            releaseDBResources();
            if (e instanceof EpiBaseException) {
                throw (EpiBaseException) e;
            } else {
                throw new TechnicalException(LocalizedStringRepository.get(
                        "exception.failed_to_create_input_stream"), e, true);
            }
        }
        return inputStream;
    }

    /**
     * check if the requested channel type can be served by an input stream
     */
    public <T> boolean supportsInputChannel(Class<T> readerClass) {
        // True for InputStream and its supertypes such as Object, false for subclasses such as
        // FileInputStream.
        return readerClass.isAssignableFrom(InputStream.class);
    }

    /**
     * get input stream
     */
    public <T> T getInputChannel(Class<T> readerClass) throws EpiBaseException {
        if (!readerClass.isAssignableFrom(InputStream.class)) {
            throw new TechnicalException(LocalizedStringRepository.get(
                    "exception.only_inputstream_supported"), false);
        }
        // The cast succeeds because readerClass is InputStream or one of its supertypes.
        return readerClass.cast(getInputStream());
    }

    /**
     * This reader always reports false.
     */
    public boolean isMassdata() {
        return false;
    }
}
