package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * A channel that sends messages.
 */
public interface OutboundChannel extends ChannelInstance {

	/**
	 * True when the channel can take part in a global transaction with the caller.
	 */
	boolean supportsGlobalTransaction();

	/**
	 * Sends the variables (e.g. the message MSG) through the channel.
	 *
	 * @return the variables of the answer, or null
	 */
	Map<String, Object> serveMethod(Map<String, Object> properties, boolean optimizeForMassData)
			throws EpiBaseException;
}
