package emds.epi.impl.processengine.archive;

import java.io.File;
import java.util.Date;

/**
 * This class represents the meta data structure of the archive
 */
public class ArchiveMetaData {

   /**
    * sub directory
    */
   private String subDirectory;

   /**
    * the archive base directory
    */
   private File baseDirectory;

   /**
    * Time of archiving; the writer stores it as the row timestamp.
    */
   private Date archiveDate;

   /**
    * @param baseDirectory
    * @param subDirectory
    * @param archiveDate
    */
   public ArchiveMetaData(File baseDirectory, String subDirectory, Date archiveDate) {
      this.subDirectory = subDirectory;
      this.baseDirectory = baseDirectory;
      this.archiveDate = archiveDate;
   }

   /**
    * @return the subDirectory
    */
   public String getSubDirectory() {
      return subDirectory;
   }

   /**
    * @return the baseDirectory
    */
   public File getBaseDirectory() {
      return baseDirectory;
   }

   public Date getArchiveDate(){
      return this.archiveDate;
   }
}
