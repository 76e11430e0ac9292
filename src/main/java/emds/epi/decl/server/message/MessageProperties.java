package emds.epi.decl.server.message;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The properties (name and value) of a message.
 */
public interface MessageProperties {

	/**
	 * Returns all property names and values as a map not meant to be changed.
	 */
	Map<String, String> getUnmodifieableMap();

	/**
	 * The type of the message.
	 */
	QName getMessageType();
}
