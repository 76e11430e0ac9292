package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.server.message.MessageMetaData;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * State that every page manager shares: the logger and the message whose pages it manages.
 */
public abstract class PageManagerBase {

	/**
	 * Same logger name as PagedContentWriter, so both log under one configuration.
	 */
	protected static final Logger logger = Logger.getLogger("emds.runtime.messagestore.persistent");

	/** Identifier of the message whose pages are managed. */
	protected String messageIdentifier;

	/**
	 * Takes over the message; subclasses call it first in initialize.
	 */
	protected void initializeBase(MessageMetaData metaData, Properties props, boolean isReadOnly) {
		// Only the identifier is kept; props and isReadOnly are left to the subclasses that need
		// them.
		this.messageIdentifier = metaData.getMessageIdentifier();
	}

	/**
	 * Ends the work on the message; subclasses release their resources and then call this.
	 */
	public void close() throws IOException {
		logger.finer("Closed page manager of message " + messageIdentifier);
	}
}
