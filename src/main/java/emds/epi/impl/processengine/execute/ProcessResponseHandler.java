package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.LocalizedStringRepository;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * The Response handler for synchronize the Process Start on
 * the reference Node with the start of the process on the threading node.
 * 
 * It is simular to a Future.
 * 
 */
public class ProcessResponseHandler {

    /** Map to mark all response handlers */
    private static Map<String, ProcessResponseHandler> waitForCall = new HashMap<>();
        
    /**
     * Guarded by the waitForCall lock; with the timestamp it keeps identifiers unique even when
     * two handlers are created in the same millisecond.
     */
    static private long counter = 0;
    
    /** Flag is true is the signal was occured. */
    private boolean isSignaled = false;
    
    /** Identifier to obtain the msg wait handler */
    private String identifier;
  
    /** The process variables */
    private VariableContainer processResponse;
    
    /** The signal to determine the process state */
    private ProcessSignal processSignal;
    
    /** Optional error object. */
    private ErrorObject errorObject;
        
    /**
     * Constructor of the wait for message hander.
     * Automatically register the object on the active waiting table.
    */
    public ProcessResponseHandler() {
        
        // The counter increment and the map insert must stay under one lock, or two threads could
        // build the same id and overwrite each other's entry.
        synchronized(waitForCall) {
            counter++;
            // Example: the third handler created at time 1700 gets the id "id/3/1700".
            identifier = "id/" + counter + "/" + System.currentTimeMillis();
            waitForCall.put(identifier, this);
        }            
    }
    
    /**
     * @return the identifier of the message wait handler
     */
    public String getIdentifier() {
        return identifier;
    }
    
    /**
     * @return the container
     */
    public VariableContainer getProcessResponse() {
        return processResponse;
    }
    
    /**
     * @param embeddedContainer the container to set
     */
    public void setProcessResponse(final VariableContainer embeddedContainer) {
        this.processResponse = embeddedContainer;
    }
    
    
    /**
     * @return the signal, determines the state of the process
     */
    public ProcessSignal getProcessSignal() {
        return processSignal;
    }
    
    /**
     * @param signal the signal
     */
    public void setProcessSignal(final ProcessSignal signal) {
        this.processSignal = signal;
    }

    
    /**
     * Releases the resources.
     */
    public void release() {   
        // After removal, late signals for this id are dropped, so call this only once the response
        // is no longer needed.
        synchronized(waitForCall) {
            waitForCall.remove(identifier);
        }
    }
    
    /**
     * The method will walk through the waiting methods and
     * notify the correct one.
     * 
     * @param identifier  The identifer to identifize the obj
     * @throws EpiBaseException 
     */
    public static void onProcessActionOccured(final String identifier, 
                                               final VariableContainer container, 
                                               final ProcessSignal signalType, 
                                               final ErrorObject errorObject) throws EpiBaseException {
        
        ProcessResponseHandler waitHandler = null;
        
        // Holds the map lock only for the lookup, so the handler lock below is never taken while
        // the map lock is held.
        synchronized(waitForCall) {
            waitHandler = waitForCall.get(identifier);
        }

        // the handler may already be released, e.g. after a wait timeout
        if (waitHandler == null) {
            return;
        }
            
        synchronized(waitHandler) {
            waitHandler.setProcessResponse(container);
            waitHandler.setProcessSignal(signalType);
            // The flag is set under the handler lock before notify, so a waiter that has not
            // started waiting yet will see it and skip the wait.
            waitHandler.setSignaled(true);
            waitHandler.setErrorObject(errorObject);
            // Only one thread is woken, so the design assumes a single waiter per handler.
            waitHandler.notify();
        }              
    }
    
    /**
     * If true the process is finished. Else it is
     * still running or not yet started.
     * 
     * @return the result of the get operation
     */
    public boolean isSignaled() {
        return isSignaled;
    }
    
    /**
     * @param signaled set the value
     */
    public void setSignaled(final boolean signaled) {
        this.isSignaled = signaled;
    }

    /**
     * Method locks the current thread until the message  
     * waiting process is finished or the timeout elapsed.
     * 
     * @param timeout  The timeout to wait for the message.
     * @throws TechnicalException in the case the wait was interrupted.      
     */
    public void waitForResponse(final long timeout) throws TechnicalException {
        synchronized(this) {
            // The wait happens at most once, so a spurious wakeup returns early; callers must
            // check isSignaled afterwards instead of assuming a result.
            if (!isSignaled) {
                try {
                    // A timeout of zero or less means wait with no time limit.
                    if (timeout > 0) {
                        this.wait (timeout);
                    }
                    else {
                        this.wait();
                    }
                }
                catch(InterruptedException e) {
                    // The interrupt is wrapped and rethrown, and the thread's interrupt status is
                    // not restored here.
                    throw new TechnicalException(
                            LocalizedStringRepository.get("exception.operation_was_interrupted"), e, true);
                }
            }
        }
    }
    
    /**
     * @return the errorObject
     */
    public ErrorObject getErrorObject() {
        return errorObject;
    }

    /**
     * @param errorObject the errorObject to set
     */
    public void setErrorObject(ErrorObject errorObject) {
        this.errorObject = errorObject;
    }


}
