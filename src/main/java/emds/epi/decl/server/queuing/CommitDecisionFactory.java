package emds.epi.decl.server.queuing;

import emds.epi.impl.context.ContextTransactionMember;

/**
 * Creates the member that decides the commit of the current unit of work
 * (RuntimeContext.setCommitDecisionHandler) when that unit of work created a persistent work item.
 */
public interface CommitDecisionFactory {

	/**
	 * Called when the current unit of work created the persistent item; returns the member that
	 * decides its commit.
	 */
	ContextTransactionMember createHandlerForCreatedWorkItem(WorkItem workItem);
}
