/*
 * Turns the outcome of a worklist item into a process-engine signal for the waiting process token.
 * onSuccess packs the result code, label and properties, optional user details and the response
 * parameters into LocalVars; onFailure builds a default ErrorObject instead. Both read the token
 * reference and activity id from the CallbackInfo through HumanInteractionHelper. Both look up the
 * work queue for that process's quality of service and add an ExecuteSignal to it. The class keeps
 * no state and ignores its configuration, so one instance can serve every callback.
 */
package ixvarex.worklist;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.queue.ExecuteSignal;
import emds.util.PropertyMap;

import java.util.Map;

import ixvarex.worklist.controller.CallbackInfo;
import ixvarex.worklist.controller.WorkListItemStateListener;

public class WorklistCompletionEventProcess implements WorkListItemStateListener {

  private static final long serialVersionUID = 1L;

  public final static String NAME = "WorkListCompletionEventProcess";


  public void loadConfiguration(ConfigurationElement element) throws Exception {
    // intentionally left blank
  }


  /**
   * The work runs in an anonymous ContextExec passed to RuntimeContext.executeWithoutException;
   * the parameters are final so that inner class can read them.
   */
  public void onFailure(String entryID, final String description, final Exception exception, final CallbackInfo info) {
    RuntimeContext.executeWithoutException(new ContextExec() {
      public void executeMethod() throws Exception {
        LocalVars vars = new LocalVars();
        // Empty strings replace a null description or a null exception, so a failure without a
        // description gives the message "Failed to execute worklist. " with an empty detail. The
        // error string can still be null if the exception has no message.
        String detail = "";
        String errorString = "";
        if (description != null) {
          detail = description;
        }
        if (exception != null) {
          errorString = exception.getMessage();
        }
        vars.setDefaultError(new ErrorObject("Failed to execute worklist. " + detail, errorString));
        TokenReference ref = HumanInteractionHelper.getTokenReference(info);
        // The queue is looked up on every call, so the signal lands in the queue that matches this
        // token's process quality of service.
        QueueFactory factory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
        WorkQueueClient wQueue = factory.lookupQueue(null, ref.getProcessReference().getQualityOfService());
        // Unlike onSuccess, this signal is built with ProcessSignal.ERROR and carries the default
        // error in vars.
        wQueue.addWorkItem(new ExecuteSignal(ref, vars, ProcessSignal.ERROR, HumanInteractionHelper.getActivityID(info)));
      }
    });
  }


  public String getIdentifier() {
    return NAME;
  }


   public  void  releaseService() {
   
   }


  /**
   * Unlike onFailure, this runs directly and declares Exception, so failures in the user lookup,
   * queue lookup or enqueue reach the caller.
   */
  public void onSuccess(String entryIdentifier, Map<String, Object> resultParameters, CallbackInfo info, int resultCode, String resultLabel, Map<String, String> resultProperties) throws Exception {
    SecurityService secService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    LocalVars result = new LocalVars();
    result.getProperties().put("RESULTCODE", Integer.valueOf(resultCode));
    result.getProperties().put("RESULT_LABEL", resultLabel);
    PropertyMap map = new PropertyMap(resultProperties);
    result.getProperties().put("RESULT_PROPS", map);
    // Both credential keys are put as null first, so they are always present; they are overwritten
    // only when the lookup below returns a UserInfo.
    result.getProperties().put("CREDENTIAL_ID", null);
    result.getProperties().put("CREDENTIAL_NAME", null);

    // remove works on the caller's resultProperties map itself, so that map no longer holds
    // CREDENTIAL_ID after this call.
    String credID = resultProperties.remove("CREDENTIAL_ID");

    if (credID != null) {
      NamedReference<Credential> cred = ReferenceFactory.createNamedReferenceUniqueName(credID, Credential.class);

      UserInfo userInfo = secService.lookupUserInfo(cred);
      if (userInfo != null) {
        result.getProperties().put("RESULT_PRINCIPAL", secService.lookupUserInfo(cred));
        result.getProperties().put("CREDENTIAL_ID", userInfo.getPrincipalIdentifier());
        result.getProperties().put("CREDENTIAL_NAME", userInfo.getDisplayName());
      }
    }

    // When the CallbackInfo asks for a message, all result parameters go in as one
    // RESPONSE_PARAMETERS entry. Otherwise each parameter becomes its own property and can
    // overwrite keys set above; for example, a parameter named RESULTCODE would replace the
    // integer result code.
    if (HumanInteractionHelper.getUseMessage(info)) {
      result.getProperties().put("RESPONSE_PARAMETERS", HumanInteractionHelper.createMessage(resultParameters));
    }
    else if (resultParameters != null) {
      result.getProperties().putAll(resultParameters);
    }

    result.invalidateChangeSet();
    TokenReference ref = HumanInteractionHelper.getTokenReference(info);
    QualityOfService qualityOfService = ref.getProcessReference().getQualityOfService();
    QueueFactory factory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
    WorkQueueClient wQueue = factory.lookupQueue(null, qualityOfService);
    wQueue.addWorkItem(new ExecuteSignal(ref, result, HumanInteractionHelper.getActivityID(info)));
  }

}
