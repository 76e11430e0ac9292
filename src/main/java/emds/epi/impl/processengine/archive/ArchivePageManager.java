/*
 * Stores and loads the pages of one archived message, either as gzip-compressed rows in the
 * "archive" database or as page files on disk. writePageDirect inserts each page under the message
 * identifier, page id, page type and archive date. readDirect tries the database first and records
 * in storageLocation whether this message's pages were found there; after the first miss it reads
 * only from files. initialize must run before any other call, because it sets up the metadata,
 * directory and connection that every method uses, and close releases them. removeAllMessageData
 * deletes the rows, or else the matching files, but only when the archive service has automatic
 * content deletion enabled.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.impl.messagestore.persistent.pagev2.BinaryPage;
import emds.epi.impl.messagestore.persistent.pagev2.PageManager;
import emds.epi.impl.messagestore.persistent.pagev2.PageManagerBase;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class ArchivePageManager extends PageManagerBase implements PageManager {

    /**
     * Page files are named by the message identifier plus "_" + id + "_" + type and this ending;
     * the delete filter relies on the same shape.
     */
    public static final String FILE_ENDING = ".opg";
    
    private File outputDirectory;
    private ArchiveMetaData archiveMetaData;
    
    static final String SQL_INSERT = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ArchivePageManager.SQL_INSERT");    
    static final String SQL_SELECT = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ArchivePageManager.SQL_SELECT");
    static final String SQL_DELETE = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ArchivePageManager.SQL_DELETE");
    
    /**
     * Checks whether a page was already written; used only if the insert in writePageDirect fails.
     */
    static final String SQL_CHECK_IDEMPOTENCE = SQLStatementRepository.get("emds.epi.impl.processengine.archive.ArchivePageManager.SQL_CHECK_IDEMPOTENCE");
    
    /**
     * Each statement is prepared lazily on first use, then reused for later pages on the same
     * connection until close().
     */
    private PreparedStatement insertPage;
    private PreparedStatement selectPage;
    private PreparedStatement deletePage;
    private Connection connection;
    private RuntimeDatabaseService dbService;
    /**
     * Copy of the archive metadata's date, bound as parameter 4 of every inserted row.
     */
    private Timestamp archiveDate;

    static final int STORAGE_IS_UNKNOWN = 0;
    static final int DATA_STORED_EXTERNAL = 1;
    static final int DATA_STORED_IN_DATABASE = 2;
    
    /**
     * Set by the first readDirect and kept for the rest of this instance, so later reads do not
     * query both stores.
     */
    private int storageLocation = STORAGE_IS_UNKNOWN;

    public void initialize(MessageMetaData metaData, Properties props, boolean isReadOnly) throws EpiBaseException {
       super.initializeBase(metaData, props, isReadOnly);
       // The metadata's additional info must be an ArchiveMetaData, or this cast throws
       // ClassCastException.
       archiveMetaData = (ArchiveMetaData) metaData.getAdditionalInfo();
       outputDirectory = archiveMetaData.getBaseDirectory();
       
       dbService = (RuntimeDatabaseService)ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
       connection = dbService.getConnection("archive");
       archiveDate = new Timestamp(archiveMetaData.getArchiveDate().getTime());
    }
    
    /**
     * Returns true if at least one row matches identifier, id and type; the statement is prepared
     * per call and closed with its result set in the finally block.
     */
    private boolean isMessageDataAlreadyWritten(String messageIdentifier, int id, int type) throws SQLException{
        PreparedStatement statement = null;
        ResultSet resSet = null;
        try{
            statement = connection.prepareStatement(SQL_CHECK_IDEMPOTENCE);
            statement.setString(1, messageIdentifier);
            statement.setInt(2, id);
            statement.setInt(3, type);
            resSet = statement.executeQuery();
            return resSet.next();
        }finally{
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }
    }

    public void writePageDirect(BinaryPage page) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(4194304);
            // The anonymous subclass's initializer sets the level on the protected deflater,
            // because GZIPOutputStream has no constructor argument for it; BEST_SPEED favours
            // speed over ratio.
            GZIPOutputStream gzipOut = new GZIPOutputStream(out) {{ this.def.setLevel(Deflater.BEST_SPEED); }};
            int affected = 0;
            gzipOut.write(page.getPageData(), 0, page.getFillSize());
            // finish writes the gzip trailer before the bytes are taken; without it the stored
            // data would be an incomplete stream.
            gzipOut.finish();
            gzipOut.close();
            byte[] bytes = out.toByteArray();

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Insert page: msgId = " + messageIdentifier + ", id = " + page.getId() + ", type = " + page.getType() + ", pagesize = " + bytes.length);
            }

            if (insertPage == null) {
                insertPage = connection.prepareStatement(SQL_INSERT);
            }
            insertPage.setString(1, messageIdentifier);
            insertPage.setInt(2, page.getId());
            insertPage.setInt(3, page.getType());
            insertPage.setTimestamp(4, this.archiveDate);
            insertPage.setBytes(5, bytes);
            // A failed insert, such as a duplicate key when a page is written again, counts as
            // success if a row with the same key already exists, so rewriting a page is
            // idempotent; any other SQLException is rethrown.
            try{
                affected = insertPage.executeUpdate();
                if (affected == 0) {
                    throw new IOException("Failed to write message page to LTA page table");
                }
            }catch(SQLException sql){
                if(!isMessageDataAlreadyWritten(messageIdentifier, page.getId(), page.getType())){
                    throw sql;
                }
            }
        } catch (Exception e) {
            // try to rollback 
            try{connection.rollback();} catch (SQLException e1) {}
            // Every failure ends here after the rollback, including the zero-row IOException and a
            // rethrown SQLException; rollback errors are dropped so the thrown IOException carries
            // the original cause.
            throw new IOException("Failed to write message page to LTA page table", e);
        }
    }

    /**
     * Returns false when no row matches; otherwise unzips column 1 into the page's existing
     * buffer, sets the fill size to the unzipped length and marks the page as loaded from external
     * storage.
     */
    private boolean readFromDatabase(BinaryPage toLoad) throws IOException {
        ResultSet resultSet = null;
        try {
            if (selectPage == null) {
                selectPage = connection.prepareStatement(SQL_SELECT);
            }
            selectPage.setString(1, messageIdentifier);
            selectPage.setInt(2, toLoad.getId());
            selectPage.setInt(3, toLoad.getType());
            resultSet = selectPage.executeQuery();
            if (!resultSet.next()) {
                return false;
            }
            ByteArrayInputStream bIn = new ByteArrayInputStream(resultSet.getBytes(1));
            byte[] pageBuffer = toLoad.getPageData();
            int dataLen = StreamHelper.readByteArrayAsZip(bIn, pageBuffer);
            toLoad.setFillSize(dataLen);
            toLoad.setLoadedFromExternal(true);
            return true;
        } catch (Exception e) {
            throw new IOException("Failed to read message page from LTA page table", e);
        } finally {
            ResourceHelper.close(resultSet);
        }
    }
    
    
    private boolean mustLoadFromDatabase(){
        return this.storageLocation == DATA_STORED_IN_DATABASE || this.storageLocation == STORAGE_IS_UNKNOWN;
    }
    

    /**
     * Trace: on the first call the state is unknown, so the database is queried. If a row is
     * found, the state becomes DATABASE and every later call returns the database result, even
     * false. If no row is found, the state becomes EXTERNAL and the file is read now and on every
     * later call. Returns false when no input stream is found.
     */
    public boolean readDirect(BinaryPage toLoad) throws IOException {
        
        if(this.mustLoadFromDatabase()){
            boolean result = readFromDatabase(toLoad);
            if ( storageLocation == DATA_STORED_IN_DATABASE){
                return result;
            }
            if ( result ){
                storageLocation = DATA_STORED_IN_DATABASE;
                return result;
            }else{
                storageLocation = DATA_STORED_EXTERNAL;
                // search outside of the database
            }
        }
        
        // For page id 3 and type 1 the name suffix passed here is "_3_1.opg".
        InputStream inStream = ArchiveFileHelper.createInputEntry(outputDirectory, archiveMetaData.getSubDirectory(), messageIdentifier, "_" + toLoad.getId() + "_" + toLoad.getType() + FILE_ENDING);
        if (inStream == null) {
            return false;
        }
        int offset = 0;
        int res = 0;
        byte[] data = toLoad.getPageData();
        // Reading stops at end of stream or once the page buffer is full, since read then asks for
        // zero bytes and returns 0.
        while ((res = inStream.read(data, offset, data.length - offset)) > 0) {
            offset += res;
        }
        inStream.close();
        toLoad.setFillSize(offset);
        return true;
    }

    @Override
    public void close() throws IOException {
       ResourceHelper.close(selectPage);
       ResourceHelper.close(insertPage);
       ResourceHelper.close(deletePage);
       dbService.releaseConnection(connection);
       super.close();
    }

    /**
     * When rows were deleted the method returns without touching files, because a message's pages
     * are in one store or the other; only when no row was deleted does it remove page files.
     */
    public void removeAllMessageData() throws EpiBaseException {
        LongtimeArchive longtimeArchive = (LongtimeArchive)ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);

        if (longtimeArchive.isAutomaticContentDeletion()) {
            try {
                if (deletePage == null) {
                    deletePage = connection.prepareStatement(SQL_DELETE);
                }
                deletePage.setString(1, this.messageIdentifier);
                int affected = deletePage.executeUpdate();
                // Commits right away so the deletion holds even if the file cleanup below fails.
                connection.commit();
                if (affected > 0) {
                    return;
                }
            } catch (SQLException e) {
                try{connection.rollback();} catch (SQLException e1) {}
                throw new TechnicalException("failed to delete pages", e, true);
            }
            File parent = new File(this.outputDirectory, archiveMetaData.getSubDirectory());
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Matches only this message's page files, named identifier + "_id_type" + FILE_ENDING.
                    if (!name.startsWith(messageIdentifier) || !name.endsWith(FILE_ENDING)
                            || name.length() < messageIdentifier.length() + FILE_ENDING.length()) {
                        return false;
                    }
                    // Example: for identifier "M1", "M1_3_1.opg" leaves "_3_1" and is accepted,
                    // while "M12_3_1.opg" leaves "2_3_1" and is rejected, so messages whose
                    // identifiers share a prefix are kept.
                    String rest = name.substring(messageIdentifier.length(), name.length() - FILE_ENDING.length());
                    return rest.matches("_-?\\d+_-?\\d+");
                }
            };
            // list returns null when the directory is missing or cannot be read, and then there is
            // nothing to delete.
            String[] entries = parent.list(filter);
            if (entries == null) {
                return;
            }
            for (String entry : entries) {
                File file = new File(parent, entry);
                file.delete();
            }
        }
    }
}
