/*
 * Streams one message's content into a gzip-compressed database blob on an "archive" connection
 * and, on finish, stores it as one row together with a compressed properties blob, then hands the
 * metadata to the archive content provider. initialize must run first. It casts the metadata's
 * additional info to ArchiveMetaData and the provider to ArchiveContentProvider. getOutputStream
 * or getOutputChannel opens the connection and blob lazily, and finish does nothing until they
 * exist. Both are held in fields until close releases them, and finish always reaches close.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.ContentWriter;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.impl.messagestore.MessagePropertiesImpl;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class ArchiveContentWriter implements ContentWriter {
   // the logger
   private static Logger logger = Logger.getLogger("emds.runtime.messagestore.archive");

   // constants
   final static String SQL_CREATE_MESSAGE_META_DATA = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_CREATE_MESSAGE");
   
   /**
    * Bound in writeBlobToDatabase with four parameters in this order: message id, timestamp,
    * properties blob, content blob.
    */
   final static String SQL_CREATE_MESSAGE_CONTENT = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_CREATE_MESSAGE_CONTENT");
   
   /**
    * Takes the message id as its only parameter; any returned row counts as the data already being
    * stored.
    */
   final static String SQL_CHECK_IDEMPOTENCE = SQLStatementRepository.get("emds.epi.impl.processengine.archive.SQL_CHECK_IDEMPOTENCE");

   /**
    * the message properties
    */
   private MessagePropertiesImpl messageProperties;
   /**
    * the output stream
    */
   private OutputStream outputStream;
   /**
    * the content provider
    */
   private ArchiveContentProvider contentProvider;
   /**
    * the message identifier
    */
   private String messageIdentifier;
   /**
    * the archive directory
    */
   private File archiveDirectory;
   /**
    * the meta data
    */
   private ArchiveMetaData archiveMetaData;
   
   /**
    * Its message identifier keys the database row, and its additional info supplies the archive
    * date.
    */
   private MessageMetaData metaData;
   
   private RuntimeDatabaseService dbService = null;
   
   /**
    * Obtained in getOutputStream and held until close; both blobs and the insert must use this
    * connection, which writeBlobToDatabase commits or rolls back.
    */
   private Connection connection = null;
   
   /**
    * Filled through outputStream, bound as the fourth insert parameter and freed in close.
    */
   private Blob outputBlob;


   /*
    * (non-Javadoc)
    * @see emds.epi.decl.server.message.ContentWriter#initialize(emds.epi.decl.server.message.ContentProvider,
    * emds.epi.decl.server.message.MessageMetaData, java.util.Properties)
    */
   public void initialize(ContentProvider contentProvider, MessageMetaData metaData, 
         @SuppressWarnings({ "rawtypes", "unused" }) Properties props)
      throws EpiBaseException {
      dbService = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class); 
      
      this.metaData = metaData;
      this.archiveMetaData = (ArchiveMetaData) metaData.getAdditionalInfo();
      this.messageIdentifier = metaData.getMessageIdentifier();
      // setMessageType can still replace the type until finish serialises these properties into
      // the properties blob.
      this.messageProperties = new MessagePropertiesImpl(this.messageIdentifier, metaData.getMessageType(), null);
      this.contentProvider = (ArchiveContentProvider) contentProvider;
      this.archiveDirectory = this.archiveMetaData.getBaseDirectory();
   }

   @Override
   public void setMessageType(QName messageType) {
      messageProperties.setMessageType(messageType);
   }
   
   @Override
   public MessageProperties getMessageProperties() {
      return messageProperties;
   }
   
   /**
    * Writes the provider's serialised metadata and properties into a second blob through the same
    * gzip wrapper as the content; closing the wrapper completes the compressed data before the
    * blob is bound to the insert.
    */
   private Blob createBlobFormProperties(Connection con) throws Exception{
      Blob propertiesBlob = con.createBlob();
      OutputStream out = ArchiveFileHelper.decorateStream(propertiesBlob.setBinaryStream(1L));
      contentProvider.writePropertiesToStream(out, metaData, messageProperties);
      ResourceHelper.close(out);
      return propertiesBlob;
   }
   
   /**
    * True when the idempotence query returns at least one row; the result set and statement are
    * closed even if the query throws.
    */
   private boolean isMessageDataAlreadyWritten(String messageIdentifier) throws SQLException{
      PreparedStatement statement = null;
      ResultSet resSet = null;
      try{
         statement = connection.prepareStatement(SQL_CHECK_IDEMPOTENCE);
         statement.setString(1, messageIdentifier);
         resSet = statement.executeQuery();
         return resSet.next();
      }
      finally{
         ResourceHelper.close(resSet);
         ResourceHelper.close(statement);
      }
   }
   
   /**
    * Write blob to archive database, using the archive table ORC_LTA_MESSAGE_DATA
    * @throws EpiBaseException if something goes wrong
    */
   private void writeBlobToDatabase() throws EpiBaseException{
      PreparedStatement statement = null;

      
      String messageId = this.metaData.getMessageIdentifier();

      ArchiveMetaData arcMetaData = (ArchiveMetaData)this.metaData.getAdditionalInfo();
      // The timestamp column comes from the archive date in the metadata, not from the current
      // time.
      Timestamp archiveTimestamp = new Timestamp(arcMetaData.getArchiveDate().getTime());
      
      Blob propertiesBlob = null;
      try {
         propertiesBlob = createBlobFormProperties(connection);


         statement = connection.prepareStatement(SQL_CREATE_MESSAGE_CONTENT);
         // 1 MESSAGE_ID,
         statement.setString(1, metaData.getMessageIdentifier());
         // 2 MESSAGE_TIMESTAMP, 
         statement.setTimestamp(2, archiveTimestamp);
         // 3 MESSAGE_PROPERTIES,
         statement.setBlob(3, propertiesBlob);
         // 4 MESSAGE_CONTENT
         statement.setBlob(4, outputBlob);
         // A failed insert counts as success when a row for this id already exists, so finishing
         // the same message twice does not raise; any other SQL failure is rethrown to the outer
         // handler. Zero affected rows only logs a warning.
         try{
            int affected = statement.executeUpdate();

            if (affected == 0){
               logger.warning("no record affected for message " + messageId);
            }
         }
         catch(SQLException sql){
            if (!isMessageDataAlreadyWritten(messageId)){
               throw sql;
            }
         }
         // Commit follows a successful or already-stored insert, so both blobs are persisted in
         // one transaction.
         connection.commit();
      }
      catch (Exception e){
         // Rollback errors are swallowed so the TechnicalException carries the original cause.
         try {
            connection.rollback();
         } catch (SQLException e1) {
            // ignore
         }
         throw new TechnicalException("Failed to write message data into archive table ORC_LTA_MESSAGE_DATA", e, true);
      }
      finally{
         // The properties blob is freed in every case; the content blob stays with its field until
         // close.
         ResourceHelper.free(propertiesBlob);
         ResourceHelper.close(statement);
      }
   }

   /**
    * close the output stream
    */
   private void closeOutputStream() throws EpiBaseException {
      // Closing the gzip wrapper writes the remaining compressed bytes and trailer into the blob
      // before it is inserted. Nulling the field keeps later code from treating the stream as
      // open.
      try {
         outputStream.flush();
         ResourceHelper.close(outputStream);
         outputStream = null;
      } catch (IOException e) {
         throw new TechnicalException("Failed to flush outputstream", e, true);
      }

   }

   /*
    * (non-Javadoc)
    * @see emds.epi.decl.server.message.ContentWriter#finish()
    */
   public void finish() throws EpiBaseException {
      if (outputStream != null) {
         try {
            // The stream must be complete before the blob is stored, and metadata is written only
            // after the commit, so a failed insert skips it.
            closeOutputStream();
            writeBlobToDatabase();
            
            // write meta data
            this.contentProvider.intWriteMetaData(this.metaData);
         } finally {
            close();
         }
      }
   }

   /*
    * (non-Javadoc)
    * @see emds.epi.decl.server.message.ContentWriter#close()
    */
   public void close() {
      ResourceHelper.close(outputStream);
      ResourceHelper.free(outputBlob);
      outputBlob = null;
      if(connection != null){
         dbService.releaseConnection(connection);
         connection = null;
      }
   }

   /*
    * (non-Javadoc)
    * @see emds.epi.decl.server.message.ContentWriter#getOutputStream()
    */
   public OutputStream getOutputStream() throws EpiBaseException {
      logger.log(Level.FINER, "enter getOutputStream");
      // Repeated calls return the same stream, so everything written ends up in one blob.
      if (outputStream != null) {
         return outputStream;
      }
      logger.log(Level.FINER, "creating new output stream");
      try {
         connection = dbService.getConnection("archive"); 
         outputBlob = connection.createBlob();
         outputStream = ArchiveFileHelper.decorateStream(outputBlob.setBinaryStream(1L));
         
      } 
      catch (Exception e) {
         throw new TechnicalException("failed to write message " + this.metaData.getMessageIdentifier() + " to archive", e,
               true);
      }
      return outputStream;
   }

   /**
    * remove the message from archive
    */
   public void removeMessage() throws EpiBaseException {
      ArchiveMetaData archiveMetaData = (ArchiveMetaData) this.metaData.getAdditionalInfo();
      LongtimeArchive longtimeArchive = ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);
      // Deletes only when the long-time archive service has automatic content deletion enabled.
      // The path is the base directory, the archive subdirectory and the normalised id plus
      // ".data.zip", and no directories are created.
      if (longtimeArchive.isAutomaticContentDeletion()) {

         File file = ArchiveFileHelper.makeFileAndPath(this.archiveDirectory, archiveMetaData.getSubDirectory(),
               messageIdentifier, ".data.zip", false);

         if (file.exists()) {
            file.delete();
         }
      }
   }

   /*
    * (non-Javadoc)
    * @see emds.epi.decl.server.message.ContentWriter#supportsOutputChannel(java.lang.Class)
    */
   public <T> boolean supportsOutputChannel(Class<T> builderClass) {
      // True when the requested class is OutputStream or a supertype: OutputStream.class and
      // Object.class pass, FileOutputStream.class does not.
      return builderClass.isAssignableFrom(OutputStream.class);
   }

   /*
    * (non-Javadoc)
    * @see emds.epi.decl.server.message.ContentWriter#getOutputChannel(java.lang.Class)
    */
   public <T> T getOutputChannel(Class<T> builderClass) throws EpiBaseException {
      if (builderClass.isAssignableFrom(OutputStream.class)) {
         return builderClass.cast(getOutputStream());
      }
      throw new TechnicalException(LocalizedStringRepository.get("exception.only_outputstream_supported"), false);
   }

	@Override
	public MessageMetaData getMessageMetaData() {
		return metaData;
	}

}
