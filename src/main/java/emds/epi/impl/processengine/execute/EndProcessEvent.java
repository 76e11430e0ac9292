/*
 * Finishes a token at an end event of a process model. configure reads the EventEnd, prefers its
 * result over its trigger when building a trigger handler, and keeps the handler's business event
 * as a template; activate then lets that handler start up. enter publishes an ON_FINISH_TOKEN
 * event, which carries the handler's context when there is one. It then terminates the token and
 * climbs through its ancestors, terminating each one that has no active children left.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.EventEnd;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.expression.AssignmentExpressionEvaluator;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.InstanceTriggerHandler;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.epi.impl.processengine.core.ProcessInstanceImpl;
import emds.util.type.TypeHelper;

import java.util.logging.Logger;

public class EndProcessEvent extends BaseProcessObject {
	private static Logger logger=Logger.getLogger("emds.runtime");
	
	private EventEnd endEvent;	
	/**
	 * Stays -1 until configure copies the EventEnd ID; it tags the published finish event.
	 */
	private int activityID=-1;
	/**
	 * Null when the end event has no input assignments; the handler context then starts empty.
	 */
	private AssignmentExpressionEvaluator inAssignment;
	private InstanceTriggerHandler triggerHandler;

	/**
	 * Template returned by getBusinessEvent; null when no trigger handler was created, and the
	 * finish event then carries no business event.
	 */
	private  BusinessEvent eventTemplate;

	public EndProcessEvent() {
		
	}
	@Override
    public void onEnterActivity(final ProcessToken token) throws EpiBaseException {
    	ProcessSignal processSignal=null;
		VariableContainer context=null;
		EventType eventType=EventType.INFO;
		String info=null;
    	// Only a configured trigger handler gets a context. Input assignments fill a fresh
    	// LocalVars from the token, the handler's onEnter sees it, and the signal for the result
    	// or trigger decides the event type. Without a handler the event is INFO with a null
    	// context.
    	if(triggerHandler!=null) {
    		context=new LocalVars();
    		if(inAssignment!=null) {
    			inAssignment.evaluate(token, context);
    		}
	    	triggerHandler.onEnter(token, context);
	    	processSignal=TriggerFactory.getTriggerSignal(endEvent.getResult()!=null?endEvent.getResult():endEvent.getTrigger(),endEvent);
			if(processSignal.getSignalType()==ProcessSignalType.ERROR) {
				eventType=EventType.ERROR;
			}
			else {
				eventType=EventType.INFO;
			}
			
    	}
	
		BusinessEvent event = getBusinessEvent();
		if(event!=null) {
			final ProcessInstanceImpl process = (ProcessInstanceImpl)token.getProcessInstance();
			// The template goes through the owning process instance's adjustOccurance and the
			// returned event is published; the cast assumes the instance is a ProcessInstanceImpl.
			event = process.adjustOccurance(event);
		}
		// info stays null on every path through this method.
		ProcessEventHelper.publishProcessTokenEvent(eventType,EventSource.PROCESS_ENGINE,EventActionsProcess.ON_FINISH_TOKEN,token,activityID,context,info,event);
	    
    }

	@Override
	public void onLeaveActivity(final ProcessToken token,final  String transition) throws EpiBaseException {
		logger.info("End process called leave "+ token +"/" + transition);
		
	}

	@Override
	public void configure(final FlowObject configuration) throws EpiBaseException {
		 // The cast limits this object to EventEnd configurations; any other FlowObject fails here
		 // with a ClassCastException.
		 endEvent=(EventEnd) configuration;
		 activityID=endEvent.getID();
		 if(endEvent.getInputAssignments()!=null) {
			 inAssignment=new AssignmentExpressionEvaluator(endEvent.getProcessModell(),endEvent.getInputAssignments(),configuration.getProcessModell().getProperties(),TypeHelper.filterParameters(endEvent.getProperties(null),TypeHelper.INPUT_FILTER,false),endEvent.getNamespaceContext());
		 }
		// Result wins over trigger when both are set; onEnterActivity repeats the same choice for
		// the signal, so both places must stay in step.
		triggerHandler = TriggerFactory.createHandler(endEvent.getResult()!=null?endEvent.getResult():endEvent.getTrigger()); 
		if(triggerHandler!=null) {
			triggerHandler.configure(endEvent,endEvent.getResult()!=null?endEvent.getResult():endEvent.getTrigger());
			eventTemplate = triggerHandler.getBusinessEvent();
		}
	}

	@Override
	public void unInstall() throws EpiBaseException {
		
		
	}

	
	@Override
	public FlowObject getFlowObject() {
		return endEvent;
	}
	
	@Override
	public void activate() throws EpiBaseException{
		if(triggerHandler!=null) {	
		   triggerHandler.onActivate();
		}
	}
	@Override
	public void deActivate() throws EpiBaseException {
		
	}
	@Override
	public void enter(ProcessToken token) throws EpiBaseException {
		
		// The finish event is published before the token is terminated.
		onEnterActivity(token);
		token.terminate();
		
		
		// Example: if the parent has no active children left it is terminated, then the
		// grandparent is checked the same way; the climb stops at the first ancestor with active
		// children, or above the root.
		ProcessToken parentToken=token.getParentToken();
		//Try if all children are terminated
		while(parentToken!=null && parentToken.getActiveChilds()==0) {
			parentToken.terminate();
			parentToken=parentToken.getParentToken();
		}
		
		
	}
	@Override
	public void leave(ProcessToken token,String transition) throws EpiBaseException {
		
		
	}
	@Override
	public void execute(ProcessToken token) throws EpiBaseException {
		
	}
	@Override
	public BusinessEvent getBusinessEvent() {
		return eventTemplate;
	}

}
