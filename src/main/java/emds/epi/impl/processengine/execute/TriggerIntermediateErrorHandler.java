/*
 * Handles an intermediate error event. configure keeps the trigger and the target event's id. When
 * a token leaves the event, onLeave publishes an ERROR token event from the process engine source
 * for that activity id. The other lifecycle calls do nothing, and there is no business event
 * template.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.ErrorTrigger;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.InstanceTriggerHandler;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.core.ProcessEventHelper;

public class TriggerIntermediateErrorHandler implements InstanceTriggerHandler {
  
  private ErrorTrigger errorTrigger;
  /**
   * Id of the event this handler was configured for; it is reported as the activity of the leave
   * event.
   */
  private int targetActivity;
  
  public void configure(Event targetObject, Trigger trigger) throws EpiBaseException {
    this.errorTrigger = (ErrorTrigger) trigger;
    this.targetActivity = targetObject.getID();
  }


  public boolean wantLog() {
    return true;
  }


  public Trigger getTrigger() {
    return errorTrigger;
  }


  public void onEnter(ProcessToken token, VariableContainer localVars) throws EpiBaseException {
   //nothing to do
  }


  public void onLeave(ProcessToken token, String transition) throws EpiBaseException {
    // Published on every leave, whatever the transition, with the last two arguments passed as
    // null.
    ProcessEventHelper.publishProcessTokenEvent(EventType.ERROR, EventSource.PROCESS_ENGINE, EventActionsProcess.ON_LEAVE_ACTIVITY, token, targetActivity, null, null);
  }


  public void onActivate() throws EpiBaseException {
    
  }


  public void suspendProcessToken(ProcessToken processtoken) throws EpiBaseException {
    
  }


  public void cancel(ProcessToken token) throws EpiBaseException {
    
  }


  public void unInstall() throws EpiBaseException {
    
  }


  /**
   * Recovery calls onEnter, which does nothing here, so a recovered token triggers no action until
   * it leaves.
   */
  public void recoverProcessToken(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException {
    onEnter(processToken, localVars);
  }


  public BusinessEvent getBusinessEvent() {
    return null;
  }
}
