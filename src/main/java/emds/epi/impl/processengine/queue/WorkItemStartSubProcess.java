package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessCreationHandler;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.baseservice.OrchestraLinkFactory;
import emds.epi.impl.processengine.SignalParentProcess;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.util.Duration;
import emds.util.EventHelper;

import javax.xml.namespace.QName;

/**
 * WorkItemStartSubProcess starts a sub process.
 *
 */
public class WorkItemStartSubProcess extends WorkItemTask implements ProcessCreationHandler
{
    /**
     * Generated serial version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The process that should be started.
     */
    private Reference<ProcessModell> referencedProcess;

    /**
     * The qns of the creator.
     */
    private QName creator;

    /**
     * synchron or asynchron.
     */
    private boolean synchron;

    /**
     * The event id.
     */
    private int eventID;

    /**
     * the initiator context.
     */
    private ElementContext initiator;

    /**
     * The owner process.
     */
    private OrchestraLink ownerProcess;

    /**
     * The global session identifier for this process instance.
     */
    private String globalSessionIdentifier;

    /**
     *
     * @param activity
     *            the activity id
     * @param referencedProcess
     *            the referenced process
     * @param eventID
     *            the event id
     * @param userDefined
     *            whatever the user has defined the retries and time in minutes between
     * @param retries
     *            the number of retries if errors occur
     * @param errorDuration
     *            the duration between retry (for time), will be ignored if userDefined is false.
     * @param creator
     *            the qns of the creator
     * @param token
     *            the token reference
     * @param localVars
     *            a variable container or null
     * @param initiator
     *            the initiator context
     * @param synchron
     *            synchronous or asynchronous flag
     * @param globalSessionIdentifier
     *            The global session identifier for this process instance.
     * @param ownerProcess
     *            the owning process
     */
    public WorkItemStartSubProcess(int activity, ProcessToken token, VariableContainer localVars,
            Reference<ProcessModell> referencedProcess,
            boolean synchron, QName creator, int eventID,
            boolean userDefined, int retries, Duration errorDuration,
            ElementContext initiator, OrchestraLink ownerProcess, String globalSessionIdentifier)
    {
        // The token supplies the priority and reference timestamp and the referenced process's
        // qualified name becomes the recipient; retry settings only apply when userDefined is
        // true.
        super(EventSource.PROCESS_ENGINE, activity, token.getTokenReference(), localVars, referencedProcess.getQualifiedName(),
                userDefined, retries, errorDuration);
        this.referencedProcess = referencedProcess;
        this.synchron = synchron;
        this.creator = creator;
        this.eventID = eventID;
        this.initiator = initiator;
        this.ownerProcess = ownerProcess;
        this.globalSessionIdentifier = globalSessionIdentifier;
    }

    /** (non-Javadoc).
     * @see emds.epi.decl.server.queuing.WorkItem#getContext()
     */
    @Override
    public ScenarioContext getContext()
    {
        // The element context names the referenced child process and event, while the scenario id
        // comes from the parent token's process model.
        return EventHelper.createScenarioContext(this.getClass().getSimpleName(),
                tokenRef.getProcessModell().getProcessScenarioID(),
                initiator,
                EventHelper.createElementContext(referencedProcess, eventID));
    }

    /** (non-Javadoc).
     * @see emds.epi.decl.server.queuing.WorkItem#getDescription()
     */
    @Override
    public String getDescription()
    {
        return new StringBuilder().append("WorkItemStartSubProcess: ").append("\n").append("  referencedProcess : ")
                .append(referencedProcess)
                .append("\n").append("  creator           : ")
                .append(creator)
                .append("\n").append("  synchron          : ")
                .append(synchron)
                .append("\n").append("  eventID           : ")
                .append(eventID)

                .toString();
    }

    /** (non-Javadoc).
     * @see emds.epi.decl.server.queuing.WorkItem#supportGlobalTransaction()
     */
    public boolean supportGlobalTransaction()
    {
        // Unlike user tasks, starting a sub process may take part in a global transaction.
        return true;
    }

    /**
     * Create the sub process.
     */
    @Override
    public void process() throws EpiBaseException
    {
        // The base processing runs before the child process is created.
        super.process();

        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
        // With synchron false, both asynchronous flags are true, so the child runs detached; this
        // work item is passed as the creation handler, so onProcessCeration is called for the new
        // instance.
        ProcessInstance processInstance = processEngine.createProcessInstance(creator.toString(), referencedProcess, eventID,
                localVars, this, ownerProcess, null, !synchron, null, !synchron, false, false, false,
                null, globalSessionIdentifier);

        String description = "childprocess started";

        // The initiator may be null; then only the plain text is published.
        if (initiator != null)
        {
            description += ": " + initiator.getDescription() + ", child process: " + processInstance.getProcessIdentifier();
        }

        // The link to the child instance travels with the started event, so listeners can reach
        // the child.
        OrchestraLink link = OrchestraLinkFactory.createOrchestraLink(processInstance);

        ProcessEventHelper.publishProcessTokenEvent(EventType.INFO, EventSource.PROCESS_ENGINE,
                EventActionsProcess.ON_SUBPROCESS_STARTED, tokenRef, activity, description, null, link);
    }

    /** (non-Javadoc).
     * @see emds.epi.decl.server.processengine.ProcessCreationHandler#onProcessCeration
     * (emds.epi.decl.server.processengine.ProcessInstance,
     * emds.epi.decl.server.processengine.ProcessToken)
     */
    public void onProcessCeration(ProcessInstance processInstance, ProcessToken rootToken) throws EpiBaseException
    {
        if (synchron)
        {
            // In synchronous mode the parent token waits, and the child signals it at process end
            // using the stored activity and token reference.
            processInstance.registerProcessAction(ProcessAction.PROCESS_END,
                    new SignalParentProcess(this.activity, this.tokenRef));
        }
    }

    @Override
    public int getDerivedPriority(int defaultPriority)
    {
        // The default priority is ignored; the item always runs at the parent token's priority.
        return tokenRef.getPriority();
    }

    @Override
    public VariableContainer getVariablesLock()
    {
        // No variables are locked, unlike the base class, which locks its local variables.
        return null;
    }

    @Override
    public boolean wantCooperativeScheduling()
    {
        // Only a synchronous start, where the parent waits, asks for cooperative scheduling.
        return synchron;
    }
}
