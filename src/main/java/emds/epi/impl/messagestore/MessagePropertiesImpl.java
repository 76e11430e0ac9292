package emds.epi.impl.messagestore;

import emds.epi.decl.server.message.MessageProperties;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The properties of a stored message: its identifier, its type and its named values. A bean, so
 * that it can be written and read as XML.
 */
public class MessagePropertiesImpl implements MessageProperties, Serializable {

	private static final long serialVersionUID = 1L;

	private String messageIdentifier;

	private QName messageType;

	/**
	 * Never null: the constructor and setProperties always leave a map here.
	 */
	private Map<String, String> properties = new HashMap<String, String>();

	public MessagePropertiesImpl() {
	}

	/**
	 * @param properties the named values, or null for none
	 */
	public MessagePropertiesImpl(String messageIdentifier, QName messageType, Map<String, String> properties) {
		this.messageIdentifier = messageIdentifier;
		this.messageType = messageType;
		if (properties != null) {
			// Copied, so later changes to the caller's map do not show here.
			this.properties.putAll(properties);
		}
	}

	public String getMessageIdentifier() {
		return messageIdentifier;
	}

	public void setMessageIdentifier(String messageIdentifier) {
		this.messageIdentifier = messageIdentifier;
	}

	public QName getMessageType() {
		return messageType;
	}

	public void setMessageType(QName messageType) {
		this.messageType = messageType;
	}

	public Map<String, String> getProperties() {
		// Returns the live map, so callers can change the properties through it.
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		// Unlike the constructor, this keeps the given map itself rather than a copy. Null becomes
		// an empty map.
		this.properties = properties != null ? properties : new HashMap<String, String>();
	}

	@Override
	public Map<String, String> getUnmodifieableMap() {
		// A read-only view: later changes to the map still show through it.
		return Collections.unmodifiableMap(properties);
	}
}
