/*
 * Keeps one GroupedFifoStateList per process model reference and decides when the next waiting
 * process instance of a group may start, so the list can cap how many run at once. Requests to
 * re-check a group travel as ScheduleGroup objects. They are either run after the current runtime
 * context through a post-processing step that calls
 * GroupedFifoScheduleHandler.staticHandleFifoList, or put on the shared processActions queue that
 * the handler threads started in onStartup drain. Both paths end in startExecution, which forwards
 * to the owning cluster node, hands the process to another node, or marks it running and queues an
 * ExecuteSignal. loadConfiguration must run before onStartup, because it sizes the handler array
 * and holds the configuration elements used to build new lists.
 */
package emds.epi.impl.processengine.core.schedule.groupedfifo;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.ContextTransactionMember;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.processengine.ProcessScheduleStrategy;
import emds.epi.impl.processengine.queue.ExecuteSignal;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementierung einer Zwischenstufe vor der Ausführung eines Prozesses. Und
 * zwar ermöglicht die Implementierung sicherzustellen, dass nicht zu viele
 * Prozesse eines Typs gleichzeitig ausgeführt werden. Dazu können Gruppen von
 * Prozessen zusammengefasst werden und dann für jede Gruppe eine maximale Anzahl
 * an aktiven Prozessen definiert werden. Die Implementierung teilt nun die
 * Prozesse entsprechend der maximalen Arbeitsgeschwindigkeit ein. Falls ein
 * Prozess beendet wird, kann der nächste Prozess gestartet werden. Die
 * Implementierung unterstützt zusätzlich die Frage ob ein persistenter oder
 * temporärer Prozess behandelt werden soll.
 */
public class GroupedFifoProcessSchedule implements ProcessScheduleStrategy, ConfigurableObject {

    private static Logger logger = Logger.getLogger("emds.epi");
    static final String ELEMENT_VOLATILE_RECOVERY = "volatile_with_recovery";
    static final String ELEMENT_PERSISTENT_MODE = "persistent";
    static final String ELEMENT_VOLATILE_MODE = "volatile";
    static final String ATTRIBUTE_MODE = "mode";
    static final String MODE_ASYNCHRON = "asynchron";
    static final String ATTRIBUTE_HANDLER = "handler";
    /**
     * Class loaded from the volatile configuration element; getBlockedSize counts only lists that
     * are instances of it.
     */
    private Class<GroupedFifoStateList> factoryClassVolatile;
    private ConfigurationElement configClassVolatile;
    private ConfigurationElement configClassPersistent;
    private ConfigurationElement configClassVolatileWithRecovery;
    /**
     * Sized by loadConfiguration and filled with started threads by onStartup; every handler polls
     * the same processActions queue.
     */
    private GroupedFifoScheduleHandler[] handler;
    static final String FIFO_LOCK_NAME = "PROCESSENGINE:FIFOLIST";
    static final String FIFO_LOCK_NAMESPACE = "GLOBAL";
    /**
     * Die Warteschlangen für die ungestarteten Prozesse. Pro Prozessdefinition
     * existiert eine eigene Warteschlange.
     */
    private Map<Reference<ProcessModell>, GroupedFifoStateList> processQueue =
            new HashMap<Reference<ProcessModell>, GroupedFifoStateList>();
    /**
     * Unbounded queue of groups waiting to be re-checked, so add never blocks; filled by
     * addScheduleNotificationDirect and drained by the handler threads.
     */
    private LinkedBlockingQueue<ScheduleGroup> processActions =
            new LinkedBlockingQueue<ScheduleGroup>();

    /**
     * Liefert eine Liste der aktuell aktiven GroupedFifoStateLists zurueck.
     *
     * @return die liste der aktuell aktiven GroupedFifoStateLists.
     */
    public List<GroupedFifoStateList> getStateLists() {
        // Copies the values into a new list so callers cannot change the map through the result.
        return new ArrayList<GroupedFifoStateList>(processQueue.values());
    }

    /**
     * Registriert im aktuellen Kontext eine nachträgliche Behandlung der Liste.
     * Schlägt diese fehl, wird die Gruppe in der Hintergrund Warteschlange
     * abgelegt.
     *
     * @param scheduleGroup die zu behandelnde Gruppe
     */
    private void addScheduleNotification(ScheduleGroup scheduleGroup) {
        // The post-processing step runs after the current context and opens a context of its own;
        // if scheduling fails there, staticHandleFifoList puts the group on processActions for the
        // handler threads.
        RuntimeContext.obtainContext().addPostProcessing(new ContextExec() {

            public void executeMethod() throws Exception {
                GroupedFifoScheduleHandler.staticHandleFifoList(GroupedFifoProcessSchedule.this, scheduleGroup);
            }
        });
    }

    /**
     * Enqueues at once, with no tie to the current context, so the group is handled even if that
     * context later rolls back.
     */
    void addScheduleNotificationDirect(ScheduleGroup modellToSchedule) {
        processActions.add(modellToSchedule);
    }

    @Override
    public void prepareSchedule(Reference<ProcessModell> processModell, boolean executeImmediately) throws EpiBaseException {
        GroupedFifoStateList fifoList = getOrCreateFifoList(processModell);
        // The flag is passed to the list; it decides what to do with a process prepared for
        // restart.
        fifoList.preparedProcessForRestart(executeImmediately);
    }

    /**
     * Key under which a single OpenScheduleModification is stored per runtime context and looked
     * up again by addScheduleNotifcationBulk.
     */
    static final String CONTEXT_NAME = OpenScheduleModification.class.getCanonicalName();

    /**
     * Collects model-wide notifications during one context; a set, so repeated adds of an equal
     * group within the same context are queued only once.
     */
    private class OpenScheduleModification extends TransactionAdapter implements ContextTransactionMember {

        private Set<ScheduleGroup> openNotification = new HashSet<ScheduleGroup>();

        public Object getContextObject() {
            return this;
        }

        @Override
        public void commit() throws EpiBaseException {
        }

        @Override
        public void rollback() {
            // Dropping the collected groups here means close, which still runs after a rollback,
            // queues nothing.
            openNotification.clear();
        }

        public void add(Reference<ProcessModell> processModell) {
            openNotification.add(new ScheduleGroup(processModell));
        }

        @Override
        public void close() {
            // Hands the collected groups to the handler threads only when the context is closed,
            // so the scheduling reads state the context has already written.
            for (ScheduleGroup scheduleGroup : openNotification) {
                addScheduleNotificationDirect(scheduleGroup);
            }
        }
    }

    /**
     * Reuses the member already stored in this context, or creates and stores one, so all bulk
     * notifications of one context share a single set.
     */
    public void addScheduleNotifcationBulk(Reference<ProcessModell> processModell) throws EpiBaseException {
        RuntimeContext context = RuntimeContext.obtainContext();
        OpenScheduleModification member = null;
        if (context.containsContextObject(CONTEXT_NAME)) {
            member = (OpenScheduleModification) context.getContextObject(CONTEXT_NAME, OpenScheduleModification.class);
        } else {
            member = new OpenScheduleModification();
            context.addContextObject(CONTEXT_NAME, member);
        }
        member.add(processModell);
    }

    @Override
    public void releasePreparedSchedule(Reference<ProcessModell> processModell,
            String processReference) throws TechnicalException, EpiBaseException {
        GroupedFifoStateList fifoList = getOrCreateFifoList(processModell);
        fifoList.releaseRestartInformation(processReference);
        // Model-wide notification without a group name, so every group of the model can be
        // re-checked after the released restart entry.
        addScheduleNotifcationBulk(processModell);
    }

    @Override
    public void initialize(Reference<ProcessModell> processModell) throws EpiBaseException {
        // Only makes sure a list exists, building it from the model's configuration if needed.
        getOrCreateFifoList(processModell);
    }

    @Override
    public synchronized void reInitAndResetAll(Reference<ProcessModell> processModell) throws TechnicalException {
        // Removing before looking up forces getOrCreateFifoList to build and init a fresh list;
        // whatever the old list held is no longer reachable through the map.
        processQueue.remove(processModell);
        getOrCreateFifoList(processModell);
    }

    @Override
    public void preAquireScheduleOnCreation(Reference<ProcessModell> processModell, String processIdentifier, String processGroup) throws EpiBaseException {
        GroupedFifoStateList fifoList = getOrCreateFifoList(processModell);
        // The group name is normalised here just as on restart and finish, so all three calls use
        // the same key for one process.
        fifoList.preAllocateScheduleDataOnCreation(processIdentifier, adjustGroupName(processGroup));
    }

    @Override
    public void preAquireScheduleOnRestart(Reference<ProcessModell> processModell,
            String processIdentifier, String groupName) throws EpiBaseException {
        GroupedFifoStateList fifoList = getOrCreateFifoList(processModell);
        fifoList.preAllocateScheduleDataOnRestart(processIdentifier, adjustGroupName(groupName));
    }

    /**
     * Null or empty names map to "DEFAULT"; for example "" becomes "DEFAULT" and "ORDERS" stays
     * "ORDERS". Creation, restart and finish must agree on the key, or a release would hit another
     * group than the one that was allocated.
     */
    private String adjustGroupName(String groupName) {
        if (groupName == null || groupName.length() == 0) {
            return "DEFAULT";
        }
        return groupName;
    }

    @Override
    public void scheduleOnCreation(ProcessInstance processInstance,
            VariableContainer processVariables, int clusterMode,
            boolean canDistribute, boolean isClusterRestart,
            boolean preparedOnRestart) throws EpiBaseException {

        // The entry records the root token reference, the current time, the distribute flag, the
        // current node id and the normalised group.
        GroupedFifoStateList fifoList = getOrCreateFifoList(processInstance.getProcessModell());
        //erzeuge eine neue Verarbeitungs-Info
        ProcessData processData = new ProcessData(processVariables,
                processInstance.getRootToken().getTokenReference(),
                System.currentTimeMillis(),
                false, canDistribute, BaseNodeData.getNodeId(),
                adjustGroupName(processInstance.getProcessGroup()));

        //den Prozess in der Warteschlange ablegen
        if (!preparedOnRestart) {
            // A new process is appended to the queue of its group.
            fifoList.add(processData);
        } else {
            // A process pre-allocated on restart already has an entry, which is unlocked instead
            // of adding a second one.
            fifoList.unlockPreparedProcess(processData);
        }
        // On a cluster restart no notification is added here, so this call only puts the process
        // in the list.
        if (!isClusterRestart) {
            addScheduleNotification(new ScheduleGroup(processInstance.getProcessModell(), processData.getProcessGroup()));
        }
    }

    @Override
    public void scheduleOnFinish(ProcessInstance processInstance) throws EpiBaseException {
        //Prozess zu Ende. Bearbeite den nächsten Prozess der Warteschlange.
        GroupedFifoStateList fifoList = getOrCreateFifoList(processInstance.getProcessModell());
        // Releasing first frees the slot in the group, so the notification after it can start the
        // next waiting process.
        fifoList.releaseProcess(processInstance.getProcessReference(), adjustGroupName(processInstance.getProcessGroup()));
        addScheduleNotification(new ScheduleGroup(processInstance.getProcessModell(), adjustGroupName(processInstance.getProcessGroup())));
    }

    /**
     * Ends in one of three ways: the owning node is notified, the process is moved to another
     * node, or it is queued for execution on this node.
     */
    void startExecution(GroupedFifoStateList fifoList, ProcessData processData) throws EpiBaseException {
        //gehört der Prozess einem anderen Node, so wird dieser benachrichtigt
        if (BaseNodeData.isClusterActive()
                && fifoList.getQualityOfService() == QualityOfService.PERSISTENT
                && (processData.getOwnerNode() != null
                && !processData.getOwnerNode().equals(BaseNodeData.getNodeId()))) {
            ClusterService clusterService = (ClusterService) ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
            // Another node owns this persistent process, so that node is told to re-check the
            // group and nothing is started here.
            clusterService.executeNodeCommand(processData.getOwnerNode(),
                    new NotifyGroupedFifoQueueForEntry(
                    new ScheduleGroup(
                    processData.getTokenReference().getProcessModell(),
                    processData.getProcessGroup())),
                    null);
            return;
        }

        logger.log(Level.INFO, "FifoProcessSchedule: Sending start signal to process instance : {0}", processData.getTokenReference().getProcessReference().getProcessIdentifier());

        //ist als Clustermodus Loadbalance vorgegeben?
        if (BaseNodeData.isGlobalFifoActive()
                && (BaseNodeData.isFlagLoadBalancingFifoActive())
                && processData.isCanDistribute()
                && (fifoList.getQualityOfService() == QualityOfService.PERSISTENT)) {
            //versuche den Prozess im Cluster zu verteilen
            ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
            // True means another node took the process, so the list only records the move and no
            // signal is queued here.
            if (processEngine.distributeProcessOverClusterSynchron(processData.getTokenReference(), processData.getProcessData(), true)) {
                //der Prozess wurde an einen anderen Node verteilt
                fifoList.moveProcessToOtherNode(processData);
                return;
            }
        }
        //den Prozess als laufend markieren
        if (!processData.isRunning()) {
            // Guarded so that a process already marked as running is not switched a second time.
            fifoList.switchToRunning(processData);
        }
        //Execution Signal ans Queue
        QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
        WorkQueueClient workQueue = null;
        ExecuteSignal signal = new ExecuteSignal(processData.getTokenReference(), processData.getProcessData(), -1);
        workQueue = queueFactory.lookupQueue(null);
        signal.lockVariables();
        signal.setFirstSignal(true);
        signal.setCreationTime(0);
        signal.setPriority(100);
        // The signal is added to the queue before the commit handler is looked at, so the handler
        // can be built for this signal.
        workQueue.addWorkItem(signal);
        //bei persistenter Queue wird ein CommitHandler benötigt, falls noch keiner gesetzt ist
        if (workQueue.getQualityOfService() == QualityOfService.PERSISTENT) {
            RuntimeContext context = RuntimeContext.obtainContext();
            // An existing commit decision handler is kept; only a context without one gets a
            // handler for the created work item.
            if (context.getCommitDecisionHandler() == null) {
                //setze den CommitHandler, der über den TX Status Informiert
                context.setCommitDecisionHandler(queueFactory.getCommitFactory().createHandlerForCreatedWorkItem(signal));
            }
        }
    }

    /**
     * Liefert alle derzeit vorhandenen FifoLists zurück.
     *
     * @return eine Kopie der Sammlung aller FifoLists.
     */
    public synchronized Collection<GroupedFifoStateList> getAllFifoList() {
        // Synchronized copy, so callers can iterate while other threads add or remove lists.
        List<GroupedFifoStateList> result = new ArrayList<GroupedFifoStateList>();
        result.addAll(processQueue.values());
        return result;
    }

    /**
     * Synchronized so that two threads asking for the same model cannot each build and store a
     * list; the model itself is fetched from the ProcessEngine service.
     */
    synchronized GroupedFifoStateList getOrCreateFifoList(Reference<ProcessModell> ref) throws TechnicalException {
        if (processQueue.containsKey(ref)) {
            return processQueue.get(ref);
        }
        //create
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
        ProcessModell processModell = processEngine.getProcessModell(ref);
        return createAndAddFifoListForProcessModell(processModell);
    }

    /**
     * The list type comes from whether the model is persistent and from its volatile policy; any
     * failure while loading, configuring or initialising is wrapped in a TechnicalException and
     * nothing is stored in the map.
     */
    private synchronized GroupedFifoStateList createAndAddFifoListForProcessModell(ProcessModell processModell) throws TechnicalException {
        GroupedFifoStateList newList;

        try {
            if (processModell.isPersistent()) {
                String className = configClassPersistent.getAttribute("class");
                // The marker class name "infer.from.cluster.setting" picks the list type from the
                // cluster flags; without an active cluster global FIFO is off.
                if (className.equals("infer.from.cluster.setting")) {
                    if (BaseNodeData.isGlobalFifoActive()) {
                        newList = new GroupedFifoStateListCluster();
                    } else {
                        newList = new PersistentGroupedFifoStateList();
                    }
                    // A list built from the marker setting is configured with the persistent
                    // element only if it implements ConfigurableObject.
                    if (newList instanceof ConfigurableObject) {
                        ((ConfigurableObject) newList).loadConfiguration(configClassPersistent);
                    }
                } else {
                    newList = (GroupedFifoStateList) ClassLoaderHelper.loadTypedClassFromConfiguration(configClassPersistent, GroupedFifoStateList.class);
                }
            } else {
                //Volatile-Policy des Prozessmodells: 1 bedeutet mit Recovery
                if (processModell.getVolatilePoicy() == 1) {
                    newList = (GroupedFifoStateList) ClassLoaderHelper.loadTypedClassFromConfiguration(configClassVolatileWithRecovery, GroupedFifoStateList.class);
                } else {
                    newList = (GroupedFifoStateList) ClassLoaderHelper.loadTypedClassFromConfiguration(configClassVolatile, GroupedFifoStateList.class);
                }
            }

            // init runs before the list is put in the map, so a list that fails here is never
            // handed out.
            newList.init(processModell);
        } catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_fifostatelist"), e, false);
        }

        // Stored under the model's own reference, the same key that getOrCreateFifoList looks up.
        processQueue.put(processModell.getReference(), newList);
        return newList;
    }

    @Override
    public void onStartup() {
        //invalidiere alle
        processQueue.clear();
        for (int i = 0; i < handler.length; i++) {
            handler[i] = new GroupedFifoScheduleHandler(processActions, this);
            handler[i].start();
        }
    }

    @Override
    public void onShutdown() {
        for (int i = 0; i < handler.length; i++) {
            // Slots stay null if onStartup never ran; shutdown waits for each thread to end before
            // the queue and the lists are cleared.
            if (handler[i] != null) {
                handler[i].shutdown();
            }
        }
        processActions.clear();
        processQueue.clear();
    }

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        // All three child elements are required; a missing one stops loading with a
        // ConfigurationException that names it.
        configClassPersistent = configurationElement.getChild(ELEMENT_PERSISTENT_MODE);
        if (configClassPersistent == null) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.element_{0}_not_configured_for_schedule_strategy/fifo", new Object[]{ELEMENT_PERSISTENT_MODE}));
        }
        configClassVolatile = configurationElement.getChild(ELEMENT_VOLATILE_MODE);
        if (configClassVolatile == null) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.element_{0}_not_configured_for_schedule_strategy/fifo", new Object[]{ELEMENT_VOLATILE_MODE}));
        }
        configClassVolatileWithRecovery = configurationElement.getChild(ELEMENT_VOLATILE_RECOVERY);
        if (configClassVolatileWithRecovery == null) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.element_{0}_not_configured_for_schedule_strategy/fifo", new Object[]{ELEMENT_VOLATILE_RECOVERY}));
        }

        factoryClassVolatile = (Class<GroupedFifoStateList>) ClassLoaderHelper.loadClass(configClassVolatile, GroupedFifoStateList.class);
        // One handler thread unless the attribute is set; for example handler="4" starts four
        // threads, and a value that is not a number makes parseInt throw out of loadConfiguration.
        int handlerSize = 1;
        if (configurationElement.hasAttribute(ATTRIBUTE_HANDLER)) {
            handlerSize = Integer.parseInt(configurationElement.getAttribute(ATTRIBUTE_HANDLER, "2"));
        }
        handler = new GroupedFifoScheduleHandler[handlerSize];
    }

    @Override
    public synchronized int getBlockedSize() throws EpiBaseException {
        int size = 0;
        for (GroupedFifoStateList list : processQueue.values()) {
            // Lists of other classes, such as the persistent ones, are left out of the count.
            if (factoryClassVolatile.isInstance(list)) {
                size += list.size();
            }
        }
        return size;
    }

    @Override
    public synchronized void onUndeploy(final ProcessModell processModell, boolean isReDeploy) throws EpiBaseException {
        //die FifoList wird entfernt und freigegeben; bei einem Rollback wird eine
        //bereits vorhandene Liste wieder eingetragen
        boolean wasCreatedOnUndeploy = false;
        // A list is built first if none exists, so freeAll always has a list to work on; the flag
        // records that no list existed before.
        if (processQueue.containsKey(processModell.getReference()) == false) {
            createAndAddFifoListForProcessModell(processModell);
            wasCreatedOnUndeploy = true;
        }

        final GroupedFifoStateList fifoList = processQueue.remove(processModell.getReference());
        fifoList.freeAll(isReDeploy);

        // Only a list that existed before the undeploy is put back on rollback; one built just for
        // this call is dropped.
        if (!wasCreatedOnUndeploy) {
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

                @Override
                public void rollback() {
                    synchronized (GroupedFifoProcessSchedule.this) {
                        // Locks the schedule because the rollback runs outside the synchronized
                        // onUndeploy.
                        processQueue.put(processModell.getReference(), fifoList);
                    }
                }
            });
        }

    }

    @Override
    public synchronized void onScenarioStateChange(String operation, final Reference<ProcessModell> processModell) throws EpiBaseException {
        //wenn es noch keine FifoList gibt, so gibt es auch keine Notwendigkeit, dass
        //die FifoList eine OnScenarioStateChange Notifikation aufnehmen kann.
        if (processQueue.containsKey(processModell) == false) {
            return;
        }
        final GroupedFifoStateList fifoList = processQueue.get(processModell);
        fifoList.onScenarioStateChange(operation);

        // Only activation queues a model-wide re-check, and close does it only when the
        // transaction committed, so a rolled-back activation starts nothing.
        if (operation.equals("OPERATION_ACTIVATE")) {
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

                @Override
                public void close() {
                    if (getProtocollState() == STATE_COMMITTED) {
                        //notify the processing
                        addScheduleNotificationDirect(new ScheduleGroup(processModell));
                    }
                }
            });
        }
    }

    @Override
    public synchronized void onClusterSwitch(String clusterNode) throws EpiBaseException {
        // Each list is told about the switch first and then queued for a model-wide re-check, so
        // waiting processes can be started under the new node situation.
        for (Map.Entry<Reference<ProcessModell>, GroupedFifoStateList> entry : processQueue.entrySet()) {
            entry.getValue().onClusterSwitchOccured(clusterNode);
            //try to shedule each one
            addScheduleNotificationDirect(new ScheduleGroup(entry.getKey()));
        }
    }

    @Override
    public void onLocalClusterSwitch() throws EpiBaseException {
        // A local switch is handled as a switch to this node's own id.
        onClusterSwitch(BaseNodeData.getNodeId());
    }

    @Override
    public void receivedProcessFromOtherNode(ProcessInstance processInstance) throws EpiBaseException {
        // The list is created if needed, so a process arriving from another node is recorded even
        // for a model not yet seen here.
        getOrCreateFifoList(processInstance.getProcessModell()).receivedProcessFromOtherNode(processInstance.getProcessIdentifier());
    }
}
