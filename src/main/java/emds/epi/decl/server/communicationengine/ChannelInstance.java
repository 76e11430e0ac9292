package emds.epi.decl.server.communicationengine;

/**
 * A channel of a scenario as served by the communication engine; either an InboundChannel or an
 * OutboundChannel.
 */
public interface ChannelInstance {
}
