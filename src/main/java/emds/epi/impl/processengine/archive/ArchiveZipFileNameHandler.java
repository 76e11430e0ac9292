/*
 * Maps a file below the given parent directory to a zip file name inside the directory built by
 * ArchiveFileHelper.makeZipPath, flattening its relative path with underscores.
 */
package emds.epi.impl.processengine.archive;

import emds.util.file.FileNameHandler;

import java.io.File;

public class ArchiveZipFileNameHandler implements FileNameHandler {
    private File zipTarget;
    private int subStringStart;

    public ArchiveZipFileNameHandler(File parentFile) {
        zipTarget = ArchiveFileHelper.makeZipPath(parentFile);
        // The +1 in getPathPrefix skips the separator after the parent path; for parent /a, the
        // file /a/b/c.opg becomes "b_c.opg.zip".
        subStringStart = parentFile.getAbsolutePath().length();
        zipTarget.mkdirs();
    }

    public File makeTargetName(File file) {
        return new File(zipTarget, getPathPrefix(file).replace(File.separatorChar, '_') + ".zip");
    }

    
    private String getPathPrefix(File file) {
        return file.getAbsolutePath().substring(this.subStringStart + 1);
    }
}
