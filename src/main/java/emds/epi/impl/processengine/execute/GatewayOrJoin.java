/*
 * Joins the branches that an inclusive split created. Each arriving child token is terminated, and
 * the last one to arrive moves its parent on along the SUCCESS outgoing edge. Arrival publishes
 * ON_FINISH_TOKEN and leaving publishes ON_LEAVE_ACTIVITY, both tagged with the activity ID stored
 * by configure.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.impl.processengine.core.ProcessEventHelper;

public class GatewayOrJoin extends BaseProcessObject {
	FlowObject flowObject;
	int activityID;

	@Override
	public void configure(FlowObject configuration) throws EpiBaseException {
		 activityID=configuration.getID();
		 flowObject=configuration;	
	}

	@Override
	public void unInstall() throws EpiBaseException {

	}

	@Override
	public void onEnterActivity(ProcessToken token) throws EpiBaseException {
		ProcessEventHelper.publishProcessTokenEvent(EventType.INFO,EventSource.PROCESS_ENGINE,EventActionsProcess.ON_FINISH_TOKEN,token,activityID,null,null);
	}

	public void recover(ProcessToken token) throws EpiBaseException {
		
	}

	@Override
	public void onLeaveActivity(ProcessToken token, String transition) throws EpiBaseException {
		ProcessEventHelper.publishProcessTokenEvent(EventType.INFO,EventSource.PROCESS_ENGINE,EventActionsProcess.ON_LEAVE_ACTIVITY,token,activityID,null,null);
		
	}

	@Override
	public FlowObject getFlowObject() {
		return flowObject;
	}

	@Override
	public void activate() {

	}

	@Override
	public void deActivate() throws EpiBaseException {
		
	}


	@Override
	public void execute(ProcessToken token) throws EpiBaseException {
			// The parent's active child count is read only after this branch is terminated, and
			// the token must have a parent. Example: with three branches, the first two arrivals
			// only terminate, and the third continues the parent.
			token.terminate();
			
			// Continue on the parent token once all parallel branches have arrived
			if(token.getParentToken().getActiveChilds()==0)
				leave(token.getParentToken(), ProcessSignal.SUCCESS.getOutgoingEdge());

	}

	
}
