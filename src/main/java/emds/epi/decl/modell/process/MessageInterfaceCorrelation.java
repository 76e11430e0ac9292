package emds.epi.decl.modell.process;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;

/**
 * A correlation on a property of the messages of one message interface.
 */
public interface MessageInterfaceCorrelation extends Correlation {

	/**
	 * @return the message interface
	 */
	Reference<ServiceInterface> getMessageInterface();

	/**
	 * @return the message type of the interface
	 */
	Reference<MessageType> getMessageType();

	/**
	 * @return the property of the message the correlation reads
	 */
	String getMessageProperty();
}
