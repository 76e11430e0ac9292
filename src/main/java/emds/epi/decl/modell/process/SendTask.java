package emds.epi.decl.modell.process;

import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;

/**
 * Sends a message to a channel.
 */
public interface SendTask extends Activity {

	/**
	 * @return the channel
	 */
	Reference<Channel> getParticipant();

	/**
	 * @return the message size strategy (see QOSHelper)
	 */
	int getMessageSizeStrategy();

	/**
	 * @return the transaction the message is sent in
	 */
	TransactionQOS.TransactionMode getTransactionMode();
}
