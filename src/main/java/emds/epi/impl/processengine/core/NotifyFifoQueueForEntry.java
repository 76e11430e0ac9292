/*
 * Carries a process model reference to a cluster node. There serveMethod looks up the local
 * process engine, takes its FIFO schedule strategy and adds a direct schedule notification for
 * that model, answering "ok".
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.processengine.ProcessEngine;

/**
 * Cluster command that notifies the FIFO schedule of a node about an entry for the given process modell.
 */
public class NotifyFifoQueueForEntry extends TransientClusterCommand<String>{

	private static final long serialVersionUID = 1L;

	
	/**
	 * Not transient, so it is serialized with the command and is what the receiving node
	 * schedules.
	 */
	private Reference<ProcessModell> modellToSchedule;

	public NotifyFifoQueueForEntry(Reference<ProcessModell> modellToSchedule) {
		this.modellToSchedule = modellToSchedule;
	}


	@Override
	public String serveMethod() throws EpiBaseException {
		ProcessEngine processEngine = (ProcessEngine)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		// Both casts assume the registered engine is a ProcessEngineImpl and that
		// getScheduleStrategy(true,false) returns a FifoProcessSchedule; otherwise a
		// ClassCastException ends the command.
		FifoProcessSchedule fifoSchedlue = (FifoProcessSchedule)((ProcessEngineImpl)processEngine).getScheduleStrategy(true,false);
		fifoSchedlue.addScheduleNotificationDirect(modellToSchedule);
		return "ok";
	}

	/**
	 * Returns true for every command of this type, regardless of the model carried.
	 */
	public boolean wantExceptionOnMissingNode() {
		return true;
	}
	
	

}
