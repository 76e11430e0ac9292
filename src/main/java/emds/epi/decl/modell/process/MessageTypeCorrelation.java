package emds.epi.decl.modell.process;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;

/**
 * A correlation on a property of messages of one message type.
 */
public interface MessageTypeCorrelation extends Correlation {

	/**
	 * @return the message type, or null
	 */
	Reference<MessageType> getMessageType();

	/**
	 * @return the property of the message the correlation reads
	 */
	String getMessageProperty();
}
