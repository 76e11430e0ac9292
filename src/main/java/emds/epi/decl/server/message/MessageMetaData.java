package emds.epi.decl.server.message;

import java.util.Date;

import javax.xml.namespace.QName;

/**
 * What a content provider keeps about a stored message besides its content: identifier, message
 * type, class name, creation date and what the provider needs on top (its additional info).
 */
public class MessageMetaData {

	/**
	 * Fields are set only by the constructor; no setters change them.
	 */
	private String messageIdentifier;
	private QName messageType;
	private String className;
	private Date createDate;
	private Object additionalInfo;

	/**
	 * additionalInfo belongs to the content provider that built this meta data; its type depends
	 * on that provider.
	 */
	public MessageMetaData(String messageIdentifier, QName messageType, String className, Date createDate,
			Object additionalInfo) {
		this.messageIdentifier = messageIdentifier;
		this.messageType = messageType;
		this.className = className;
		this.createDate = createDate;
		this.additionalInfo = additionalInfo;
	}

	public String getMessageIdentifier() {
		return messageIdentifier;
	}

	public QName getMessageType() {
		return messageType;
	}

	/**
	 * The name of the class of the message.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Data of the content provider that stored the message.
	 */
	public Object getAdditionalInfo() {
		return additionalInfo;
	}
}
