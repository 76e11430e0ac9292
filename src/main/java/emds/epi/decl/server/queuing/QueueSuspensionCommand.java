package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

/**
 * Suspends the queue engine for the rest of the current unit of work (one node: this node's
 * queue engine); queuing resumes when the unit of work ends, whatever its outcome.
 */
public class QueueSuspensionCommand {

	public static void suspendQueuing() throws EpiBaseException {
		final QueueFactory queueFactory = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		// The resuming member is registered before suspending, so queuing resumes at the end of
		// the unit of work even if suspendQueuing throws.
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			@Override
			public void close() {
				queueFactory.resumeQueuing();
			}
		});
		queueFactory.suspendQueuing();
	}
}
