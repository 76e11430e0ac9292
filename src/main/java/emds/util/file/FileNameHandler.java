package emds.util.file;

import java.io.File;

/**
 * Maps a file to the name of the file it is stored as (for example a zip file of it).
 */
public interface FileNameHandler {

	/**
	 * Returns the file to store the given file as.
	 */
	File makeTargetName(File file);
}
