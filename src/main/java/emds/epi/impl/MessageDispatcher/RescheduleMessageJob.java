/*
 * Timer job that puts a fired event back on the default work queue as an ExternalEvent marked as a
 * round trip. It uses the priority and sender captured when the job was created.
 * MessageDispatcherImpl creates it to retry events that no trigger used.
 */
package emds.epi.impl.MessageDispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.queuing.ExternalEvent;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.impl.timer.TimerJobIDGenerator;

import javax.xml.namespace.QName;

/**
 * 
 * A Timer Job which is able to reschedule messages to a configurable amount of time.
 */

public class RescheduleMessageJob implements TimerJob {

	private static final long serialVersionUID = 1L;
	
	FiredEvent firedEvent;
	
	QName messageSender;
		
	String id;
	
	int priority;
	
	public RescheduleMessageJob(int priority,QName messageSender, FiredEvent firedEvent){
		this.priority = priority;
		this.firedEvent = firedEvent;
		this.messageSender = messageSender;
		// Each job gets a fresh identifier built from the RESCHEDULE_EVENT prefix.
		this.id = TimerJobIDGenerator.generateID("RESCHEDULE_EVENT");
	}	
			
	public void execute() throws EpiBaseException {
		// The default queue is used rather than one picked by quality of service; the event's own
		// quality of service travels inside the ExternalEvent.
		WorkQueueClient wQueue = ((QueueFactory)ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(null);
		// at this point we force the roundtrip.
		firedEvent.setRoundTrip();
		// The priority captured at creation, not the priority at execution time, goes with the
		// re-queued event.
		ExternalEvent event = new ExternalEvent(priority,messageSender, firedEvent, firedEvent.getQualityOfService());
		wQueue.addWorkItem(event);
	}

	public String getName() {
		return "Reschedule incoming events whith a given time delay";
	}


	public String getIdentifier() {
		return id;
	}

	public String getDescription() {
		return "Reschedule incoming events whith a given time delay";
	}


	public boolean reExecuteOnError() {
		return true;
	}

	/**
	 * Not tied to the node that created it, and inferTargetNode names no target node.
	 */
	public boolean isBoundToOriginalNode() {
		return false;
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.timer.TimerJob#inferTargetNode()
	 */
	public String inferTargetNode() {
		return null;
	}	
	
	public boolean isGloballyUniqueTimer(){
		return false;
	}

}
