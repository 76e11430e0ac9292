package emds.epi.impl.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.queuing.ExternalEvent;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.impl.context.RuntimeContext;

import javax.xml.namespace.QName;

/**
 * implements a timer service job indicating to the process engine that a timer
 * has fired 
 * 
 */
public class TimerFired implements TimerJob {
    
    private static final long serialVersionUID = 1L;
    QName sender;
    QualityOfService qos;
    String id;
    int priority;
    Reference<?> owner; 

    /**
     * Creates the job that notifies the process engine once the timer has fired.
     * 
     * @param priority priority of the queued event
     * @param sender the sender that has started the timer; also used as identifier
     * @param qos quality of service for the fired event
     * @param owner owner reference passed on with the fired event
     */
    public TimerFired (int priority, QName sender, QualityOfService qos, Reference<?> owner) {
        this.priority = priority;
        this.sender = sender;
        this.qos = qos;
        // The sender's string form doubles as the job identifier, so a null sender fails here and
        // two timers for the same sender share one identifier.
        this.id = sender.toString();
        this.owner = owner;
    }
    
    public void execute() throws EpiBaseException {
        // The quality of service is set on the current context before the event is queued, so the
        // queued work item runs under the timer's qos.
        RuntimeContext.obtainContext().setQualityOfService(qos);
        FiredEvent timerFired = new FiredEvent(sender, qos, (Reference) owner);
        // The fired event carries the timer identifier in its TIMER property, which lets the
        // engine tell which timer fired.
        timerFired.getEventProperties().setVariable("TIMER", getIdentifier());
        QueueFactory queueFactory = (QueueFactory)ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
        // A null name looks up the queue the factory treats as its default.
        WorkQueueClient workQueue = queueFactory.lookupQueue(null);
        workQueue.addWorkItem(new ExternalEvent(priority, sender, timerFired, qos));
    }

    public String getIdentifier() { 
        return id; 
    };

    public String getDescription() { 
        return "Event notification to process engine that a timer has fired"; 
    };
    
    /**
     * Returning true asks the timer service to run the job again if execute throws.
     */
    public boolean reExecuteOnError() { 
        return true; 
    }

	public boolean isBoundToOriginalNode() {
		return false;
	}

	public String inferTargetNode() {
		return null;
	}

	/**
	 * Reported as globally unique, so at most one timer with this identifier is expected across
	 * nodes; it is not bound to the node that created it.
	 */
	public boolean isGloballyUniqueTimer() {
		return true;
	}
}
