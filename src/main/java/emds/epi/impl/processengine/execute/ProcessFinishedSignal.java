package emds.epi.impl.processengine.execute;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.WorkItem;

import javax.xml.namespace.QName;

/**
 * Class signals the end of a explicit triggered Process, started via
 * a serviceSignal by a other process, or explicit started by the API.
 * We assume here that events can fail on the receiver side and thus 
 * in a implicit or explicit triggered process it is mandantory to
 * transmit back the result of a process execution.
 */
public class ProcessFinishedSignal implements WorkItem {

    /**
     * SVUID 
     */
    private static final long serialVersionUID = 1L;

    /**
     * The qualified name of the Engine
     */
    private static final QName RECIPIENT = new QName("urn:emds:service", "ProcessService");

    /** the node to send the signal to */
    private String targetNode;
    
    /** the target identifier to obtain wait synchronizer */
    private String identifier;
    
    /** The result variable container of the process */
    private VariableContainer processResponse;

    /** The signal classifier, to determine if the process ends normally */
    private ProcessSignal signalType;

    /** the event creation time */
    private long creationTime;

    /** priority of the event */
    private int priority;
    
    /** the scenario */
    private String scenario;
    
    /** the time, the order comes in */
    private long referenceTime;
    
    /** identifier form queue */
    private String itemIdentifier;
    
    /** node which was tick the work item */
    private String nodeTick;
    
    /** topic of this work item */
    private QName topic;
    
    /** error object, if signal type is ERROR or INTERRUPTED */
    private ErrorObject errorObject;
    
    /**
     * Set once by setDeleted and never cleared; this class only reports it and never checks it.
     */
    private boolean deleted = false;
    /**
     * Set by setCooperativeModeRequired and only read back through isCooperativeModeRequired;
     * nothing in this class clears it.
     */
    private boolean aquiredCooperativeModeFlag = false;
    
    /**
     * Creates a new Event
     * @param priority 
     */
    public ProcessFinishedSignal(final String scenario, 
                                 final int priority, 
                                 final long referenceTime, 
                                 final String targetNode,
                                 final String identifier,
                                 final VariableContainer processResponse,
                                 final ProcessSignal signalType,
                                 final ErrorObject errorObject) {
        
        this.scenario = scenario;
        this.priority = priority;
        this.targetNode = targetNode;
        this.identifier = identifier;
        this.processResponse = processResponse;
        this.signalType = signalType;
        // Creation time is stamped on this node when the signal is built, while referenceTime is
        // passed in by the caller.
        this.creationTime = System.currentTimeMillis();
        this.referenceTime = referenceTime;
        // Passed through unchanged; null when the finishing process recorded no error.
        this.errorObject = errorObject;
    }
    
    /**
     * @return the topic
     */
    public QName getTopic() {
        // Null until setTopic is called, because the constructor never assigns a topic.
        return topic;
    }

    /**
     * @param topic the topic to set
     */
    public void setTopic(final QName topic) {
        this.topic = topic;
    }
    
    public QualityOfService getQualityOfService() {
        
        // Always volatile, so the signal is not made persistent; a lost signal leaves the waiting
        // handler to its own timeout.
        return QualityOfService.VOLATILE;
    }
    
    public long getCreationTime() { return creationTime; }

    @Override
    public void process() throws EpiBaseException {
        // Looks up the waiting handler by identifier and hands over the result; if that handler
        // was already released, this returns quietly.
        ProcessResponseHandler.onProcessActionOccured(identifier, processResponse, signalType, errorObject);
    }

    public boolean supportGlobalTransaction() {
        
        return false;
    }

    public int onErrorOccured(final Exception e, final boolean isFistTime) throws EpiBaseException {
        // Returns ERROR_RETRY on every error, whatever the exception is and whether it is the first
        // attempt.
        return ERROR_RETRY;
    }

    public QName getRecipient() {
        // Every finished signal goes to the same fixed process service recipient.
        return RECIPIENT;
    }

    public String getRequiredTargetNode() {
        // Pins the item to the node that holds the waiting handler, because the handler table
        // exists only in that node's memory.
        return targetNode;
    }

    public EventSource getEventSource() {
        return EventSource.PROCESS_ENGINE;
    }

    public ScenarioContext getContext() {
        // No scenario context is carried, so callers must accept null here.
        return null;
    }

    public String getScenario() {
        return scenario;
    }
    
    /**
     * @return the processVariable container
     */
    public VariableContainer getVariablesLock() {
        // Returns the response container itself rather than a lock object.
        return processResponse;
    }

    /**
     * @return the priority
     */
    public int getPriority() { 
        return priority;
    }
    
    /**
     * @return the reference time
     */
    public long getReferenceTime() {
        return this.referenceTime;
    }
    
    /**
     * @return the identifier for the work items
     */
    public String getIdentifier() {
        // Returns the queue-assigned id from setIdentifier, not the handler identifier given to
        // the constructor.
        return this.itemIdentifier;
    }
    
    /**
     * @param id the identifier
     */
    public void setIdentifier(final String id) {
        this.itemIdentifier = id;
    }
    
    /**
     * @return the identifier of the node which was ticks the workItem
     */
    public String getNodeTick() { 
        return this.nodeTick; 
    }
    
    /**
     * @param node the identifier of the node which ticks this work item
     */
    public void setNodeTick(final String node) {
        this.nodeTick = node;
    }
    
    /**
     * ErrorObject if signalType is ERROR or INTERRUPTED
     * @return the errorObject
     */
    public ErrorObject getErrorObject() {
        return errorObject;
    }

    /**
     * The signal will work in cooperative mode.
     */
    public boolean wantCooperativeScheduling() {
        // Always true, so every finished signal asks for cooperative scheduling.
        return true;
    }

    public boolean isAllowedToProcess() {
        return true;
    }
    
    public boolean overwriteRetyWhenPersistent(Exception e) throws EpiBaseException {
        // Always true, whatever exception is passed in.
        return true;
    }
    
    /**
     * 
     * To support Cooperative Scheduling all the Work Item supports
     * this functions. 
     * 
     * If that flag is set, the work item is marked as deleted and must not be
     * processed any more.
     * 
     */
    public void setDeleted() {
        deleted = true;
    }
    
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * 
     * Cooperative mode required. 
     * 
     */
    public void setCooperativeModeRequired() {
        aquiredCooperativeModeFlag = true;
    }

    /**
     * 
     * Cooperative mode required.
     * 
     */
    public boolean isCooperativeModeRequired() {
        return aquiredCooperativeModeFlag;
    }

    /**
     * Intentionally empty: re-execution needs no state change, because a repeated delivery to an
     * already signaled or released handler does no harm.
     */
    public void setWorkItemIsReEexecuted() {
    }


}
