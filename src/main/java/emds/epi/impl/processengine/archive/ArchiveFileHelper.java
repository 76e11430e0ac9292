package emds.epi.impl.processengine.archive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class ArchiveFileHelper {
   private static Logger logger = Logger.getLogger("emds.runtime.messagestore.archive");

   /**
    * the archive pattern
    */
   public static final String ARCHIVE_PATTERN_STRING = "yyyy" + File.separator + "MM" + File.separator + "dd"
         + File.separator + "HH";

   public static final String ARCHIVE_COMPR_STRING = "yyyy_MM_dd_HH";
   
   /**
    * the archive pattern
    */
   private static SimpleDateFormat ARCHIVE_PATTERN = new SimpleDateFormat(ARCHIVE_PATTERN_STRING);

   /**
    * Create directory structure from given base directory and the date
    * 
    * @param basePath base directory
    * @param date date
    * @return directory
    */
   public static File makeDirectoryStructure(File basePath, Date date) {
      return new File(basePath, getSubDirectory(date));
   }

   /**
    * Get sub directory structure as String.
    * 
    * @param date date
    * @return sub directory
    */
   public static String getSubDirectory(Date date) {
      synchronized (ARCHIVE_PATTERN) {
         return ARCHIVE_PATTERN.format(date);
      }
   }

   /**
    * Normalize the directory name
    * 
    * @param fileName name of directory
    * @return normalized name
    */
   public static String normalizeName(String fileName) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < fileName.length(); i++) {
         char c = fileName.charAt(i);
         // Every character other than letters, digits and dots becomes an underscore, so "a:b/c.x"
         // turns into "a_b_c.x".
         if ((c != '.') && (!Character.isLetterOrDigit(c))) {
            builder.append('_');
         } else {
            builder.append(c);
         }
      }
      return builder.toString();
   }
   
   /**
    * Extracts the simple file name from a file path
    * 
    * @param filePath the path of the file including the simple name and extension 
    * @return the simple name of the file
    */
   public static String getBaseName(String filePath){
      // Strips the last extension and the directory part: "dir/name.txt" gives "name", "a.b/c"
      // gives "a".
      int pIdx = filePath.lastIndexOf('.');
      if (pIdx < 0){
         int sIdx = filePath.lastIndexOf('/');
         if (sIdx < 0){
            sIdx = filePath.lastIndexOf('\\');
         }
         if (sIdx < 0){
            return filePath;
         }
         return filePath.substring(sIdx + 1);
      }
      
      int sIdx = filePath.lastIndexOf('/', pIdx);
      if (sIdx < 0){
         sIdx = filePath.lastIndexOf('\\', pIdx);
      }
      
      if (sIdx < 0){
         return filePath.substring(0, pIdx);
      }
      else {
         return filePath.substring(sIdx + 1, pIdx);
      }
   }

   /**
    * Make file and path for the archive. This will create the directory structure if the directory does not exists.
    * 
    * @param basePath base directory of archive.
    * @param subDirectory sub directory (if applicable)
    * @param fileName the name of the file
    * @param ending file ending
    * @param makeDirs if true, create the structure.
    * @return the file in the structure
    */
   public static File makeFileAndPath(File basePath, String subDirectory, String fileName, String ending,
         boolean makeDirs) {
      File subDir = new File(basePath, subDirectory);
      if (makeDirs) {
         if (!subDir.exists()) {
            // A failed mkdirs is not checked here; it shows up later when the file is opened.
            subDir.mkdirs();
         }
      }
      return new File(subDir, normalizeName(fileName) + ending);
   }

   /**
    * Create dedicated output stream 
    * @param stream base stream
    * @return gzip OutputStream
    * @throws IOException in case of IO problems
    */
   public static OutputStream decorateStream(OutputStream stream) throws IOException {
      // Gzip is innermost with a 4096 byte buffer; closing the returned stream finishes the gzip
      // data.
      return new BufferedOutputStream(new GZIPOutputStream(stream, 4096));
   }

   /**
    * Create dedicated inputstream
    * @param stream baseStream
    * @return input stream
    * @throws IOException in case of IO problems
    */
   public static GZIPInputStream decorateStream(InputStream stream) throws IOException {
      return new GZIPInputStream(stream);
   }
   
   /**
    * Finish the content output into specified file
    * 
    * @param basePath Directory of archive
    * @param subDirectory structure within archive
    * @param identifier identifier of content.
    * @param ending The file ending for the output file.
    * @throws IOException in case of IO problems
    */
   public static void finishFileSuccess(File basePath, String subDirectory, String identifier, String ending) throws IOException {
      File fileSource = makeFileAndPath(basePath, subDirectory, identifier, ending + ".tmp", false);
      File fileTarget = makeFileAndPath(basePath, subDirectory, identifier, ending, false);

      // The first rename may fail when the target exists on some platforms, so the target is
      // deleted and the rename retried once.
      if (!fileSource.renameTo(fileTarget)) {
         if (fileTarget.exists()) {
            logger.log(Level.INFO, "Targetfile " + fileTarget.getName()
                  + " already exists. Trying to delete it");
            if (!fileTarget.delete()) {
               throw new IOException("Failed to delete file  " + fileTarget.getName());
            }
         }

         if (!fileSource.renameTo(fileTarget)) {
            throw new IOException("Failed to rename file from " + fileSource + " to " + fileTarget);
         }
      }
   }

   /**
    * In case of an error remove temp file.
    * @param basePath Directory of archive
    * @param subDirectory structure within archive
    * @param identifier identifier of content.
    * @param ending The file ending for the output file.
    */
   public static void finishFileError(File basePath, String subDirectory, String identifier, String ending) {
      File fileSource = makeFileAndPath(basePath, subDirectory, identifier, ending + ".tmp", false);
      fileSource.delete();
   }

   /**
    * Create an outputstream and start to write to temp file in case of errors
    * 
    * @param basepath Directory of archive
    * @param subDirectory structure within archive
    * @param identifier identifier of content
    * @param ending The file ending for the output file.
    * @return the created outputstream
    * @throws IOException in case of IO problems
    */
   public static OutputStream createOutputEntry(File basepath, String subDirectory, String identifier, String ending)
       throws IOException {
      int counter = 0;
      // Up to ten attempts, one second apart, in case the directory cannot be created or opened at
      // first.
      while (counter < 10) {
         try {
            return decorateStream(new FileOutputStream(makeFileAndPath(basepath, subDirectory, identifier, ending + ".tmp", true)));
         }
         // retry
         catch (FileNotFoundException e) {
            logger.log(Level.INFO, "Failed to create output file. Doing a retry.");
            try {
               Thread.sleep(1000);
               counter++;
            } catch (InterruptedException e1) {
               // Interruption ends the retries right away as an IOException.
               throw new IOException(e1);
            }
         }
      }
      throw new IOException("Failed to create output file after " + counter + " retries");
   }

   /**
    * Get the zip file name for compressed directory
    * 
    * @param subDirectory sub directory name.
    * @return The zip file to use
    */
   public static String getZipFileName(String subDirectory) {
      // Turns 2020/05/01/13 into 2020_05_01_13.zip.
      return subDirectory.replace(File.separatorChar, '_') + ".zip";
   }

   /**
    * make directory for zip
    * 
    * @param basePath base path
    * @return directory
    */
   public static File makeZipPath(File basePath) {
      File parent = basePath.getParentFile();
      // Sibling of the base path: /data/archive maps to /data/archiveCompressed.
      return new File(parent, basePath.getName() + "Compressed");
   }

   /**
    * Get the input stream for decompression from the archive file or, if it does not exist, from the entry in the
    * compressed zip file.
    * 
    * @param basePath
    * @param subDirectory
    * @param identifier
    * @param ending
    * @return the input stream, or null if neither file nor entry exists
    * @throws IOException in case of problems
    */
   public static InputStream createInputEntry(File basePath, String subDirectory, String identifier, String ending)
       throws IOException {

      File file = makeFileAndPath(basePath, subDirectory, identifier, ending, false);

      // The loose file is preferred; the zip entry is the fallback once the directory has been
      // compressed.
      if (!file.exists()) {
         File zipFile = new File(makeZipPath(basePath), getZipFileName(subDirectory));
         final String entryName = normalizeName(identifier) + ending;

         if (!zipFile.exists()) {
            return null;
         }

         final ZipFile theFile = new ZipFile(zipFile);
         ZipEntry entry = theFile.getEntry(entryName);
         if (theFile.getEntry(entryName) != null) {
            // Closing the returned stream also closes the zip file, which must stay open while the
            // entry is read.
            return decorateStream(new FilterInputStream(theFile.getInputStream(entry)) {
               @Override
               public void close() throws IOException {
                  super.close();
                  theFile.close();
               };
            });
         }

         theFile.close();
         return null;
      }

      return decorateStream(new FileInputStream(file));
   }

}
