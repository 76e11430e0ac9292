/*
 * Queues the restart of a process. The constructor captures the model reference, the variables,
 * the start node and the scheduling flags. process() then asks the ProcessEngine service to free
 * any restart information stored under the old process reference and creates a new instance from
 * those captured values. The variable container doubles as the item's variable lock, and the model
 * reference feeds the scenario context used for events. If processing fails,
 * onPropagateErrorToInitiator publishes an error event and, when a schedule was prepared, releases
 * it for the same model and reference.
 */
package emds.epi.impl.processengine.queue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.epi.impl.baseservice.OrchestraLinkFactory;
import emds.util.EventHelper;

import javax.xml.namespace.QName;

/**
 * Workitem for restarting processes.
 */
public class WorkItemRestartProcess
    extends AbstractWorkItem
{
    /**
     * Model to restart. It supplies the scenario ID and both element contexts, and it is handed to
     * the engine and to the orchestra link factory when the instance is created.
     */
    private Reference<ProcessModell>      processModell;
    /**
     * Variables for the new instance. getVariablesLock also returns them as this item's lock
     * object.
     */
    private VariableContainer             processVariables;
    /**
     * Node ID where the restarted instance begins. It also selects the node element context built
     * in getContext.
     */
    private int                           startNodeID;
    private QualityOfService              qos;
    /**
     * Identifier of the process being restarted. It may be null, in which case process() skips
     * freeing old restart information and passes null on to the engine.
     */
    private String                        processReference;
    /**
     * True when a schedule was prepared for this restart. It decides whether
     * onPropagateErrorToInitiator releases that schedule, and it is forwarded unchanged to
     * createProcessInstance.
     */
    private boolean                       schedulingPrepared;
    /**
     * Not a constructor argument, so it starts as false. Only setForceUpdateOfBusinessKeys can
     * turn on the business key re-initialisation in process().
     */
    private boolean                       forceUpdateOfBusinessKeys;
    private String                        processGroup;
    private String                        globalSessionIdentifier;

    private static final long serialVersionUID = 1L;


    /**
     * The priority, event source and recipient go to the superclass. Every other argument is
     * stored as given, with no null checks.
     */
    public WorkItemRestartProcess(int priority,
                                  String processReference,
                                  EventSource eventSource,
                                  QName      recipient,
                                  Reference<ProcessModell> processModell,
                                  VariableContainer processVariables,
                                  int        startNodeID,
                                  QualityOfService   qos,
                                  boolean schedulingPrepared,
                                  String processGroup,
                                  String globalSessionIdentifier)
    {
        // The timestamp is taken when the item is constructed, not when it is queued or processed.
        super(priority,
              System.currentTimeMillis(),
              eventSource,
              recipient);
        this.processModell     = processModell;
        this.processVariables  = processVariables;
        this.startNodeID       = startNodeID;
        this.qos               = qos;
        this.processReference  = processReference;
        this.schedulingPrepared = schedulingPrepared;
        this.processGroup       = processGroup;
        this.globalSessionIdentifier = globalSessionIdentifier;
    }

    /**
     * Takes effect only if called before process() runs, because the flag is read once, right
     * after the instance is created.
     */
    public void setForceUpdateOfBusinessKeys(boolean forceUpdateOfBusinessKeys)
    {
        this.forceUpdateOfBusinessKeys = forceUpdateOfBusinessKeys;
    }

    /**
     * @see emds.epi.decl.server.queuing.AbstractWorkItem#getVariablesLock()
     */
    @Override
    public VariableContainer getVariablesLock()
    {
        // The same container that is passed to the new process instance serves as this item's
        // variable lock.
        return processVariables;
    }


    @Override
    public ScenarioContext getContext()
    {
        // Builds the context from the simple class name, the model's scenario ID, the model
        // element, and the model element narrowed to startNodeID.
        return EventHelper.createScenarioContext(getClass().getSimpleName(), processModell.getProcessScenarioID(), EventHelper.createElementContext(processModell), EventHelper.createElementContext(processModell, startNodeID));
    }

    public String getScenario()
    {
        return processModell.getProcessScenarioID();
    }

    public String getDescription()
    {
        // The text lists the model, start node and QoS. The process reference, group and session
        // identifier are not included.
        return new StringBuilder().append("WorkItemStartExternalProcess: \n")
                                  .append("  processModell  : ").append(processModell)  .append("\n")
                                  .append("  startNodeID    : ").append(startNodeID)   .append("\n")
                                  .append("  qos            : ").append(qos)           .append("\n")
                                  .append("  processModell  : ").append(processModell) .append("\n")
                                  .toString();
    }

    /**
     * @see emds.epi.decl.server.queuing.AbstractWorkItem#onPropagateErrorToInitiator(java.lang.Exception, java.lang.String)
     */
    protected void onPropagateErrorToInitiator(Exception e, String description)
        throws EpiBaseException
    {
        EventClient eventClient;
        // The event engine service is looked up through the service registry under the name
        // "EventEngine".
        EventService eventService = (EventService)ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
        eventClient = eventService.getEventClient();
        eventClient = ((EventService)ServiceRegistry.getServiceInstance("EventEngine", EventService.class)).getEventClient();

        // The message is the caller's description prefixed with "Failed to start process. ", and
        // the error details are built from the exception.
        SystemEvent tokenEvent = new SystemEvent(EventType.ERROR,
                                                 EventSource.PROCESS_ENGINE,
                                                 EventAction.UNDEFINED,
                                                 "Failed to start process. "+description,
                                                 null,
                                                 EventHelper.createFromThrowable("start process", e));
        // Publishing comes before the schedule release, so the error is reported even if the
        // release below throws.
        eventClient.publishEventEnforced(tokenEvent);

        // Without a prepared schedule the engine is not called at all.
        if (schedulingPrepared)
        {
            ProcessEngine processEngine = (ProcessEngine)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
            processEngine.releasePreparedSchedule(processModell,processReference);
        }
    }

    /**
     * @see emds.epi.decl.server.queuing.WorkItem#getQualityOfService()
     */
    public QualityOfService getQualityOfService()
    {
        return qos;
    }

    /**
     * Global transactions are reported as supported for every restart, whatever the model.
     */
    public boolean supportGlobalTransaction()
    {
        return true;
    }

    /**
     * @see emds.epi.decl.server.queuing.WorkItem#process()
     */
    @Override
    public void process()
        throws EpiBaseException
    {
        // Superclass processing runs first, before any engine call.
        super.process();

        ProcessEngine processEngine = (ProcessEngine)ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
        // A null reference means there is no earlier process information to free.
        if (processReference != null)
        {
            // The old information is freed before the new instance is created under the same
            // reference.
            processEngine.freeProcessInformationForRestart(processReference);
        }

        // The instance is created with "ProcessEngine.Restart" as initiator name and null in the
        // handler position. It gets an orchestra link built from the model, and the captured
        // reference, scheduling flag, group and session identifier are passed through.
        ProcessInstance processInstance = processEngine.createProcessInstance("ProcessEngine.Restart",
                                                                              processModell,
                                                                              startNodeID,
                                                                              processVariables,
                                                                              null,
                                                                              OrchestraLinkFactory.createOrchestraLink(processModell),
                                                                              processReference,
                                                                              true,
                                                                              null,
                                                                              false,
                                                                              false,
                                                                              schedulingPrepared,
                                                                              false,
                                                                              processGroup,
                                                                              globalSessionIdentifier);

        // Business keys are re-initialised only when setForceUpdateOfBusinessKeys(true) was called
        // beforehand.
        if (forceUpdateOfBusinessKeys)
        {
            processInstance.initBusinessKey(false);
        }
    }

    /**
     * @see emds.epi.decl.server.queuing.AbstractWorkItem#getDerivedPriority(int)
     */
    public int getDerivedPriority(int defaultPriority)
    {
        // The priority is not adjusted; the default passes through unchanged.
        return defaultPriority;
    }

    /**
     * This item never opts into cooperative scheduling.
     */
    public boolean wantCooperativeScheduling()
    {
        return false;
    }
}
