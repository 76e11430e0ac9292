package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageMetaData;

import java.io.IOException;
import java.util.Properties;

/**
 * Stores and loads the pages of one message.
 */
public interface PageManager {

	/**
	 * Must be called before any other method.
	 *
	 * @param isReadOnly true when the pages are only read
	 */
	void initialize(MessageMetaData metaData, Properties props, boolean isReadOnly) throws EpiBaseException;

	/**
	 * Stores the page at once.
	 */
	void writePageDirect(BinaryPage page) throws IOException;

	/**
	 * Loads the page of the id and type of the given page into its buffer.
	 *
	 * @return false when the message has no such page
	 */
	boolean readDirect(BinaryPage page) throws IOException;

	/**
	 * Releases the resources of the manager; the paged reader and writer call it once they are
	 * done with the message.
	 */
	void close() throws IOException;
}
