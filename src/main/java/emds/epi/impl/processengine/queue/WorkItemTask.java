package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalContextException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.epi.decl.server.queuing.ProcessBasedWorkItem;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.util.Duration;
import emds.util.EventHelper;
import emds.util.LogHelper;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * The base class for process based work items
 */
public abstract class WorkItemTask extends AbstractWorkItem implements ProcessBasedWorkItem, Serializable
{
    /**
     * The default serial version.
     */
    private static final long serialVersionUID = 1L;

    /** The token to process. */
    TokenReference tokenRef;

    /** The local variables. */
    VariableContainer localVars;

    /** The activity to use. */
    int activity;

    /**
     * Is checked the parent process is still active.
     */
    boolean checkToken = false;

    /**
     * Constructor.
     * @param eventSource
     *            The event source
     * @param activity
     *            The activity
     * @param tokenReference
     *            The token reference
     * @param localVars
     *            The local variables
     * @param recipient
     *            The recipient
     * @param userDefined
     *            The processing is whatever user defined
     * @param retry
     *            The number of retries
     * @param delay
     *            The delay
     */
    public WorkItemTask(EventSource eventSource, int activity, TokenReference tokenReference, VariableContainer localVars,
            QName recipient, boolean userDefined, int retry, Duration delay)
    {
        // The retry settings are left at the base defaults unless userDefined is true; delay and
        // retry are ignored otherwise.
        this(eventSource, activity, tokenReference, localVars, recipient, null);

        if (userDefined)
        {
            setErrorDelay(delay);
            setMaxNumberOfTries(retry);
            setUserDefined(true);
        }
    }

    /**
     * Constructor with node id.
     *
     * @param eventSource
     *            The event source
     * @param activity
     *            The activity
     * @param tokenReference
     *            The token reference
     * @param localVars
     *            The local variables
     * @param recipient
     *            The recipient
     * @param nodeID
     *            The node or null
     */
    public WorkItemTask(EventSource eventSource, int activity, TokenReference tokenReference, VariableContainer localVars,
            QName recipient, String nodeID)
    {
        // A null token reference gives priority 0 and timestamp 0, but most other methods
        // dereference tokenRef and expect it to be set.
        super(
                (tokenReference != null ? tokenReference.getPriority() : 0),
                (tokenReference != null ? tokenReference.getReferenceTimestamp() : 0),
                eventSource, recipient, nodeID);

        this.tokenRef = tokenReference;
        this.localVars = localVars;
        this.activity = activity;
    }

    @Override
    public Object getDiscriminator()
    {
        // Items are grouped by the owning process identifier, so work for one process instance
        // shares a discriminator.
        return this.tokenRef.getProcessReference().getProcessIdentifier();
    }

    /**
     * @return the checkToken
     */
    public boolean isCheckToken()
    {
        return checkToken;
    }

    /**
     * @param checkToken
     *            the checkToken to set
     */
    public void setCheckToken(boolean checkToken)
    {
        this.checkToken = checkToken;
    }

    @Override
    public String getScenario()
    {
        return tokenRef.getProcessModell().getProcessScenarioID();
    }

    /*
     * (non-Javadoc)
     * @see emds.epi.decl.server.queuing.AbstractWorkItem#getQualityOfService()
     */
    @Override
    public QualityOfService getQualityOfService()
    {
        return tokenRef.getProcessReference().getQualityOfService();
    }

    /*
     * (non-Javadoc)
     * @see emds.epi.decl.server.queuing.AbstractWorkItem#sendNotification(emds.epi.decl.server.event.EventType,
     * emds.epi.decl.server.event.EventAction, java.lang.String)
     */
    @Override
    public void sendNotification(EventType type, EventAction action, String message)
    {
        try
        {
            // The given action is not passed on; the event is always published as UNDEFINED.
            ProcessEventHelper.publishProcessTokenEvent(type, eventSource, EventAction.UNDEFINED,
                    this.tokenRef, activity, message, null);
        }
        catch (EpiBaseException e)
        {
            // A failed notification is only logged, so notification errors never reach the caller.
            LogHelper.logError("Failed to sendNotification.", e);
        }
    }

    /**
     * Publish an error event on the first failure, unless the owning process is no longer active.
     */
    @Override
    public int onErrorOccured(Exception e, boolean isFirstTime) throws EpiBaseException
    {
        // When the owner is gone, no error event is published and ERROR_RETRY is returned instead
        // of the base handling.
        if (!isOwnerActive())
        {
            return ERROR_RETRY;
        }

        // The error event is published only on the first failure, so repeated retries do not
        // repeat it.
        if (isFirstTime)
        {
            ProcessEventHelper.publishProcessTokenEvent(EventType.ERROR, eventSource,
                    EventAction.UNDEFINED, this.tokenRef, activity,
                    e.getLocalizedMessage(), localVars);
        }
        return super.onErrorOccured(e, isFirstTime);
    }

    /**
     * Our state must be propagated to the parent.
     *
     * @param errorOccured
     *            The exception that occurred.
     * @param description
     *            A readable description.
     * @throws EpiBaseException
     *             A serious error occurred.
     */
    protected void onPropagateErrorToInitiator(Exception errorOccured, String description) throws EpiBaseException
    {
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);

        // First of all lookup the parent, if it can handle the error.
        if (!processEngine.onErrorOccured(recipient.getNamespaceURI(), tokenRef, errorOccured, this.localVars))
        {
            // This new container shadows the field and carries only the error, not the task's
            // variables.
            LocalVars localVars = new LocalVars();

            Message errorMessage = null;

            // Only a TechnicalContextException carries an error message context; other errors
            // leave the message null.
            if (errorOccured instanceof TechnicalContextException)
            {
                TechnicalContextException contextException = (TechnicalContextException) errorOccured;
                errorMessage = contextException.getErrorContext();
            }

            ErrorObject errorObject = new ErrorObject("ERR_" + eventSource.toString(),
                    description + "[" + errorOccured.getLocalizedMessage() + "]", this.getContext(),
                    EventHelper.createFromThrowable(description, errorOccured));

            // Under persistent quality of service the message is made persistent so it can outlive
            // the transaction.
            if (errorMessage != null &&
                    RuntimeContext.obtainContext().getQualityOfService() == QualityOfService.PERSISTENT)
            {
                errorMessage = (Message) errorMessage.makePersistent();
            }
            errorObject.setMessage(errorMessage);

            localVars.setDefaultError(errorObject);

            WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine",
                    QueueFactory.class)).lookupQueue(null);
            // The error signal goes back to the same token and activity, with the error variables
            // locked.
            wQueue.addWorkItem(new ExecuteSignal(tokenRef, localVars, ProcessSignal.ERROR, activity).lockVariables());
        }
    }

    @Override
    public VariableContainer getVariablesLock()
    {
        return this.localVars;
    }

    @Override
    public boolean wantCooperativeScheduling()
    {
        return true;
    }

    @Override
    public boolean isAllowedToProcess() throws EpiBaseException
    {
        // The owner is checked only after setWorkItemIsReEexecuted, so first runs skip the lookup.
        if (isCheckToken())
        {
            return isOwnerActive();
        }
        else
        {
            return true;
        }
    }

    /**
     * Ask for the process instance to validate that the parent can accept called back (async calls).
     *
     * @return Normally this is true, false if the parent is no more active.
     * @throws EpiBaseException
     *             An error occurred.
     */
    private boolean isOwnerActive() throws EpiBaseException
    {
        ProcessReference processRef = tokenRef.getProcessReference();

        ProcessInstance processInst = processRef.getProcessInstance();

        if (processInst == null)
        {
            return false;
        }

        if (processInst.isAborted())
        {
            return false;
        }

        // A start time differing from the reference time means the instance was restarted or
        // replaced, so the token belongs to an older run.
        if (processInst.getStartTime().getTime() != processRef.getReferenceTime())
        {
            return false;
        }

        return true;
    }

    @Override
    public TokenReference getTokenReference()
    {
        return this.tokenRef;
    }

    @Override
    public void setWorkItemIsReEexecuted()
    {
        // A re-executed item must confirm its owner is still active before processing again.
        this.setCheckToken(true);
    }
}
