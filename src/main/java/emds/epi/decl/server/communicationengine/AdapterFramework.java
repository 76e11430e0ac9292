package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;

/**
 * The communication engine (service "CommunicationEngine"): serves the channels of the deployed
 * scenarios.
 */
public interface AdapterFramework {

	/**
	 * @return the channel, or null if the element is no channel served here
	 */
	ChannelInstance getReference(Reference<?> channel);

	/**
	 * @return the channel for the exclusive use of the caller until releaseChannel
	 */
	ChannelInstance getExclusiveReference(Reference<Channel> channel) throws EpiBaseException;

	/**
	 * Gives back a channel taken by getExclusiveReference; pass the instance that call returned.
	 */
	void releaseChannel(Reference<Channel> channel, ChannelInstance channelInstance) throws EpiBaseException;

	/**
	 * Starts the adapter of the channel; stopAdapter stops it again.
	 */
	void startAdapter(Reference<?> channel) throws EpiBaseException;

	void stopAdapter(Reference<?> channel) throws EpiBaseException;
}
