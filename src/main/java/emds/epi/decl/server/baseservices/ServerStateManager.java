package emds.epi.decl.server.baseservices;

import emds.epi.impl.serverstate.ServerActionListener;

/**
 * Tells listeners about the actions of the server (for example its shutdown).
 */
public interface ServerStateManager {

	/**
	 * Registers a listener that is told of every action of the server.
	 */
	public void registerGeneralStateListener(ServerActionListener listener);
}
