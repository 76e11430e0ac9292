/*
 * Starts a process instance on behalf of an external sender and, when a response is wanted, wires
 * the instance to signal a channel at its end. The constructor captures the model, variables,
 * start node, response settings, owner link, user and an optional pre-allocated process. process()
 * asks the ProcessEngine to create the instance, passing this item in the handler position, and
 * notifies an owning process model that a subprocess started. onProcessCeration receives the new
 * instance and root token and, when a response is wanted, registers the end action and stores the
 * response target on the root token. On failure, any pre-allocated schedule is released and an
 * error event is published.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.PreAllocatedProcess;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessCreationHandler;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.impl.baseservice.OrchestraLinkFactory;
import emds.epi.impl.baseservice.OrchestraLinkService;
import emds.epi.impl.processengine.SingalChannelAtEnd;
import emds.epi.impl.processengine.execute.TargetNodeResponse;
import emds.util.EventHelper;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Workitem for starting external processes.
 */
public class WorkItemStartExternalProcess
    extends AbstractWorkItem
    implements ProcessCreationHandler
{
    /**
     * Its string form is the initiator name given to createProcessInstance, so it must be non-null
     * by the time process() runs.
     */
    private QName                         sender;
    /**
     * Read only when wantResponse is true. It then becomes the Channel reference signalled at
     * process end and the key of the root token's internal variable.
     */
    private QName                         channel;
    private Reference<ProcessModell>      processModell;
    private VariableContainer             processVariables;
    private int                           startNodeID;
    /**
     * Enables the response wiring in onProcessCeration. Its negation is passed to
     * createProcessInstance, so true here sends false there.
     */
    private boolean                       wantResponse;
    /**
     * Payload delivered at the response node, bundled with responseNodeID into a
     * TargetNodeResponse.
     */
    private Serializable                  responseObject;
    private QualityOfService              qos;
    private String                        responseNodeID;
    /**
     * Not set by the constructor; only the setter assigns it.
     */
    private ElementContext           ownerDescription;
    /**
     * Passed to the engine on creation. When its ref type is "ProcessModell", it also receives the
     * subprocess-started event.
     */
    private OrchestraLink                 ownerElement;
    private UserInfo                      userInfo;
    /**
     * Optional. When non-null it supplies the process identifier and group, marks the schedule as
     * prepared, and has its schedule released on error.
     */
    private PreAllocatedProcess           preAllocatedProcesses;
    /**
     * Not a constructor argument, so it stays null unless setGlobalSessionIdentifier is called.
     */
    private String                        globalSessionIdentifier;

    private static final long serialVersionUID = 1L;


    /**
     * Stores every argument as given, with no null checks. The creation time comes from
     * System.currentTimeMillis() at construction.
     */
    public WorkItemStartExternalProcess(int priority,
                                        EventSource eventSource,
                                        QName       recipient,
                                        QName       sender,
                                        Reference<ProcessModell> processModell,
                                        VariableContainer processVariables,
                                        int        startNodeID,
                                        QName      channel,
                                        boolean    wantResponse,
                                        Serializable responseObject,
                                        QualityOfService   qos,
                                        String responseNodeID,
                                        OrchestraLink ownerElement,
                                        UserInfo userInfo,
                                        PreAllocatedProcess preAllocatedProcesses)
    {
        super(priority,
              System.currentTimeMillis(),
              eventSource,
              recipient);
        this.sender                            = sender;
        this.processModell                     = processModell;
        this.processVariables                  = processVariables;
        this.startNodeID                       = startNodeID;
        this.wantResponse                      = wantResponse;
        this.responseObject                    = responseObject;
        this.qos                               = qos;
        this.channel                           = channel;
        this.responseNodeID                    = responseNodeID;
        this.ownerElement                      = ownerElement;
        this.userInfo                          = userInfo;
        this.preAllocatedProcesses             = preAllocatedProcesses;
    }

    public ElementContext getOwnerDescription()
    {
        return this.ownerDescription;
    }

    public void setOwnerDescription(ElementContext ownerDescription)
    {
        this.ownerDescription = ownerDescription;
    }

    /**
     * @see emds.epi.decl.server.queuing.AbstractWorkItem#getVariablesLock()
     */
    @Override
    public VariableContainer getVariablesLock()
    {
        // The process variables double as this item's variable lock.
        return processVariables;
    }


    @Override
    public ScenarioContext getContext()
    {
        // Builds the context from the simple class name, the model's scenario ID, the model
        // element and its node at startNodeID.
        return EventHelper.createScenarioContext(getClass().getSimpleName(), processModell.getProcessScenarioID(), EventHelper.createElementContext(processModell), EventHelper.createElementContext(processModell, startNodeID));
    }

    public String getScenario()
    {
        return processModell.getProcessScenarioID();
    }

    public String getDescription()
    {
        // The text lists the sender, model, start node, response flag, QoS, channel and response
        // node. The owner, user and pre-allocation are not included.
        return new StringBuilder().append("WorkItemStartExternalProcess: \n")
                                  .append("  sender         : ").append(sender)         .append("\n")
                                  .append("  processModell  : ").append(processModell)  .append("\n")
                                  .append("  startNodeID    : ").append(startNodeID)    .append("\n")
                                  .append("  wantResponse   : ").append(wantResponse)   .append("\n")
                                  .append("  qos            : ").append(qos)            .append("\n")
                                  .append("  processModell  : ").append(processModell)  .append("\n")
                                  .append("  channel        : ").append(channel)        .append("\n")
                                  .append("  responseNodeID : ").append(responseNodeID) .toString();
    }

    /**
     * @see emds.epi.decl.server.queuing.AbstractWorkItem#onPropagateErrorToInitiator(java.lang.Exception, java.lang.String)
     */
    protected void onPropagateErrorToInitiator(Exception e, String description)
        throws EpiBaseException
    {
        // The prepared schedule is released before the error event is built, so a failing release
        // prevents the event from being published.
        if (preAllocatedProcesses!=null)
        {
            // The schedule is identified by the model together with the pre-allocated process
            // identifier.
            ProcessEngine processEngine = (ProcessEngine)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
            processEngine.releasePreparedSchedule(processModell,preAllocatedProcesses.getProcessIdentifier());
        }

        EventClient eventClient;
        EventService eventService = (EventService)ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
        eventClient = eventService.getEventClient();
        eventClient = ((EventService)ServiceRegistry.getServiceInstance("EventEngine", EventService.class)).getEventClient();

        // The message is the description prefixed with "Failed to start process. ", with error
        // details taken from the exception.
        SystemEvent tokenEvent = new SystemEvent(EventType.ERROR,
                                                 EventSource.PROCESS_ENGINE,
                                                 EventAction.UNDEFINED,
                                                 "Failed to start process. "+description,
                                                 null,
                                                 EventHelper.createFromThrowable("start process", e));
        eventClient.publishEventEnforced(tokenEvent);
    }

    /**
     * @see emds.epi.decl.server.queuing.WorkItem#getQualityOfService()
     */
    public QualityOfService getQualityOfService()
    {
        return qos;
    }

    public boolean supportGlobalTransaction()
    {
        // Global transactions are always reported as supported.
        return true;
    }

    /**
     * @see emds.epi.decl.server.queuing.WorkItem#process()
     */
    @Override
    public void process()
        throws EpiBaseException
    {
        // Superclass processing runs before the engine is contacted.
        super.process();
        
        ProcessEngine processEngine = (ProcessEngine)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
        // Without a pre-allocation, the identifier, prepared flag and group are null, false and
        // null. With one, the identifier and group come from it and the flag is true. For example,
        // wantResponse true passes false in the tenth position.
        ProcessInstance processInstance = processEngine.createProcessInstance(sender.toString(),
                                                                              processModell,
                                                                              startNodeID,
                                                                              processVariables,
                                                                              this,
                                                                              ownerElement,
                                                                              preAllocatedProcesses!=null?preAllocatedProcesses.getProcessIdentifier():null,
                                                                              true,
                                                                              userInfo,
                                                                              !wantResponse,
                                                                              false,
                                                                              false,
                                                                              preAllocatedProcesses!=null,
                                                                              preAllocatedProcesses!=null?preAllocatedProcesses.getProcessGroup():null,
                                                                              globalSessionIdentifier);

        // A null owner, or an owner of any ref type other than "ProcessModell", gets no event.
        if (ownerElement!=null)
        {
            if ("ProcessModell".equals(ownerElement.getRefType()))
            {
                // The INFO event names the new process identifier and carries an orchestra link to
                // the new instance.
                OrchestraLinkService.sendEvent(ownerElement,
                                               EventType.INFO,
                                               EventSource.PROCESS_ENGINE,
                                               EventActionsProcess.ON_SUBPROCESS_STARTED,
                                               "started process: ["+processInstance.getProcessIdentifier()+"]",
                                               OrchestraLinkFactory.createOrchestraLink(processInstance));
            }
        }
    }

    /**
     * @see emds.epi.decl.server.processengine.ProcessCreationHandler#onProcessCeration(emds.epi.decl.server.processengine.ProcessInstance, emds.epi.decl.server.processengine.ProcessToken)
     */
    @Override
    public void onProcessCeration(ProcessInstance processInstance, ProcessToken rootToken)
    {
        // Only register channel data if explicit response requested
        if (wantResponse)
        {
            // Process end feedback
            processInstance.registerProcessAction(ProcessAction.PROCESS_END,
                                                  new SingalChannelAtEnd(ReferenceFactory.createReferenceFromQName(channel,Channel.class)));

            // Pairs the node that should receive the answer with the object to deliver there.
            TargetNodeResponse responseData = new TargetNodeResponse(responseNodeID, responseObject);

            // The key is channel.toString(), the QName string form such as "{ns}local", so
            // anything reading this variable must use the same form.
            rootToken.setInternalVariable(channel.toString(), responseData);
        }
    }

    /**
     * @see emds.epi.decl.server.queuing.AbstractWorkItem#getDerivedPriority(int)
     */
    @Override
    public int getDerivedPriority(int defaultPriority)
    {
        // The priority is not adjusted; the default passes through unchanged.
        return defaultPriority;
    }

    public boolean wantCooperativeScheduling()
    {
        // This item never opts into cooperative scheduling.
        return false;
    }
    
    /**
     * Sets the global session identifier passed on process creation.
     * 
     * @param globalSessionIdentifier
     */
    public void setGlobalSessionIdentifier(String globalSessionIdentifier)
    {
        // Only takes effect if called before process() runs, because the value is read once, when
        // the instance is created.
        this.globalSessionIdentifier = globalSessionIdentifier;
    }
}
