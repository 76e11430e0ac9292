package emds.epi.impl.processengine.archive;

import emds.util.Duration;
import emds.util.file.ExtendedFileFilter;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * the files filter implementation
 */
public class ArchiveFileFilter implements ExtendedFileFilter {

   private static Logger logger = Logger.getLogger("emds.epi.util");
   /**
    * the minimum duration
    */
   private Duration duration;
   /**
    * the base file
    */
   private File parentFile;
   /**
    * the leaf depth
    */
   private int leafDepth;
   /**
    * the substring start
    */
   private int subStringStart;
   /**
    * the date formatter
    */
   private SimpleDateFormat dateFormatter;

   /**
    * @param dur
    * @param parentFile
    * @param leafDepth
    */
   public ArchiveFileFilter(Duration dur, File parentFile, int leafDepth) {
      this.parentFile = parentFile;
      this.leafDepth = leafDepth;
      // Path length of the parent, used to cut the parent and its separator off child paths when
      // reading the date.
      this.subStringStart = parentFile.getAbsolutePath().length();
      this.dateFormatter = new SimpleDateFormat(ArchiveFileHelper.ARCHIVE_PATTERN_STRING);
      this.duration = dur;
   }

   /**
    * Compute the files depth
    * 
    * @param file the base file
    * @return the file depth
    */
   private int computeFileDepth(File file) {
      int depth = 0;
      // Assumes the file lies under parentFile; for any other file this walks to a null parent and
      // throws.
      while (!file.equals(this.parentFile)) {
         file = file.getParentFile();
         depth++;
      }
      return depth;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * emds.util.file.ExtendedFileFilter#isToBeProcessed(java.io.File)
    */
   public boolean isToBeProcessed(File directory) {
      String directoryPrefix = getPathPrefix(directory);
      // Only leaf directories at leafDepth or deeper are judged by age; inner nodes always return
      // false.
      if (!isInnerNode(directory)) {
         Date dateBefore = new Date(System.currentTimeMillis()
               - this.duration.getMillis());
         Date directoryDate;
         try {
            directoryDate = dateFormatter.parse(directoryPrefix);
            // Adds one hour, since the name names the start of the hour; for 2020/05/01/13 the
            // directory counts as ending at 14:00.
            directoryDate = new Date(directoryDate.getTime() + 3600 * 1000);
         } catch (ParseException e) {
            logger
                  .log(Level.WARNING, "Failed to analyze  directory name", e);
            return false;
         }
         // True only when the whole hour ended longer ago than the configured duration.
         return directoryDate.before(dateBefore);
      }
      return false;
   }

   /**
    * get the path prefix
    * 
    * @param file the base file
    * @return the path prefix
    */
   private String getPathPrefix(File file) {
      // With parent /arc and directory /arc/2020/05/01/13 this yields 2020/05/01/13 for the date
      // parser.
      return file.getAbsolutePath().substring(this.subStringStart + 1);
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * emds.util.file.ExtendedFileFilter#isInnerNode(java.io.File)
    */
   public boolean isInnerNode(File file) {
      return computeFileDepth(file) < this.leafDepth;
   }

}
