/*
 * Wraps a work item in a TransactionalWorkItem carrying the process instance's global transaction
 * identifier, unless localOnly is set or the instance has no global transaction, in which case the
 * same item is returned.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.impl.processengine.queue.TransactionalWorkItem;

public class TAHelper {
	/**
	 * Decorates a WorkItem if there is a Transaction Reference to support-it
	 */
	public static WorkItem decorateWorkItem(ProcessToken token, boolean localOnly, WorkItem item) {
		String identifier = token.getProcessInstance().getGlobalTransaction();
		if (localOnly) {
			return item;
		}

		if (token.getProcessInstance().getGlobalTransaction() != null) {
			return new TransactionalWorkItem(identifier, item);
		}

		return item;
	}

}
