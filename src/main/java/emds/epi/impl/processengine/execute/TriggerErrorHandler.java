/*
 * Aborts a process instance with an error when a token reaches an error result event. onEnter
 * supplies the error object, and the other lifecycle calls do nothing. There is no business event
 * template.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.ErrorResult;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.InstanceTriggerHandler;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;

public class TriggerErrorHandler implements InstanceTriggerHandler {
  
  private ErrorResult errorTrigger;
  
  public void configure(Event targetObject, Trigger trigger) throws EpiBaseException {
  	this.errorTrigger = (ErrorResult) trigger;
  }

  public boolean wantLog() {
    return true;
  }

  public Trigger getTrigger() {
    return errorTrigger;
  }


  /**
   * An existing default error in localVars is passed to setAborted unchanged. Otherwise a new
   * ErrorObject is created with code "ERROR_" plus the process-engine source and the fixed
   * message. It is stored as the default error first, so the variables hold the same object the
   * instance was aborted with.
   */
  public void onEnter(ProcessToken token, VariableContainer localVars) throws EpiBaseException {
    String info = "Process terminated with error.";
    ErrorObject errorObject = localVars.getDefaultError();
    if (errorObject != null){
      info = info+errorObject.toString();
    }else{
      errorObject = new ErrorObject("ERROR_"+EventSource.PROCESS_ENGINE.toString(),info, null,null);
      localVars.setDefaultError(errorObject);
    }
    token.getProcessInstance().setAborted(errorObject);
  }


  public void onActivate() throws EpiBaseException {
    // nothing
    
  }

  public void onLeave(ProcessToken token, String transition) throws EpiBaseException {
    // nothing
  }

  public void suspendProcessToken(ProcessToken processtoken) throws EpiBaseException {
    // nothing
    
  }

  public void cancel(ProcessToken token) throws EpiBaseException {
    //nothing to do
    
  }

  public void unInstall() throws EpiBaseException {
    // nothing to do
  }
  
  public void recoverProcessToken(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException {
    onEnter(processToken, localVars);
  }
  
  public BusinessEvent getBusinessEvent() {
    return null;
  }
}
