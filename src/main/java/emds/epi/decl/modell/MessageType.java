package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * The declaration of a message type of a scenario.
 */
public interface MessageType extends ScenarioElement {

	/**
	 * @return the name of the root element of messages of this type
	 */
	QName getMessageTypeRootName();

	/**
	 * @return the name of the type
	 */
	String getTypeName();
}
