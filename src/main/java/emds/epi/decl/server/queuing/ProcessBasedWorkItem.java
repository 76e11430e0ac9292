package emds.epi.decl.server.queuing;

import emds.epi.decl.server.processengine.TokenReference;

/**
 * A work item that works on one process token.
 */
public interface ProcessBasedWorkItem extends WorkItem {

	/**
	 * Reference to the one process token this item works on.
	 */
	TokenReference getTokenReference();

	/**
	 * Items with the same discriminator (the process identifier) are not executed in parallel.
	 */
	Object getDiscriminator();
}
