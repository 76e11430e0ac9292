package emds.epi.decl.server.processengine.dispatcher;

import javax.xml.namespace.QName;

/**
 * Pre-condition of a message correlation: the event carries a message with the given root element
 * (received through the given service interface, if one is named), and the correlation reads the
 * given property of it.
 */
public class MessageBasedCondition implements PreCondition {
	private final QName messageTypeRootName;
	private final String messageProperty;
	private final String serviceInterface;

	/**
	 * Builds a condition without a service interface; the field stays null, so no interface is
	 * named.
	 */
	public MessageBasedCondition(QName messageTypeRootName, String messageProperty) {
		this(messageTypeRootName, messageProperty, null);
	}

	/**
	 * serviceInterface is null when no interface is named.
	 */
	public MessageBasedCondition(QName messageTypeRootName, String messageProperty, String serviceInterface) {
		this.messageTypeRootName = messageTypeRootName;
		this.messageProperty = messageProperty;
		this.serviceInterface = serviceInterface;
	}
}
