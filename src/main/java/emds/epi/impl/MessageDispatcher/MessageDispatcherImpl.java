/*
 * Routes fired events to the triggers registered for their sender, and keeps per-recipient wait
 * lists of process tokens in one of two stores chosen by the recipient's quality of service.
 * loadConfiguration must run before any wait-list call, since both stores are created from its
 * child elements, and registerQualityOfService must have been called for the recipient.
 * onEventOccured hands the event to every trigger of its sender. If any trigger reports the event
 * unused, installRoundTrip re-queues it through a timer after five seconds, up to a bounded count
 * kept in the event's properties.
 */
package emds.epi.impl.MessageDispatcher;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.processengine.dispatcher.MessageDispatcher;
import emds.epi.decl.server.processengine.dispatcher.ProcessTrigger;
import emds.epi.decl.server.processengine.dispatcher.ProcessWaitList;
import emds.epi.decl.server.processengine.dispatcher.TokenReferenceIterator;
import emds.epi.decl.server.timer.DelayedTimer;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.LocalizedStringRepository;
import emds.util.TimeUnit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class MessageDispatcherImpl implements MessageDispatcher {
	
    static final TimingDesc DISPATCH_ROUNDTRIP_NAME = 
        new TimingDesc(new QName("RUNTIME","DISPATCH_ROUNDTRIP"),
            "MessageDispatcher","MessageDispatcher");
    
    /**
     * Both stores stay null unless loadConfiguration finds the matching child element.
     */
    ProcessWaitList volatileWaitList = null;

    ProcessWaitList persistentWaitList = null;
    
    /**
     * Maps a sender name to its triggers; a sender's entry is dropped once its last trigger is
     * unregistered.
     */
    Map<QName,Set<ProcessTrigger>> dispatcherTable = new HashMap<QName,Set<ProcessTrigger>>();
    
    /**
     * Maps a recipient name to the store kind that holds its wait list.
     */
    Map<QName,QualityOfService> serviceTable = new HashMap<QName,QualityOfService>();   
    
    /**
     * Event property key that counts how often the event has been rescheduled.
     */
    public static final String ROUNDTRIP = "_ROUNDTRIP_";
    
    final static String ELEMENT_VOLATILE_WAIT_LIST = "VolatileWaitList";
    
    final static String ELEMENT_PERSISTENT_WAIT_LIST = "PersistentWaitList";
    
    
    public void registerQualityOfService(QName recipient, QualityOfService qos) {
        serviceTable.put(recipient, qos);
    }
        
	public void addProcessToWaitList(QName recipient, TokenReference processToken) throws TechnicalException {
		// For a recipient with no registered value, the switch meets null and Java throws
		// NullPointerException.
		switch (serviceTable.get(recipient)) {
        case VOLATILE:
            volatileWaitList.addProcessToWaitList(recipient,processToken);
            break;
        case PERSISTENT:
            persistentWaitList.addProcessToWaitList(recipient,processToken);
            break;
        default:
            throw new TechnicalException(
                LocalizedStringRepository.get(
                "exception.quality_of_service_not_registered_for_recipient_{0}",new Object[]{recipient.toString()}),false);
    }
	}  
	
	public void removeProcessFromWaitList(QName recipient,
			TokenReference processToken) throws TechnicalException {
        switch (serviceTable.get(recipient)) {
        case VOLATILE:
            volatileWaitList.removeProcessFromWaitList(recipient,processToken);
            break;
        case PERSISTENT:
            persistentWaitList.removeProcessFromWaitList(recipient,processToken);
            break;
        default:
            throw new TechnicalException(
                LocalizedStringRepository.get(
                "exception.quality_of_service_not_registered_for_recipient_{0}",new Object[]{recipient.toString()}),false);
        }
	}

	public TokenReferenceIterator getIterator(QName recipient)throws TechnicalException{
        switch (serviceTable.get(recipient)) {
        case VOLATILE:
            return volatileWaitList.getIterator(recipient);
        case PERSISTENT:
            return persistentWaitList.getIterator(recipient);
        default:
            throw new TechnicalException(
                LocalizedStringRepository.get(
                "exception.quality_of_service_not_registered_for_recipient_{0}",new Object[]{recipient.toString()}),false);
        }
		
	}
		
	public void unRegisterTrigger(QName sender, QName identifier) throws EpiBaseException {
		// Removes every trigger with a matching identifier (one per correlation) by a linear scan,
		// and drops the sender's entry once its set is empty.
		if(dispatcherTable.containsKey(sender)){
			Set<ProcessTrigger> triggers = dispatcherTable.get(sender);	
			// todo this is not performant
			for(ProcessTrigger trigger: new HashSet<ProcessTrigger>(triggers)){
				if(trigger.getIdentifier().equals(identifier)){
					triggers.remove(trigger);
					trigger.onUnRegisterTrigger();
				}
			}
			if(triggers.size()==0) dispatcherTable.remove(sender);						
		}
	
	}
	
	public void registerTriggger(ProcessTrigger trigger) throws EpiBaseException {
		
		QName sender = trigger.getSender();		
		Set<ProcessTrigger> triggerList = null;
		// Runs before the trigger is stored, so a trigger whose hook throws is never registered.
		trigger.onRegisterTrigger();
		if(!dispatcherTable.containsKey(sender)){
			triggerList = new HashSet<ProcessTrigger>();
			dispatcherTable.put(sender,triggerList);
		} else{
			triggerList = dispatcherTable.get(sender);
		}		
		// A HashSet, so a trigger equal to one already registered is not added twice.
		triggerList.add(trigger);
				
	}
	
	private Set<ProcessTrigger> getTriggerList(QName sender){
		// Null for an unknown sender; onEventOccured then does nothing and schedules no round
		// trip.
		if(dispatcherTable.containsKey(sender)) return dispatcherTable.get(sender);
		return null;
	}
	
	public void onEventOccured(FiredEvent signaledEvent) throws EpiBaseException {		
		
		Set<ProcessTrigger> triggerList = getTriggerList(signaledEvent.getSender());		
		boolean needRoundTrip = false;
		if(triggerList!=null)
			for(ProcessTrigger trigger: triggerList) {			
				// Every trigger sees the event, and the OR stays true if any one of them left it
				// unused.
				needRoundTrip |= trigger.processEvent(signaledEvent);				
			}
		if(needRoundTrip) installRoundTrip(signaledEvent);
	}
	
	private void installRoundTrip(FiredEvent firedEvent) throws EpiBaseException{
		Integer roundTrip = new Integer(0);
		VariableContainer eventProperties = firedEvent.getEventProperties();
		// A missing counter starts at zero.
		if(eventProperties.getProperties().containsKey(ROUNDTRIP)){
			roundTrip = (Integer)eventProperties.getVariable(ROUNDTRIP);
		}				
		// Example: a new event reads 0 and stores 1; if the counter stays with the event and it
		// keeps coming back unused, it is rescheduled for read values 0 through 10, eleven times,
		// and dropped when it reads 11.
		if(roundTrip.intValue()>10) {
		    System.err.println("---------------------------Discarding Message:"+firedEvent+" roundtrip > 10");
			return;
		}
		eventProperties.setVariable(ROUNDTRIP, new Integer(roundTrip.intValue()+1));
		// The timer service is chosen by the event's own quality of service.
		TimerService tService = ((TimerFactory)ServiceRegistry.getServiceInstance("TimerService",TimerFactory.class)).lookupService(firedEvent.getQualityOfService());
		// The job keeps the current runtime priority and the same FiredEvent instance.
		RescheduleMessageJob job = new RescheduleMessageJob(RuntimeContext.obtainContext().getPriority(),firedEvent.getSender(),firedEvent);
		tService.registerTimerJob(job,new DelayedTimer(TimeUnit.SECOND,5));
	}
	
	
	public void loadConfiguration(ConfigurationElement element) throws Exception {
		ConfigurationElement volatileWaitListElement = element.getChild(ELEMENT_VOLATILE_WAIT_LIST);
		ConfigurationElement persistentWaitListElement = element.getChild(ELEMENT_PERSISTENT_WAIT_LIST);
		// Each store class is named in its configuration element and created through
		// ClassLoaderHelper.
		if (volatileWaitListElement != null) 
			volatileWaitList = (ProcessWaitList)ClassLoaderHelper.loadClassFromConfiguration(volatileWaitListElement);
		if (persistentWaitListElement != null)
			persistentWaitList = (ProcessWaitList)ClassLoaderHelper.loadClassFromConfiguration(persistentWaitListElement);
	}
	
	public void releaseService() {
	}
}
