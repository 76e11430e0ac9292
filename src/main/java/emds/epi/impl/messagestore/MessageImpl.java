package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.data.DOMStructuredValue;
import emds.mapping.data.StructuredValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * A message of the runtime message store: type, properties and content, either XML (structured)
 * or binary (its MIME type in the property "Content-Type"). The content does not change once the
 * message is built. A volatile message keeps its content in memory; a persistent one reads it from
 * the database when it is asked for, and is serialized as a reference only.
 */
public class MessageImpl implements Message, Serializable {

	private static final long serialVersionUID = 1L;

	/** Content type of the stream representation of an XML message. */
	static final String CONTENT_TYPE_XML = "text/xml";

	private final String messageID;

	private final boolean persistent;

	private final MessagePropertiesImpl properties;

	private final boolean structured;

	private final boolean massData;

	/** Encoding of XML content; null for binary content. */
	private final String encoding;

	private final long contentLength;

	private final Date createDate;

	/** The content; for a persistent message only a cache, left empty for mass data. */
	private transient byte[] content;

	MessageImpl(String messageID, boolean persistent, QName messageType, Map<String, String> properties,
			boolean structured, boolean massData, String encoding, long contentLength, byte[] content, Date createDate) {
		this.messageID = messageID;
		this.persistent = persistent;
		this.properties = new MessagePropertiesImpl(messageID, messageType, properties);
		this.structured = structured;
		this.massData = massData;
		this.encoding = encoding;
		this.contentLength = contentLength;
		// A persistent mass-data message never holds its content in memory, even when it is given
		// at build time; every read goes to the database.
		this.content = persistent && massData ? null : content;
		this.createDate = createDate;
	}

	@Override
	public String getMessageID() {
		return messageID;
	}

	@Override
	public MessagePropertiesImpl getProperties() {
		return properties;
	}

	@Override
	public QualityOfService getQualityOfService() {
		return persistent ? QualityOfService.PERSISTENT : QualityOfService.VOLATILE;
	}

	@Override
	public boolean isMassData() {
		return massData;
	}

	@Override
	public boolean isStructured() {
		return structured;
	}

	String getEncoding() {
		return encoding;
	}

	Date getCreateDate() {
		return createDate;
	}

	/**
	 * The MIME type of the content.
	 */
	String getContentType() {
		// A binary message without a Content-Type property yields null.
		return structured ? CONTENT_TYPE_XML : properties.getProperties().get(PersistentMessageFactory.PROPERTY_CONTENT_TYPE);
	}

	/**
	 * Offers the content as StreamRepresentation, and XML content also as DOMRepresentation and
	 * StructuredValue.
	 */
	@Override
	public <T> T getContent(Class<T> representationClass) throws EpiBaseException {
		// Every message offers a stream; a binary message offers no other representation and
		// returns null for the rest.
		if (representationClass == StreamRepresentation.class) {
			return representationClass.cast(new Stream());
		}
		if (!structured) {
			return null;
		}
		if (representationClass == DOMRepresentation.class) {
			// Parsed once per call, so each DOMRepresentation has its own document and close has
			// nothing to release.
			final Document document = parseContent();
			return representationClass.cast(new DOMRepresentation() {

				@Override
				public Document getDocument() {
					return document;
				}

				@Override
				public void close() {
				}
			});
		}
		if (representationClass == StructuredValue.class) {
			return representationClass.cast(new DOMStructuredValue(parseContent().getDocumentElement()));
		}
		return null;
	}

	/**
	 * Returns the content bytes.
	 */
	byte[] getContentBytes() throws EpiBaseException {
		if (content != null) {
			return content;
		}
		// Initial buffer size only, at least 32 bytes: a content length of 0 gives 32, and 1000
		// gives 1000.
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(contentLength, 32));
		MessageDatabase.copyContent(messageID, out);
		byte[] bytes = out.toByteArray();
		// Mass data is not cached, so large content is held only as long as the caller keeps the
		// returned array.
		if (!massData) {
			content = bytes;
		}
		return bytes;
	}

	/**
	 * Returns a new document parsed from the XML content, so that changes to it leave the message
	 * as it is.
	 */
	private Document parseContent() throws EpiBaseException {
		try {
			return XMLHelper.getDocumentBuilder().parse(new ByteArrayInputStream(getContentBytes()));
		} catch (EpiBaseException e) {
			throw e;
		} catch (Exception e) {
			throw new TechnicalException("Failed to parse the content of message " + messageID, e, false);
		}
	}

	/**
	 * A volatile message is stored as a persistent copy in the database.
	 */
	@Override
	public Message makePersistent() throws EpiBaseException {
		if (persistent) {
			return this;
		}
		// The import is made as a new message, so callers must go on with the returned message and
		// not with this one.
		return MessageStoreImpl.getInstance().getRuntimeFactory(QualityOfService.PERSISTENT, massData)
				.importMessage(this, true);
	}

	@Override
	public Message exportMessageTo(MessageFactory target, boolean asNewMessage) throws EpiBaseException {
		return target.importMessage(this, asNewMessage);
	}

	/**
	 * The identifier, as the process log and the monitor show a message.
	 */
	@Override
	public String toString() {
		return messageID;
	}

	/**
	 * The content of a persistent message stays in the database.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The content field is transient, so defaultWriteObject skips it and it is written here
		// after the other fields; readObject must read in the same order.
		out.defaultWriteObject();
		// Written as null so that a persistent message read back reloads its content from the
		// database on demand.
		out.writeObject(persistent ? null : content);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		content = (byte[]) in.readObject();
	}

	/**
	 * A volatile message read back is the one the memory of the message store holds, or is kept
	 * there from now on.
	 */
	private Object readResolve() {
		// Keeps a single in-memory instance of a volatile message per identifier instead of a
		// second copy.
		return persistent ? this : RuntimeMessageFactory.resolveVolatile(this);
	}

	/**
	 * The content as bytes: XML in its encoding, or binary data.
	 */
	private class Stream implements StreamRepresentation {

		@Override
		public String getContentType() {
			return MessageImpl.this.getContentType();
		}

		/**
		 * The encoding of XML content; for binary content the charset of its content type, if any.
		 */
		@Override
		public String getEncoding() {
			if (structured) {
				return encoding;
			}
			String contentType = getContentType();
			// The charset is found case-insensitively; 8 is the length of "charset=". For example,
			// text/plain; charset="UTF-8"; x=y gives UTF-8.
			int charset = contentType != null ? contentType.toLowerCase().indexOf("charset=") : -1;
			return charset < 0 ? null : contentType.substring(charset + 8).split(";")[0].replace("\"", "").trim();
		}

		@Override
		public long getContentLength() {
			return contentLength;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			try {
				// Streams from the database without caching when no content is held, as for
				// persistent mass data.
				if (content != null) {
					out.write(content);
				} else {
					MessageDatabase.copyContent(messageID, out);
				}
			} catch (EpiBaseException e) {
				// Wrapped because the stream interface allows only IOException.
				throw new IOException(e);
			}
		}

		@Override
		public void close() {
		}
	}
}
