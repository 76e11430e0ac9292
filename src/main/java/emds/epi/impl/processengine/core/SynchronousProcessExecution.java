/*
 * Creation callback for synchronous execution. When a process instance is created, it registers a
 * SignalProcessActionHandler for the PROCESS_END action. That handler is built from the scenario,
 * the node and the response handler's identifier given to the constructor. The priority comes from
 * the current RuntimeContext.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessCreationHandler;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.execute.ProcessResponseHandler;
import emds.epi.impl.processengine.execute.SignalProcessActionHandler;

public class SynchronousProcessExecution implements ProcessCreationHandler {
	
	private String node;
	private ProcessResponseHandler responseHandler;
	private String scenario;

	public SynchronousProcessExecution(final String scenario, final String node, final ProcessResponseHandler responseHandler)
	{
		this.scenario = scenario;
		this.node = node;
		this.responseHandler = responseHandler;
	}

	@Override
	public void onProcessCeration(ProcessInstance processInstance, ProcessToken rootToken) throws EpiBaseException
	{
		// The handler is given the response handler's identifier, not the handler itself.
		processInstance.registerProcessAction(ProcessAction.PROCESS_END,new SignalProcessActionHandler(scenario,responseHandler.getIdentifier(),node));
	}
	
	@Override
	public int getDerivedPriority(int defaultPriority)
	{
		// defaultPriority is ignored; the priority is always read from the current RuntimeContext.
		return RuntimeContext.obtainContext().getPriority();
	}
	

}
