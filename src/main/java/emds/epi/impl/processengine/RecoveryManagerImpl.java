/*
 * Shares the recovery and skip handling for a process token that is waiting for recovery.
 * Subclasses supply only how stored recovery information is deleted. Both public methods follow
 * the same order: copy the supplied token variables onto the token, clear its warned flag, save
 * the process instance, let the token's current state recover or skip, delete the recovery
 * information, then publish a process event and a token info event naming the user.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.RecoverableObject;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.impl.processengine.core.ProcessEventHelper;

import java.util.Map;

public abstract class RecoveryManagerImpl {
    
    
    
    /**
     * Called after the current state has recovered or skipped the token and before any events are
     * published. If it throws, neither event is sent.
     */
    protected abstract void onDeleteRecoveryInformation(TokenReference reference) throws TechnicalException, EpiBaseException;
    
    public void recoverProcessToken(TokenReference reference, VariableContainer tokenVars, VariableContainer localVars) throws EpiBaseException {

        ProcessToken processToken = reference.getToken();
        
        // A null tokenVars leaves the token's variables unchanged. Otherwise each entry overwrites
        // the variable of the same name.
        if (tokenVars != null) {
            for (Map.Entry<String, Object> entry : tokenVars.getProperties().entrySet()) {
                processToken.setVariable(entry.getKey(), entry.getValue());
            }
        }
        
        processToken.setWarned(false);
        // The instance is saved before the current state acts. The cast on the next statement
        // throws ClassCastException if that state does not implement RecoverableObject.
        processToken.getProcessInstance().save(false);
        
        
        ((RecoverableObject)processToken.getCurrentState()).recoverProcessToken(processToken, localVars);
        
        onDeleteRecoveryInformation(reference);
        
        ProcessEvent processEvent = new ProcessEvent(EventType.INFO,
                                                     EventSource.PROCESS_ENGINE,
                                                     EventActionsProcess.ON_RECOVER,
                                                     processToken.getProcessInstance(),
                                                     null);
        // Submits the ON_RECOVER event for the whole process instance, with no further data.
        ProcessEventHelper.submitProcessEvent(processEvent);


        // Used in the message when no user information is available.
        String userName = "not available";
       
        UserInfo info = SecurityContext.getUserInfo();
        if (info != null) {
            userName = info.getUserName();
        }
        // The info event is tied to the flow object of the token's current state, as read after
        // recovery.
        ProcessEventHelper.publishProcessTokenEvent(EventType.INFO,
                EventSource.PROCESS_ENGINE, EventActionsProcess.ON_INFO,
                processToken,
                processToken.getCurrentState().getFlowObject().getID(),
                null, "User ["+userName+"] recovered process token");
    }

    /**
     * Runs the same sequence as recoverProcessToken, but calls skipProcessToken on the current
     * state and emits ON_SKIP.
     */
    public void skipProcessToken(TokenReference reference, VariableContainer tokenVars, VariableContainer localVars) throws EpiBaseException {
        ProcessToken processToken = reference.getToken();
        
        if (tokenVars != null) {
            for (Map.Entry<String, Object> entry : tokenVars.getProperties().entrySet()) {
                processToken.setVariable(entry.getKey(), entry.getValue());
            }
        }
        
        processToken.setWarned(false);
        processToken.getProcessInstance().save(false);


        ((RecoverableObject)processToken.getCurrentState()).skipProcessToken(processToken, localVars);
    
        onDeleteRecoveryInformation(reference);
    
    
        ProcessEvent processEvent = new ProcessEvent(EventType.INFO,
                                                     EventSource.PROCESS_ENGINE,
                                                     EventActionsProcess.ON_SKIP,
                                                     processToken.getProcessInstance(),
                                                     null);

        // Published only after the recovery information has been deleted.
        ProcessEventHelper.submitProcessEvent(processEvent);    

    
    
        // The fallback name for skip differs from the one used for recover. The user ID is read
        // twice, once for the check and once for its alias.
        String userName = "Developer";
        if (SecurityContext.getCurrentUserID() != null)
            userName = SecurityContext.getCurrentUserID().getAlias();
        
        // Publishes the skip message for the same flow object lookup as the recover path.
        ProcessEventHelper.publishProcessTokenEvent(EventType.INFO,
                                                    EventSource.PROCESS_ENGINE,
                                                    EventActionsProcess.ON_INFO,
                                                    processToken,
                                                    processToken.getCurrentState().getFlowObject().getID(),
                                                    null, "User ["+userName+"] skipped process token");
    }
    
    
    

}
