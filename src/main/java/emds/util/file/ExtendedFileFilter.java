package emds.util.file;

import java.io.File;

/**
 * Chooses the directories of a tree that {@link DirectoryHelper} works on.
 */
public interface ExtendedFileFilter {

	/**
	 * @return true for a directory that is to be processed with all its content
	 */
	boolean isToBeProcessed(File directory);

	/**
	 * @return true for a directory above the level of the directories to be processed, whose
	 *         subdirectories are looked at in turn
	 */
	boolean isInnerNode(File file);
}
