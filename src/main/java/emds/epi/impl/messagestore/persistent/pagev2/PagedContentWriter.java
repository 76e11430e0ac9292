package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.ContentWriter;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.impl.messagestore.MessagePropertiesImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Writes the content of a message in pages of fixed size: each page is stored through the
 * PageManager as soon as it is full, so that mass data never has to be held in memory. The page
 * manager class is given by the property "pageManager", the page size in bytes by "pageSize".
 */
public abstract class PagedContentWriter implements ContentWriter {

	private static final Logger logger = Logger.getLogger("emds.runtime.messagestore.persistent");

	public static final String PROPERTY_PAGE_MANAGER = "pageManager";

	public static final String PROPERTY_PAGE_SIZE = "pageSize";

	/** Type of the pages that hold the content. */
	public static final int PAGE_TYPE_CONTENT = 1;

	private static final int DEFAULT_PAGE_SIZE = 64 * 1024;

	protected ContentProvider contentProvider;

	protected MessageMetaData metaData;

	protected MessagePropertiesImpl messageProperties;

	protected PageManager pageManager;

	private int pageSize;

	private PageOutputStream outputStream;

	@Override
	public void initialize(ContentProvider contentProvider, MessageMetaData metaData, Properties props)
			throws EpiBaseException {
		this.contentProvider = contentProvider;
		this.metaData = metaData;
		this.messageProperties = new MessagePropertiesImpl(metaData.getMessageIdentifier(), metaData.getMessageType(),
				null);
		pageSize = getPageSize(props);
		pageManager = createPageManager(metaData, props, false);
	}

	/**
	 * Returns the page size of the properties (DEFAULT_PAGE_SIZE when none is given).
	 */
	static int getPageSize(Properties props) {
		String pageSize = props != null ? props.getProperty(PROPERTY_PAGE_SIZE) : null;
		// A value that is not a number throws NumberFormatException; white space around it is
		// allowed.
		return pageSize != null ? Integer.parseInt(pageSize.trim()) : DEFAULT_PAGE_SIZE;
	}

	/**
	 * Creates the page manager named by the properties and initializes it for the message.
	 */
	static PageManager createPageManager(MessageMetaData metaData, Properties props, boolean isReadOnly)
			throws EpiBaseException {
		String className = props != null ? props.getProperty(PROPERTY_PAGE_MANAGER) : null;
		if (className == null) {
			throw new ConfigurationException("No " + PROPERTY_PAGE_MANAGER + " configured for the paged content");
		}
		PageManager pageManager;
		try {
			// The class needs an accessible constructor without arguments and must implement
			// PageManager; otherwise a ConfigurationException is thrown.
			pageManager = Class.forName(className.trim()).asSubclass(PageManager.class).getDeclaredConstructor()
					.newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new ConfigurationException("Failed to create the page manager " + className, e);
		}
		// Initialized before it is returned, since PageManager requires initialize before any
		// other call.
		pageManager.initialize(metaData, props, isReadOnly);
		return pageManager;
	}

	@Override
	public void setMessageType(QName messageType) {
		messageProperties.setMessageType(messageType);
	}

	@Override
	public MessageProperties getMessageProperties() {
		return messageProperties;
	}

	@Override
	public MessageMetaData getMessageMetaData() {
		return metaData;
	}

	@Override
	public OutputStream getOutputStream() throws EpiBaseException {
		if (outputStream == null) {
			outputStream = new PageOutputStream();
		}
		return outputStream;
	}

	@Override
	public <T> boolean supportsOutputChannel(Class<T> builderClass) {
		return builderClass.isAssignableFrom(OutputStream.class);
	}

	@Override
	public <T> T getOutputChannel(Class<T> builderClass) throws EpiBaseException {
		if (!supportsOutputChannel(builderClass)) {
			throw new TechnicalException("The paged content writer only supports an output stream", false);
		}
		return builderClass.cast(getOutputStream());
	}

	/**
	 * Stores the last page and the properties of the message, then closes the writer.
	 */
	@Override
	public void finish() throws EpiBaseException {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
			// The properties are written only after the last page has been stored; an IOException
			// while storing skips them.
			contentProvider.writeProperties(metaData, messageProperties);
		} catch (IOException e) {
			throw new TechnicalException("Failed to write the last page of message " + metaData.getMessageIdentifier(),
					e, true);
		} finally {
			// The page manager is closed whether or not storing succeeded.
			close();
		}
	}

	@Override
	public void close() {
		if (pageManager != null) {
			try {
				pageManager.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Failed to close the page manager of message " + metaData.getMessageIdentifier(),
						e);
			}
			// Cleared so that closing again does not close the manager a second time.
			pageManager = null;
		}
	}

	/**
	 * Fills pages and hands each full page to the page manager.
	 */
	private class PageOutputStream extends OutputStream {

		/**
		 * Reads pageSize of the writer when the stream is created, so getOutputStream must follow
		 * initialize.
		 */
		private Page page = new Page(0, PAGE_TYPE_CONTENT, pageSize);

		private boolean closed = false;

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] data, int offset, int length) throws IOException {
			while (length > 0) {
				int count = Math.min(length, page.data.length - page.fillSize);
				System.arraycopy(data, offset, page.data, page.fillSize, count);
				page.fillSize += count;
				offset += count;
				length -= count;
				// A full page is stored at once and followed by a new buffer with the next id, so
				// at most one page is held in memory. E.g. with 65536-byte pages, 70000 bytes
				// store page 0 here and leave 4464 bytes in page 1.
				if (page.fillSize == page.data.length) {
					pageManager.writePageDirect(page);
					page = new Page(page.id + 1, PAGE_TYPE_CONTENT, pageSize);
				}
			}
		}

		/**
		 * Stores the page begun last; an empty content is stored as one empty page.
		 */
		@Override
		public void close() throws IOException {
			// Closing again stores nothing, so the last page is never stored twice.
			if (!closed) {
				closed = true;
				// A partly filled page is stored; an empty one only when it is page 0, so an empty
				// content still leaves one page. After a full last page the empty page that
				// follows is dropped, and the reader ends where that page is missing.
				if (page.fillSize > 0 || page.id == 0) {
					pageManager.writePageDirect(page);
				}
			}
		}
	}

	/**
	 * A page held in memory.
	 */
	static class Page implements BinaryPage {

		private final int id;

		private final int type;

		private final byte[] data;

		private int fillSize = 0;

		Page(int id, int type, int size) {
			this.id = id;
			this.type = type;
			this.data = new byte[size];
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public int getType() {
			return type;
		}

		@Override
		public byte[] getPageData() {
			return data;
		}

		@Override
		public int getFillSize() {
			return fillSize;
		}

		@Override
		public void setFillSize(int fillSize) {
			this.fillSize = fillSize;
		}

		/**
		 * Where a page came from does not matter to the paged reader and writer.
		 */
		@Override
		public void setLoadedFromExternal(boolean loadedFromExternal) {
		}
	}
}
