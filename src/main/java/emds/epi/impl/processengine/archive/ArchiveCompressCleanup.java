package emds.epi.impl.processengine.archive;

import emds.util.Duration;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes old compressed archives from an arbitrary file system.
 * Compressed archives are stored in files with the name <code>&lt;compress-cycle-time&gt;.zip</code>.
 * This class removes all files whose name denotes a time older than a given duration.
 */
public class ArchiveCompressCleanup implements FileFilter {
    
    private static Logger logger = Logger.getLogger("emds.epi.util");
    private File targetDirectory;
    private SimpleDateFormat compressFormat;
    private Duration duration; 
    
    /**
     * Creates a new instance.
     * @param targetDirectory the directory where archive files reside.
     */
    public ArchiveCompressCleanup(File targetDirectory) {
        this.targetDirectory = targetDirectory;
        this.compressFormat = new SimpleDateFormat("yyyy_MM_dd_HH"); 
    }

    @Override
    public boolean accept(File file) {
        // The cutoff is now minus the duration, so freeCompressedFiles must set the duration
        // before listFiles calls this filter.
        Date dateBefore = new Date(System.currentTimeMillis() - duration.getMillis());
        String fileName = file.getName();
        
        if (file.isDirectory())
            return false;
        
        if (file.getName().endsWith(".zip") == false)
            return false;
        
        // compress files are named by their compression date
        Date fileDate;
        try {
            // Only the last three characters, "zip", are stripped, leaving the dot on the name.
            // Parsing still succeeds because SimpleDateFormat stops at the first unmatched
            // character, so "2020_05_01_13.zip" parses as hour 13.
            fileDate = compressFormat.parse(fileName.substring(0, fileName.length() - 3));
            // a file named for hour 13 covers archives of the full hour 13,
            // which last from 13:00:00.000 to 13:59:59.999.
            // We thus need to add one hour to filter for the last backup date 
            // which may contain entries of the last hour. 
            fileDate = new Date (fileDate.getTime() + 3600000L);
        }
        catch (ParseException e) {
            logger.log(Level.WARNING, "Directory contains zip files with invalid naming convention. Skipping.", e);
            return false;
        }
        
        return fileDate.before(dateBefore);
    }
    
    /**
     * Frees all compressed files which are older than a given duration. 
     * 
     * @param duration the minimum age for files to be deleted.
     * @param limit the maximum number of files to be deleted.
     */
    public void freeCompressedFiles(Duration duration, int limit) {
        this.duration = duration;
        
        File[] result = targetDirectory.listFiles(this);
        // listFiles returns null when the directory does not exist or cannot be read.
        if (result == null)
            return;
        
        for (File file : result) {
            file.delete();
            // At most limit files are attempted, and a limit of zero or less still attempts one.
            // Failed deletes are not checked and still count toward the limit.
            if (--limit <= 0)
                break;
        }
    }
}
