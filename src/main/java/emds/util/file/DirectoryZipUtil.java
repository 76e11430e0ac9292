package emds.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip file through a temporary file beside it: entries go to the temporary file, which
 * replaces the zip file only when it is finished, so a failure never leaves a broken zip file.
 */
public class DirectoryZipUtil {

	private final File zipFile;

	private final File temporaryFile;

	/**
	 * @param zipFile the zip file to write
	 */
	public DirectoryZipUtil(File zipFile) {
		this.zipFile = zipFile;
		// The temporary file sits beside the zip file, so moving it stays on the same file system.
		this.temporaryFile = new File(zipFile.getPath() + ".tmp");
	}

	/**
	 * Opens the temporary zip file for writing.
	 *
	 * @param keepExistingEntries true to copy the entries of an existing zip file into the new one
	 *            first, so that the new entries are added to it
	 * @return the stream to write the entries to; the caller closes it before
	 *         {@link #finishTemporaryZip()}
	 */
	public ZipOutputStream openTemporaryZip(boolean keepExistingEntries) throws IOException {
		File directory = zipFile.getAbsoluteFile().getParentFile();
		if (directory != null) {
			// The result of mkdirs is not checked; opening the stream below fails instead.
			directory.mkdirs();
		}
		ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(temporaryFile));
		if (keepExistingEntries && zipFile.exists()) {
			// The old entries are copied first, so new entries come after them.
			try (ZipFile existing = new ZipFile(zipFile)) {
				Enumeration<? extends ZipEntry> entries = existing.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					addEntryToZipStream(entry.getName(), existing.getInputStream(entry), zipOut);
				}
			} catch (IOException e) {
				// The stream is closed before the delete, so the open file does not keep the
				// temporary file in place.
				zipOut.close();
				deleteTemporaryFileOnError();
				throw e;
			}
		}
		return zipOut;
	}

	/**
	 * Writes the content of the stream as one entry and closes the stream.
	 */
	public void addEntryToZipStream(String entryName, InputStream content, ZipOutputStream zipOut) throws IOException {
		try {
			// putNextEntry throws ZipException for a name already written, including one copied
			// from the existing zip.
			zipOut.putNextEntry(new ZipEntry(entryName));
			content.transferTo(zipOut);
			zipOut.closeEntry();
		} finally {
			// The content stream is closed even when writing fails.
			content.close();
		}
	}

	/**
	 * Replaces the zip file with the finished (and closed) temporary file.
	 */
	public void finishTemporaryZip() throws IOException {
		// Overwrites the zip file. The stream must be closed first or the zip is incomplete.
		Files.move(temporaryFile.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes the temporary file after a failure; the zip file stays as it was.
	 */
	public void deleteTemporaryFileOnError() {
		temporaryFile.delete();
	}
}
