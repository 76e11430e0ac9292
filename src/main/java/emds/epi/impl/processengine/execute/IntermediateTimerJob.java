/*
 * A timer job that, once fired, puts an ExecuteSignal for the token that registered it into the
 * process engine's work queue, so the token resumes at the activity it was in. The constructor
 * captures the token reference, the timer id, the signal to send and the current flow object id.
 * These serialisable fields are all that execute needs later. The identifier combines process,
 * token and timer id. The target node is looked up through process monitoring.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.queue.ExecuteSignal;

/**
 * This CallBack will signal back to said process by adding a signal to the work queue of the process engine.
 */
public class IntermediateTimerJob implements TimerJob {
	private static final long serialVersionUID = 1L;
	private TokenReference tokenReference;
	private ProcessSignal timerSignal;
	private  int timerID;
	/**
	 * Stays -1 when the token has no current state or flow object, and is then passed as is to the
	 * ExecuteSignal.
	 */
	private int activity = -1;
	public IntermediateTimerJob(ProcessToken token, int id, boolean signalDefault) {
		this.tokenReference = token.getTokenReference();
		this.timerID = id;
		// With signalDefault the token gets a plain SUCCESS. Otherwise it gets a TIMER signal
		// named by the id as text, so id 3 gives the name "3".
		if (signalDefault) {
			this.timerSignal = ProcessSignal.SUCCESS;
		} else {
			this.timerSignal = new ProcessSignal(ProcessSignalType.TIMER, ""+id);
		}
		ProcessObject processObject = token.getCurrentState();
		if (processObject != null && processObject.getFlowObject() != null) {
			this.activity = processObject.getFlowObject().getID();
		}
	}

	public void execute() throws EpiBaseException {
		QueueFactory queueService = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		// The queue is looked up with a null name and chosen by durability: tokens whose reference
		// is volatile use the VOLATILE queue, all others PERSISTENT.
		WorkQueueClient wQueue = queueService.lookupQueue(null, tokenReference.isVolatile() ? QualityOfService.VOLATILE : QualityOfService.PERSISTENT);
		// Each firing sends a fresh, empty LocalVars along with the signal.
		wQueue.addWorkItem(new ExecuteSignal(tokenReference, new LocalVars(), timerSignal, activity));
	}

	public String getDescription() {
		return "Intermediate timer event. Registered by process token " + tokenReference.getTokenIdentifier();
	}

	public String getIdentifier() {
		return getTimerJobName(tokenReference, this.timerID);
	}

	/**
	 * Helper method to infer the name of a timer based on the wrapping process instance
	 * @param token token
	 * @param id id of a timer
	 * @return the name of the timer job
	 */
	public static String getTimerJobName(TokenReference token, int id) {
		// For example, process "P1", token "T2" and id 3 give "P1_T2_3". The same triple always
		// yields the same name, so callers can rebuild it to find the job.
		return token.getProcessReference().getProcessIdentifier() + "_" + token.getTokenIdentifier()+"_"+id;	
	}

	public boolean reExecuteOnError() {
		return true;
	}

	public boolean isBoundToOriginalNode() {
		return true;
	}

	public String inferTargetNode() throws EpiBaseException {
		ProcessMonitoring processMonitoring = ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class);
		// Monitoring is queried by the process identifier alone. When no info exists, the method
		// returns null.
		MonitorProcessInfo processInfo = processMonitoring.getProcessInfosForProcess(new ProcessIdentifier(tokenReference.getProcessReference().getProcessIdentifier(), null));
		if (processInfo != null) {
			return processInfo.getTargetNode();
		}
		return null;
	}

	public boolean isGloballyUniqueTimer() {
		return false;
	}
}
