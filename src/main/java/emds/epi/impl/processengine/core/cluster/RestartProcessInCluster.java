/*
 * Sent across the cluster to restart a process on the receiving node from a saved
 * ProcessRuntimeState and a reference to its process model. serveMethod opens a runtime context
 * and asks the ProcessEngine to create a new process instance from the saved start event, event
 * variables, process reference and process group. It then commits. Any EpiBaseException or
 * RuntimeException rolls the context back and is rethrown, and the context is closed in every
 * case.
 */
package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.impl.baseservice.OrchestraLinkFactory;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.ProcessRuntimeState;

/**
 * wird im cluster transportiert und startet einen Prozess auf dem Zielknoten neu.
 */
public class RestartProcessInCluster extends TransientClusterCommand<String> {

	private static final long serialVersionUID = 1L;

	private ProcessRuntimeState processToStart;
	
	private Reference<ProcessModell> processModell;

	public RestartProcessInCluster(Reference<ProcessModell> processModell, ProcessRuntimeState processToStart) {
		this.processToStart = processToStart;
		this.processModell = processModell;
	}

	@Override
	public boolean wantExceptionOnMissingNode() {
		return true;
	}

	@Override
	public String serveMethod() throws EpiBaseException {
		RuntimeContextHandle handle = RuntimeContext.createContext(false);
		try {
			ProcessEngine processEngine = (ProcessEngine)ServiceRegistry.getServiceInstance(
					"ProcessEngine", 
					ProcessEngine.class);
			// The positional boolean and null arguments are the same for every restart; only the
			// model, the saved state fields and an orchestra link built from the model vary
			// between calls.
			processEngine.createProcessInstance(
					"ProcessEngine.Restart", 
					processModell, 
					processToStart.getStartEvent(), 
					processToStart.getEventVariables(), 
					null, 
					OrchestraLinkFactory.createOrchestraLink(processModell),
					processToStart.getProcessReference(),
					true, 
					null,
					false,
					true,
					false,
					false,
					processToStart.getProcessGroup(),
					null);
			// Commit runs only after createProcessInstance has returned normally, so an exception
			// from it goes straight to rollback without a commit.
			handle.commit();
		} catch (EpiBaseException | RuntimeException e) {
			handle.rollback();
			throw e;
		} finally {
			handle.close();
		}
		return "OK";
	}
	
}
