/*
 * Passes each arriving token straight through an exclusive merge: execute leaves on the SUCCESS
 * outgoing edge with no waiting or counting, and only leaving publishes an INFO event. configure
 * must run first, because onLeaveActivity reads the stored configuration for the activity ID.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.impl.processengine.core.ProcessEventHelper;

public class GatewayExclusiveMerge extends BaseProcessObject  implements ProcessObject {
	FlowObject configuration;

	@Override
	public FlowObject getFlowObject() {
		return configuration;
	}

	@Override
	public void onEnterActivity(ProcessToken token) throws EpiBaseException {

	}

	@Override
	public void onLeaveActivity(ProcessToken token, String transition) throws EpiBaseException {
    	ProcessEventHelper.publishProcessTokenEvent(EventType.INFO,EventSource.PROCESS_ENGINE,EventActionsProcess.ON_LEAVE_ACTIVITY,token,configuration.getID(),null,null);
 
	}

	@Override
	public void configure(FlowObject configuration) throws EpiBaseException{
		this.configuration=configuration;
		
	}

	@Override
	public void unInstall() throws EpiBaseException {
		
	}

	public void recover(ProcessToken token) throws EpiBaseException {
		
	}
	@Override
	public void activate() {

	}
	@Override
	public void deActivate() throws EpiBaseException {
		
	}
	@Override
	public void execute(ProcessToken token) throws EpiBaseException {
		// Each arriving token continues on its own; nothing waits for other branches.
		leave(token,ProcessSignal.SUCCESS.getOutgoingEdge());
	}


	
}
