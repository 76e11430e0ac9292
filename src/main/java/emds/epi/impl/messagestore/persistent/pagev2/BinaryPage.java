package emds.epi.impl.messagestore.persistent.pagev2;

/**
 * One page of the content of a message: a buffer of which the first fillSize bytes are used,
 * identified by its number and its type within the message.
 */
public interface BinaryPage {

	/**
	 * Number of the page within the message; the content pages count up from 0.
	 */
	int getId();

	int getType();

	/**
	 * The buffer of the page; its length is the page size.
	 */
	byte[] getPageData();

	/**
	 * Number of bytes of the page data that hold content, counted from the start; the bytes after
	 * it are not content.
	 */
	int getFillSize();

	void setFillSize(int fillSize);

	/**
	 * Marks the page as read from the store rather than written in this session.
	 */
	void setLoadedFromExternal(boolean loadedFromExternal);
}
