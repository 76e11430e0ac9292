package emds.epi.impl.processengine.core;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.message.MessageReference;
import emds.epi.decl.server.message.QualityOfServiceAdapter;
import emds.epi.decl.server.processengine.AssignmentListener;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessActionHandler;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.processengine.execute.StartProcessEvent;
import emds.util.LogHelper;
import emds.util.StreamHelper;
import emds.util.collection.FifoSet;
import emds.util.type.Parameter;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/** implementation of a process instance */
public class ProcessInstanceImpl implements ProcessInstance, Serializable {
    /** class version */
    private static final long serialVersionUID = 1L;

    /** identifier to store global session in internal variable registry */
    static final String GLOBALSESSION_IDENT = "GLOBALSESSION";

    /** process model instance */
    private Reference<ProcessModell> processModell;

    /** quality of service class */
    private QualityOfService qos;
    
    /** process identifier */
    private String processIdentifier;
    
    /** handlers used at process end */
    private List<ProcessActionHandler> endOfProcess = new ArrayList<ProcessActionHandler> ();
    
    /** business key */
    private Map<String, String> businessKey = new HashMap<String, String>();
    
    /** maps token identifer to token instance */
    private Map<String, ProcessToken> tokenMap = new HashMap<String, ProcessToken>();
   
    /** set of already signaled process actions */
    private Set<ProcessAction> signaledAction = new HashSet<ProcessAction>();
    
    /** names of business keys */
    private Set<String> businessKeys = new LinkedHashSet<String>();
    
    /** set of already occurred business events */
    private Set<BusinessEvent> eventMap = new HashSet<BusinessEvent>();
    
    /** is process aborted */
    private boolean isAborted = false;

    /** priority of process */
    private int priority = 0;
    
    /** process start time */
    private Date startTime;

    /** process end time */
    private Date endTime;
 
    /** root token of process model */
    private ProcessTokenImpl rootToken;
    
    /** token tracking */
    private int tokenCounter = 0;
    
    /** abort message */
    private String abortMessage;
    
    /** global transaction object */
    private String transactionIdentifier;
    
    /** indicates its own global transaction object */
    private boolean isTransactionOwner;

    /** standalone process instance */    
    private boolean isStandalone;
    
    /** informations about implicit process abort */
    private ErrorObject error;
    
    /** owner of process - can be null if this is a named start */
    private OrchestraLink processOwner;
    
    /** version tag of process model */
    private String versionTag;
    
    /** set to true so that this process is always saved on changes - even if immediate persistence is ON */
    private boolean forcePersistence = false;

    /** node name - where process is orchestrated */
    private String ownerNode;
    
    /** set to save already referenced messages */
    private Set<MessageReference> alreadyWritten = new FifoSet<>(20);
    
    /** set to true if engine finished this process instance and final event order was processed */
    private boolean isFinalFinished = false;
    
    /** process group assigned to instance */
    private String processGroup;
    
    /** marks the instance state as inconsistent */
    private boolean stateIsInconsistent = false;
    
    /** object creator used from factory */
    public ProcessInstanceImpl(ProcessModell processModell, QualityOfService qos, String processIdentifier, int startState, OrchestraLink processOwner, boolean isStandalone, String versionTag) {
        this.processModell = processModell.getReference();
        this.qos = qos;
        this.processIdentifier = processIdentifier;
        this.processOwner = processOwner;
        this.isStandalone = isStandalone;
        this.startTime = new Date ();
        this.versionTag = versionTag;
        
        // The root token is created last, after the instance fields it may read through the back
        // reference are set.
        this.rootToken = new ProcessTokenImpl (this, null, startState);
    }
    
    /** Object used from de-serializer */
    public ProcessInstanceImpl () {
    }
    
    /** Make independent copy of instance */
    @Override
    public ProcessInstance makeDeepCopy () {
        // Collections are copied into fresh containers, but their elements, the error object and
        // the owner link are shared with the original.
        ProcessInstanceImpl deepCopy = new ProcessInstanceImpl ();
        deepCopy.processModell = this.processModell;
        deepCopy.qos = this.qos;
        deepCopy.processIdentifier = this.processIdentifier;
        deepCopy.isAborted = this.isAborted;
        deepCopy.priority = this.priority;
        deepCopy.startTime = this.startTime;
        deepCopy.endTime = this.endTime;
        deepCopy.tokenCounter = this.tokenCounter;
        deepCopy.abortMessage = this.abortMessage;
        deepCopy.transactionIdentifier = this.transactionIdentifier;
        deepCopy.isTransactionOwner = this.isTransactionOwner;
        deepCopy.isStandalone = this.isStandalone;
        deepCopy.error = this.error;
        deepCopy.processOwner = this.processOwner;
        deepCopy.versionTag = this.versionTag;
        deepCopy.forcePersistence = this.forcePersistence;
        deepCopy.ownerNode = this.ownerNode;
        deepCopy.isFinalFinished = this.isFinalFinished;
        deepCopy.processGroup = this.processGroup;
        
        // alreadyWritten is not part of the serialized form, so after deserialization it is null
        // and has to be checked before copying.
        if (alreadyWritten != null)
            deepCopy.alreadyWritten.addAll(alreadyWritten);
        deepCopy.endOfProcess.addAll(endOfProcess);
        deepCopy.businessKey.putAll(this.businessKey);
        deepCopy.signaledAction.addAll(signaledAction);
        deepCopy.businessKeys.addAll(businessKeys);
        deepCopy.eventMap.addAll(eventMap);
        
        // The token tree is copied last and handed the new instance, so copied tokens point at the
        // copy rather than at this instance.
        deepCopy.rootToken = this.rootToken.makeDeepCopy(deepCopy, null);
        
        return deepCopy;
    }
    
    /** set inconsistent state flag */
    public void setStateIsInconsistent (boolean stateIsInconsistent) {
        this.stateIsInconsistent = stateIsInconsistent;
    }
    
    /** return inconsistent state flag */
    public boolean isStateInconsistent () {
        return stateIsInconsistent;
    }
    
    /** return process group name */
    @Override
    public String getProcessGroup () {
        return processGroup;
    }
    
    /** set process group name */
    @Override
    public void setProcessGroup (String processGroup) {
        this.processGroup = processGroup;
    }
    
    /** set force persistence mode for instance */
    public void setForcePersistence (boolean forcePersistence) {
        this.forcePersistence = forcePersistence;
    }

    /** returns true if persistence mode is set on instance level */
    public boolean isForcePersistence () {
        return forcePersistence;
    }
    
    /** get process version tag */
    public String getProcessModellVersionTag () {
        return versionTag;
    }

    /** Serializable object */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Field order here must match readObject exactly; new fields can only be appended at the
        // end, because readObject treats an early end of stream as older data.
        out.writeUTF (processModell.getQualifiedName().toString());
        out.writeInt (qos.ordinal());
        // writeUTF cannot take null, so processIdentifier must be set before the instance is
        // serialized; startTime and qos must be non-null as well.
        out.writeUTF (processIdentifier);
        out.writeObject (endOfProcess);
        out.writeObject (businessKey);
        out.writeObject (tokenMap);
        out.writeObject (signaledAction);
        out.writeObject (businessKeys);
        out.writeBoolean (isAborted);
        out.writeInt(priority);
        out.writeLong (startTime.getTime());
        // -1 marks a missing end time; readObject only restores endTime for values of zero or
        // more.
        out.writeLong (endTime != null ? endTime.getTime() : -1);
        out.writeObject (rootToken);
        out.writeInt(tokenCounter);
        StreamHelper.writeObject(out, processOwner);
        StreamHelper.writeString(out, abortMessage);
        StreamHelper.writeString(out, transactionIdentifier);
        out.writeBoolean(isTransactionOwner);
        out.writeBoolean(isStandalone);
        StreamHelper.writeString(out, versionTag);
        out.writeObject(eventMap);
        out.writeBoolean(forcePersistence);
        StreamHelper.writeString(out, processGroup);
    }
  
    /** Serializable object */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        processModell = ReferenceFactory.createReferenceFromQName(QName.valueOf(in.readUTF()), ProcessModell.class);        
        // The ordinal is written by writeObject, so reordering or inserting QualityOfService
        // constants changes which value stored instances load as.
        qos = QualityOfService.values() [in.readInt()];
        processIdentifier = in.readUTF();
        endOfProcess = (List<ProcessActionHandler>) in.readObject();
        businessKey = (Map<String, String>) in.readObject();
        tokenMap = (Map<String, ProcessToken>) in.readObject();
        signaledAction = (Set<ProcessAction>) in.readObject();
        businessKeys = (Set<String>) in.readObject ();
        isAborted = in.readBoolean();
        priority = in.readInt();
        startTime = new Date (in.readLong());
        long time = in.readLong();
        if (time >= 0)
            endTime = new Date (time);
        rootToken = (ProcessTokenImpl) in.readObject();
        tokenCounter = in.readInt();
        processOwner = (OrchestraLink) StreamHelper.readObject(in);
        abortMessage = StreamHelper.readString(in);
        transactionIdentifier = StreamHelper.readString(in);
        isTransactionOwner = in.readBoolean();
        isStandalone = in.readBoolean();
        
        // Data written without the trailing fields ends here; an EOFException on versionTag is
        // taken as that shorter layout, so eventMap starts empty and the remaining fields keep
        // their defaults.
        try {
            versionTag = StreamHelper.readString(in);
        }
        catch (EOFException eofEx) {
            LogHelper.logError("failed to read versionTag from process instance", eofEx);
            versionTag = null;
            eventMap = new HashSet<BusinessEvent> ();
            return;
        }
        eventMap = (Set<BusinessEvent>) in.readObject();
        forcePersistence = in.readBoolean();
        
        // Data written without a process group ends before this field; the group then stays null
        // and loading carries on.
        try {
            processGroup = StreamHelper.readString(in);
        }
        catch (EOFException eofEx) {
            LogHelper.logError("failed to read process group from process instance", eofEx);
        }
    }
    
    /** init business keys of process */
    public void initBusinessKeys (boolean isRestart, ProcessModell processModell) throws EpiBaseException {
        // init business key system
        if (processModell.getBusinessKeys() != null) {
            // Names are added to an insertion ordered set, so calling this again adds no
            // duplicates and keeps the model's order.
            for (Parameter params : processModell.getBusinessKeys()) {
                businessKeys.add(params.getName());
            }
        }
        // call business key API - but not when loaded from persistency
        if (!isRestart) {
            initBusinessKey(businessKeys);
        }
    }

    /** register token in instance */
    public void registerProcessToken (ProcessToken token) {
        tokenMap.put(token.getTokenIdentifier(), token);
    }
    
    /** unregister token in instance */
    public void unRegisterProcessToken (ProcessToken token) {
        tokenMap.remove(token.getTokenIdentifier());
    }
    
    /** return true if this process is started stand alone */
    @Override
    public boolean isStandalone () {
        return isStandalone;
    }
    
    /** get token with given identifier */
    @Override
    public ProcessToken getToken (String tokenIdentifier) {
        return tokenMap.get(tokenIdentifier);
    }
    
    /** get next token identifier */
    public int getTokenIdentifier () {
        // Post-increment: the first call returns 0 and each later call returns one more, so
        // identifiers stay unique within this instance.
        return tokenCounter ++;
    }
    
    /** do finalization of process  */
    public void endProcess () throws EpiBaseException {
        this.endTime = new Date ();
               
        // notify engine about process finish
        ProcessEngineImpl processEngine = (ProcessEngineImpl) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
        processEngine.onProcessFinish(this);
    }

    /** check if an action has been signaled to process  */
    @Override
    public boolean isSignaled (ProcessAction action) {
        return signaledAction.contains(action);
    }
    
    /** get root token of process */
    @Override
    public ProcessToken getRootToken () {
        return rootToken;
    }
    
    /** get assigned process model */
    @Override
    public ProcessModell getModell () {
        // The model is looked up through the engine by reference on each call, so the instance
        // holds only the reference, not the model.
        ProcessEngine processEngine = (ProcessEngineImpl) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
        return processEngine.getProcessModell(processModell);
    }

    /** set global transaction object */
    @Override
    public void setGlobalTransaction(String transactionIdentifier, boolean isTransactionOwner) {
        this.transactionIdentifier = transactionIdentifier;
        this.isTransactionOwner = isTransactionOwner;
    }

    /** get global transaction object */
    @Override
    public String getGlobalTransaction () {
        return transactionIdentifier;
    }
    
    /** check if instance is owner of transaction object */
    @Override
    public boolean isOwnerOfTransaction () {
        return isTransactionOwner;
    }
    
    /** return reference of instance */
    @Override
    public ProcessReference getProcessReference () {
        return new ProcessReferenceImpl(this);
    }
    
    /** return quality of service descriptor */
    @Override
    public QualityOfService getQualityOfService () {
        return qos;
    }
    
    /** return process identifier */
    @Override
    public String getProcessIdentifier() {
        return processIdentifier;
    }
    
    /** Save instances if quality of service supports it */
    @Override
    public void save(boolean firstTime) throws EpiBaseException {
        ProcessEngine processEngine = (ProcessEngineImpl) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
        processEngine.saveProcessInstance(this, firstTime);
    }

    /** get list of handlers for given life cycle event */
    private List<ProcessActionHandler> getHandlerList (ProcessAction action) {
        if (action == ProcessAction.PROCESS_END)
            return endOfProcess;
        else
            return null;
    }

    /** register callback for process life cycle events */
    @Override
    public void registerProcessAction(ProcessAction action, ProcessActionHandler infoObject) {
        // Only PROCESS_END has a handler list; any other action makes getHandlerList return null
        // and this call throw a NullPointerException.
        getHandlerList(action).add(infoObject);;
    }

    /** send notification of process life cycle event */
    @Override
    public void signalProcessAction(final ProcessAction action, VariableContainer messageResponse, ProcessSignal processSignal, boolean isDeploymentOP) throws EpiBaseException {
        List<ProcessActionHandler> handlerList = getHandlerList (action);
        if (handlerList != null) {
            for (ProcessActionHandler handler : getHandlerList (action)) {
                handler.onProcessActionOccured(this, action, messageResponse, processSignal, isDeploymentOP);
            }
        }
        // The action is recorded even if no handler list exists, so isSignaled reports it
        // afterwards.
        signaledAction.add(action);
        
        // register rollback for volatile processes
        if (getQualityOfService() == QualityOfService.VOLATILE) {
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter () {
               public void rollback() {
                   signaledAction.remove(action);
               } 
            });
            
        }
    }
    
    /** ends process orchestration and creates event */    
    public void abortProcessImplicit(ErrorObject errorObject) throws EpiBaseException {
        ProcessEngineImpl processEngine = (ProcessEngineImpl) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
        // The system event is published before the abort itself, so it goes out even if
        // abortProcess returns early for a finished process.
        if (processEngine.wantSystemEventOnImplicitAbort()) {
            EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
            EventClient eventClient = eventService.getEventClient();
            SystemEvent tokenEvent = new SystemEvent(EventType.ERROR, EventSource.PROCESS_ENGINE, EventActionsProcess.ON_ABORT_PROCESS, "Execution of process failed. " + errorObject.getErrorMessage(), errorObject.getScenarioContext(), errorObject.getErrorContext());
            eventClient.publishEventEnforced(tokenEvent);       
        }

        abortProcess(errorObject);
    }
    
    /** ends process orchestration and creates event */
    @Override
    public void abortProcess(ErrorObject error) throws EpiBaseException {
        // never abort process if it is already finished!
        if (isFinalFinished) return;
        setAborted (error);
        
        // endProcess sets the end time and notifies the engine; if the process already ended, only
        // the engine notification is repeated so it sees the abort state.
        if (endTime == null)
            endProcess();
        else {
            ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
            if (processEngine instanceof ProcessEngineImpl)
                ((ProcessEngineImpl)processEngine).onProcessFinish(this);
        }
    }

    /** abort has been signaled */
    @Override
    public void setAborted(ErrorObject error) {
        this.abortMessage = error.getErrorMessage();        
        isAborted = true;
        this.error = error;
    }

    /** rollback abort state */
    public void rollbackAbort() {
        this.abortMessage = null;
        isAborted = false;        
        this.error = null;
    }
    
    /** return error object */
    @Override
    public ErrorObject getErrorObject() {
        return error;
    }
    
    /** return abort state of instance */
    @Override
    public boolean isAborted() {
        return isAborted;
    }

    /** return process model reference */
    @Override
    public Reference<ProcessModell> getProcessModell() {
        return processModell;
    }

    /** is this value part of business key  */
    public boolean isBusinessKey(String name) {
        return businessKeys.contains(name);
    }
    
    /** generates business key info */
    private String generateKeyInfo () {
        if (businessKey == null)
            return "";
        
        StringBuilder data = new StringBuilder ();
        String separator = "";
        // A fresh String instance serves as an identity marker: comparing with == tells a missing
        // key apart from a key whose stored value is an empty string.
        final String deFault = new String();
        // Keys follow the insertion order of businessKeys and keys with no value are skipped; for
        // keys a=1 and b absent and c=3 the result is "a: 1, c: 3".
        for (String key : businessKeys) {
            String value = businessKey.getOrDefault(key, deFault);
            if (value == deFault)
                continue;
            
            data.append(separator);
            data.append(key);
            data.append(": ");
            data.append (value);
            separator = ", ";
        }
        
        return data.toString();
    }
    
    /** business keys changed within the current transaction */
    private Map<String, String> businessKeyChanged = new HashMap<> ();

    /** set business key during instance life time */
    public void setBusinessKey(final String key, String value) throws EpiBaseException {
        if (businessKeyChanged == null)
            businessKeyChanged = new HashMap<> ();

        // The transaction member is registered only for the first change in a transaction; later
        // changes in the same transaction are gathered into the same map.
        if (businessKeyChanged.isEmpty()) {
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter () {
                public void voteCommit() throws EpiBaseException {
                    // One event per transaction is sent at commit, carrying every key changed in
                    // it; the map itself is passed, not a copy.
                    ProcessEventHelper.submitProcessEvent(new ProcessEvent (EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.ON_ASSIGN_BUSINESS_KEY, ProcessInstanceImpl.this, generateKeyInfo(), null, (Serializable)businessKeyChanged));
                }
     
                public void close() {
                    // Clearing on close lets the next transaction register a new member on its
                    // first change.
                    businessKeyChanged.clear();
                }
            });
        }
        
        // The value in businessKey is not reverted if the transaction rolls back; only the pending
        // event is dropped.
        businessKey.put (key, value);
        businessKeyChanged.put(key, value);
    }
    
    /** call callbacks for business key init */
    public void initBusinessKey(Set<String> keys) throws EpiBaseException {
        ProcessEventHelper.submitProcessEvent(new ProcessEvent (EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.ON_INIT_BUSINESS_KEY, this, null, null, (Serializable)keys));
    }

    /** get business key */
    public String getBusinessKey(String name) {
        return businessKey.get(name);
    }

    /** init business keys from assigned process model */
    @Override
    public void initBusinessKey(boolean isRestart) throws EpiBaseException {
        initBusinessKeys (isRestart, getModell());
    }
    
    /** priority of process */
    @Override
    public int getPriority () {
        return priority;
    }
    
    /** priority of process */
    @Override
    public void setPriority (int priority) {
        this.priority = priority;
    }
    
    /** process start time */
    @Override
    public Date getStartTime () {
        return startTime;
    }
    
    /** process end time */
    @Override
    public Date getEndTime () {
        return endTime;
    }
    
    /** abort message */
    @Override
    public String getAbortMessage () {
        return abortMessage;
    }
    
    /** set abort message */
    public void setAbortMessage (String message) {
        abortMessage = message;
    }
    
    /** owner of process - can be null if this is a named start */
    public OrchestraLink getProcessOwner () {
        return processOwner;
    }
    
    /** generate business event */
    public BusinessEvent adjustOccurance (BusinessEvent event) {
        if (event == null) return null;

        // Equality on BusinessEvent decides repeats: the first occurrence is stored and returned
        // as is, later equal ones are returned marked as already occurred.
        if (eventMap.contains(event)) {
            return event.alreadyOccured();
        }

        eventMap.add(event);
        return event;
    }

    /** return true if this instance has reached a warning state */
    public boolean isInWarningState () {
        return openWarning() > 0;
    }

    /** return number of open warning states under the hood */
    public int openWarning () {
        return rootToken.openWarnings();
    }
    
    /** call progressive persist interface if token was changed */
    public void makePersistent () throws EpiBaseException {
        // Variables held in a QualityOfServiceAdapter are swapped for their persistent form before
        // assignment listeners are told about the value.
        for (ProcessToken token : tokenMap.values()) {
            for (Map.Entry<String, Object> var : token.getProperties().entrySet()) {
                Object value = var.getValue();
                if (value instanceof QualityOfServiceAdapter)  {
                    QualityOfServiceAdapter<?> qosAdapter = (QualityOfServiceAdapter<?>) value;
                    value = qosAdapter.makePersistent();
                    // setVariable is called while iterating over the same property map; this
                    // depends on the token accepting changes to an existing key during that loop.
                    token.setVariable(var.getKey(), value);
                }
                if (value instanceof AssignmentListener) {
                    ((AssignmentListener)value).onDataAssigned (value, token);
                }
            }
        }
    }

    /** return true if this instance is in start state  */
    @Override
    public boolean isInStartState() {
        return getRootToken().getCurrentState() instanceof StartProcessEvent;
    }

    /** true if process instance is finished in memory */
    private boolean isFinishedInMemory = false;
    
    /** mark process instance as finished in memory */
    @Override
    public void setInMemoryFinished(boolean isMemoryFinished) {
        this.isFinishedInMemory = isMemoryFinished;
    }

    /** return true if process instance is finished in memory */
    @Override
    public boolean isInMemoryFinished() {
        return isFinishedInMemory;
    }

    /** node name - where process is orchestrated */
    @Override
    public void setOwnerNode (String ownerNode) {
        this.ownerNode = ownerNode;
    }
    
    /** node name - where process is orchestrated */
    @Override
    public String getOwnerNode() {
        // Without an explicit owner node, the instance counts as orchestrated on the local node.
        if (ownerNode == null)
            return BaseNodeData.getNodeId();
        return ownerNode;
    }

    /** get referenced messages */
    @Override
    public Set<MessageReference> getReferencedMessages() {
        return alreadyWritten;
    }

    /** returns true if event handling of process has finished and process instance will not be accessed any more */
    @Override
    public boolean isProcessFinishedOrAborted() {
        return isFinalFinished;
    }

    /** set flag */
    public void setFinalFinished(boolean isFinalFinished) {
        this.isFinalFinished = isFinalFinished;
    }
    
    /** check if callback are present */
    @Override
    public boolean hasCallbacksForReUnDeploymentOperation () {
        // Only end of process handlers are checked, as they are the only list kept.
        List<ProcessActionHandler> handlers = getHandlerList (ProcessAction.PROCESS_END);
        if (handlers == null) return false;
        
        for (ProcessActionHandler handler : handlers) {
            if (handler.isRelevantOnUnOrReDeployment())
                return true;
        }
        
        return false;
    }

    /** get global session identifier */
    @Override
    public String getGlobalSessionIdentifier() {
        ProcessToken token = getRootToken();
        // The global session is kept as an internal variable of the root token; the cast assumes a
        // String or null was stored under this key.
        return (String) token.getInternalVariable(GLOBALSESSION_IDENT);
    }
}
