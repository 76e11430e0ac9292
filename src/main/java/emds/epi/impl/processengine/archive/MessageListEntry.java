/*
 * Serializable holder that pairs a message reference string with its property map. The no-argument
 * constructor leaves both null until the setters fill them, and the map passed in is stored as
 * given, not copied.
 */
package emds.epi.impl.processengine.archive;

import java.io.Serializable;
import java.util.Map;

public class MessageListEntry implements Serializable {

	private static final long serialVersionUID = 1L;
	
	
	private String messageReference;
	private Map<String, String> properties;

	public MessageListEntry( ) {
	}
	
	public MessageListEntry(String messageReference, Map<String, String> properties) {
		this.messageReference = messageReference;
		this.properties = properties;
	}


	public String getMessageReference() {
		return messageReference;
	}

	public void setMessageReference(String messageReference) {
		this.messageReference = messageReference;
	}


	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}		
}
