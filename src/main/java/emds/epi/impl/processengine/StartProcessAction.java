/*
 * Starts a process when a matching event fires. fireTrigger reserves process-creation resources
 * and builds a WorkItemStartExternalProcess from the fired event's data. When the event carries a
 * global transaction it wraps the item in a TransactionalWorkItem. It then runs the item at once
 * or queues it under the model's topic. When an event is rejected by a filter, onFilterRejected
 * publishes a FilterRejectedEvent instead, and consumesEvent always reports false.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.FilterRejectedEvent;
import emds.epi.decl.server.processengine.PreAllocatedProcess;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.processengine.dispatcher.TriggerAction;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.processengine.queue.TransactionalWorkItem;
import emds.epi.impl.processengine.queue.WorkItemStartExternalProcess;

import javax.xml.namespace.QName;

/**
 * Standardimplementierung einer Action, die einen Prozess bei einem bestimmten Event starten
 * soll.
 */
public class StartProcessAction implements TriggerAction {

	/**
	 * Start node in the model; it is passed to preallocation, to the work item and to rejection
	 * events.
	 */
	private int startNodeID;
	private Reference<ProcessModell> processModellRef;
	private QualityOfService qualityOfService;
	private String queueName;
	private int processPriority;
	/**
	 * Topic zur Prozessmodell-Referenz, unter dem das Start-WorkItem in die WorkQueue gestellt wird.
	 */
	private QName topicName;
	/**
	 * When true, fireTrigger runs the work item in the caller's thread and does not queue it.
	 */
	private boolean startDirect;

	public StartProcessAction(QualityOfService qualityOfService, int startNodeID, Reference<ProcessModell> processModellRef, String queueName,
			int processPriority, boolean startDirect) throws EpiBaseException {
		this.processModellRef = processModellRef;
		this.startNodeID = startNodeID;
		this.qualityOfService = qualityOfService;
		this.queueName = queueName;
		this.processPriority = processPriority;
		// The topic is derived from the model reference once at construction and reused for every
		// fired event.
		this.topicName = QueueConstants.getTopicForReference(processModellRef);
		this.startDirect = startDirect;
	}

	public boolean consumesEvent() {
		return false;
	}

	public void onFilterRejected(FiredEvent firedEvent, VariableContainer context) throws EpiBaseException {
	  EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
      EventClient eventClient = eventService.getEventClient(); 
      // The owner link is converted to a string only when it is present; otherwise null is passed.
      // The sender is converted with toString, so it must not be null.
      FilterRejectedEvent event = new FilterRejectedEvent(this.processModellRef.toString(), this.startNodeID,
      		context.getAllValues(), firedEvent.getSender().toString(),  firedEvent.getOwnerLink() != null ?  
      		firedEvent.getOwnerLink().toString() : null);
      eventClient.publishEvent(event);
	}
	
	public void fireTrigger(FiredEvent firedEvent, VariableContainer variables, Object receiver) throws EpiBaseException {
		// The queue is found by the configured name and QoS.
		WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(queueName,
				qualityOfService);
	
		ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		
		// Resources are reserved before the work item is built, because the item is constructed
		// with the reservation.
		PreAllocatedProcess preAllocRessource = processEngine.preAllocatedRessourcesForProcessCreation(this.processModellRef,
				this.startNodeID, variables);
		
		WorkItem target = null; 
		
		WorkItemStartExternalProcess workItem = new WorkItemStartExternalProcess(processPriority,
				EventSource.PROCESS_ENGINE, ProcessEngine.IDENTIFIER, ProcessEngine.IDENTIFIER, this.processModellRef, variables,
				this.startNodeID, firedEvent.getSender(), firedEvent.wantResponse(), firedEvent.getResonseObject(), this.qualityOfService,
				firedEvent.getNodeID(), firedEvent.getOwnerLink(), firedEvent.getUserInfo(), preAllocRessource);
		// The session identifier and owner description are set on the inner work item, so a
		// transactional wrapper still carries them.
		workItem.setGlobalSessionIdentifier(firedEvent.getGlobalSessionIdentifier());
		target = workItem;
		
		workItem.setOwnerDescription(firedEvent.getOwnerDescription());
	
		// Only events with a global transaction are wrapped; all others go on as the plain start
		// work item.
		if (firedEvent.getGlobalTransaction() !=  null) {
			target = 
				new TransactionalWorkItem(firedEvent.getGlobalTransaction(), workItem);
		}
		
		// Queued items are filed under the model's topic; the direct path calls process() on the
		// item, wrapper included, and skips the queue.
		if (!startDirect) {
			wQueue.addWorkItem(target,topicName);
		} else {
			target.process();
		}
		
	}

}
