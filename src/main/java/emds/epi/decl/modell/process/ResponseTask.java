package emds.epi.decl.modell.process;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;

/**
 * Answers the message a process was started with through its channel.
 */
public interface ResponseTask extends Activity {

	/**
	 * @return the channel
	 */
	Reference<Channel> getParticipant();
}
