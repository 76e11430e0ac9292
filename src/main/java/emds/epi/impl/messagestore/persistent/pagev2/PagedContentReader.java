/*
 * Reads back content stored as pages of a fixed size. initialize takes the message type, the
 * properties (loaded from the content provider when none are passed), the page size and a
 * read-only page manager, using the writer's own helpers. getInputChannel hands out one lazily
 * created stream that loads content pages in id order from 0. finish closes that stream and then
 * the page manager.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.impl.util.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * Reads the content that a {@link PagedContentWriter} has stored, page by page through the
 * PageManager, so that mass data never has to be held in memory. Takes the same properties as the
 * writer ("pageManager", "pageSize").
 */
public class PagedContentReader implements ContentReader {

	private MessageMetaData metaData;

	private MessageProperties messageProperties;

	private PageManager pageManager;

	private int pageSize;

	private InputStream inputStream;

	@Override
	public void initialize(ContentProvider contentProvider, MessageMetaData metaData, Properties props,
			MessageProperties messageProps) throws EpiBaseException {
		this.metaData = metaData;
		this.messageProperties = messageProps != null ? messageProps
				: contentProvider.loadProperties(metaData.getMessageIdentifier(), metaData.getMessageType());
		// The page size must equal the writer's, because a page filled to less than pageSize is
		// taken as the end of the content.
		this.pageSize = PagedContentWriter.getPageSize(props);
		this.pageManager = PagedContentWriter.createPageManager(metaData, props, true);
	}

	@Override
	public QName getMessageType() {
		return metaData.getMessageType();
	}

	@Override
	public MessageProperties getMessageProperties() {
		return messageProperties;
	}

	@Override
	public boolean isMassdata() {
		return true;
	}

	@Override
	public <T> boolean supportsInputChannel(Class<T> readerClass) {
		// Accepts InputStream and any of its supertypes, such as Object, since the stream is then
		// cast to the requested class.
		return readerClass.isAssignableFrom(InputStream.class);
	}

	@Override
	public <T> T getInputChannel(Class<T> readerClass) throws EpiBaseException {
		if (!supportsInputChannel(readerClass)) {
			throw new TechnicalException("The paged content reader only supports an input stream", false);
		}
		// Each call returns the same stream, so the read position carries over between callers.
		if (inputStream == null) {
			inputStream = new PageInputStream();
		}
		return readerClass.cast(inputStream);
	}

	/**
	 * Closes the stream and the page manager.
	 */
	@Override
	public void finish() throws EpiBaseException {
		ResourceHelper.close(inputStream);
		try {
			pageManager.close();
		} catch (IOException e) {
			throw new TechnicalException("Failed to close the page manager of message " + metaData.getMessageIdentifier(),
					e, true);
		}
	}

	/**
	 * Reads the pages in order; the content ends with the first page that is missing or not full.
	 */
	private class PageInputStream extends InputStream {

		private PagedContentWriter.Page page;

		private int position = 0;

		private boolean lastPage = false;

		@Override
		public int read() throws IOException {
			byte[] single = new byte[1];
			// The mask keeps byte 0xFF as 255, so it is not confused with -1, which means end of
			// stream.
			return read(single, 0, 1) < 0 ? -1 : single[0] & 0xff;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			// A zero-length read returns 0 before any page is loaded.
			if (length == 0) {
				return 0;
			}
			// Loads the next page when none is held yet or the current one is used up. An empty
			// page 0, the one the writer stores for empty content, marks itself last and ends the
			// stream at once.
			while (page == null || position == page.getFillSize()) {
				if (lastPage) {
					return -1;
				}
				PagedContentWriter.Page next = new PagedContentWriter.Page(page == null ? 0 : page.getId() + 1,
						PagedContentWriter.PAGE_TYPE_CONTENT, pageSize);
				if (!pageManager.readDirect(next)) {
					return -1;
				}
				page = next;
				position = 0;
				// Example with pageSize 4: 6 bytes give page 0 (4 bytes) and page 1 (2 bytes,
				// last), so page 2 is never requested. 8 bytes give two full pages, and the
				// missing page 2 ends the content.
				lastPage = page.getFillSize() < pageSize;
			}
			// One call never crosses a page boundary, so it may return fewer bytes than requested.
			int count = Math.min(length, page.getFillSize() - position);
			System.arraycopy(page.getPageData(), position, buffer, offset, count);
			position += count;
			return count;
		}
	}
}
