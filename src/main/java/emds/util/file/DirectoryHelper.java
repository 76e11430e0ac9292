package emds.util.file;

import java.io.File;
import java.util.Arrays;

/**
 * Works on directory trees.
 */
public class DirectoryHelper {

	/**
	 * Deletes below the root every directory that the filter marks as to be processed, with all
	 * its content; the filter's inner nodes are searched for such directories, in name order. At
	 * most <code>limit</code> files are deleted per call; a directory is removed once it is empty.
	 *
	 * @return the number of files deleted
	 */
	public int clearDirectory(File root, ExtendedFileFilter filter, int limit) {
		int deleted = 0;
		// Sorting gives the name order; an unreadable directory lists as empty.
		File[] children = listSorted(root);
		// Stops once the limit is used up, so a later call continues where this one ended.
		for (int i = 0; i < children.length && deleted < limit; i++) {
			File child = children[i];
			if (!child.isDirectory()) {
				continue;
			}
			if (filter.isInnerNode(child)) {
				// The inner node itself is never deleted, only what is found below it.
				deleted += clearDirectory(child, filter, limit - deleted);
			} else if (filter.isToBeProcessed(child)) {
				deleted += deleteTree(child, limit - deleted);
			}
		}
		return deleted;
	}

	/**
	 * Deletes the files of the directory tree, at most <code>limit</code>, and each directory that
	 * became empty.
	 */
	private int deleteTree(File directory, int limit) {
		int deleted = 0;
		File[] children = listSorted(directory);
		for (int i = 0; i < children.length && deleted < limit; i++) {
			File child = children[i];
			if (child.isDirectory()) {
				deleted += deleteTree(child, limit - deleted);
			} else if (child.delete()) {
				deleted++;
			}
		}
		// The directory is removed only when the limit left nothing behind in it.
		String[] rest = directory.list();
		if (rest != null && rest.length == 0) {
			directory.delete();
		}
		return deleted;
	}

	private static File[] listSorted(File directory) {
		File[] children = directory.listFiles();
		if (children == null) {
			return new File[0];
		}
		Arrays.sort(children);
		return children;
	}
}
