/*
 * Delivers a process signal to a cluster node by placing it on a work queue there rather than
 * executing it inside this call. serveMethod opens a persistent runtime context and looks up the
 * queue for the quality of service of the token's process reference. It enqueues an ExecuteSignal
 * built from the token, variables, signal and activity, then commits. An EpiBaseException rolls
 * the context back and is rethrown, and the context is closed afterwards either way.
 */
package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.queue.ExecuteSignal;

public class TransferExecuteSignalToNode extends TransientClusterCommand<String> {

	private static final long serialVersionUID = 1L;

	private TokenReference tokenReference;
	private VariableContainer variableContainer;
	private ProcessSignal processSignal;
	private int activity;

	public TransferExecuteSignalToNode(TokenReference tokenReference, VariableContainer variableContainer,
			ProcessSignal processSignal, int activity) {
		this.tokenReference = tokenReference;
		this.variableContainer = variableContainer;
		this.processSignal = processSignal;
		this.activity = activity;
	}

	@Override
	public String serveMethod() throws EpiBaseException {
		RuntimeContextHandle handle = RuntimeContext.createContext(false, QualityOfService.PERSISTENT);
		try {
			WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine",
					QueueFactory.class)).lookupQueue(null, tokenReference.getProcessReference().getQualityOfService());
			// The four constructor arguments are passed unchanged; this command does not inspect
			// the signal, variables or activity number itself.
			ExecuteSignal signal = new ExecuteSignal(tokenReference, variableContainer, processSignal, activity);
			wQueue.addWorkItem(signal);
			handle.commit();
		} catch (EpiBaseException e) {
			handle.rollback();
			throw e;
		} finally {
			handle.close();
		}
		return "OK";

	}

	@Override
	public boolean wantExceptionOnMissingNode() {
		return true;
	}

}
