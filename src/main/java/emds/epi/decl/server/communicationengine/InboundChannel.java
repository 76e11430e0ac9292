package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;

/**
 * A channel that receives messages and hands them to the engine as events.
 */
public interface InboundChannel extends ChannelInstance {

	/**
	 * Sets how the events of received messages are to be queued.
	 */
	void setRequiredQOS(ChannelQOSLevel qosLevel) throws EpiBaseException;

	/**
	 * Answers a received message (synchronous request/response).
	 *
	 * @param contextObject the object the channel gave along with the request
	 */
	void onResponseMessage(ProcessSignal processSignal, VariableContainer response, Serializable contextObject)
			throws EpiBaseException;
}
