/*
 * Carries one stored message to the monitor: its identifiers, content type, encoding, declared
 * length, properties and raw bytes. A producer fills it through the setters. Readers get back the
 * content type, encoding, properties and content.
 */
package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;
import java.util.Map;

/**
 * A message of the message store as shown by the monitor.
 */
public class MessageData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String messageID;
	private String nodeID;
	private String contentType;
	private String encoding;
	/**
	 * Stored exactly as given. The class never computes it from content, so a caller that sets the
	 * content must set this as well.
	 */
	private int contentLength;
	private Map<String, String> messageProps;
	/**
	 * The getter and the setter hand over the same array reference, so a change made to the array
	 * is seen by every holder of this object.
	 */
	private byte[] content;

	public MessageData() {
	}

	public String getContentType() {
		return contentType;
	}

	public String getEncoding() {
		return encoding;
	}

	public Map<String, String> getMessageProps() {
		return messageProps;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public void setMessageProps(Map<String, String> messageProps) {
		this.messageProps = messageProps;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
