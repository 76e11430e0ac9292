package emds.epi.decl.modell.process;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;

/**
 * Waits for a message from a channel.
 */
public interface ReceiveTask extends Activity, CorrelationContainer {

	/**
	 * @return the channel
	 */
	Reference<Channel> getParticipant();
}
