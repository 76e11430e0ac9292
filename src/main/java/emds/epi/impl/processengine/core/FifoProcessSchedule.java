/*
 * Keeps one FIFO state list per process model and turns engine events (creation, finish, restart,
 * undeploy, cluster switch) into attempts to start the head process of that list. Lists are
 * created on first use by getOrCreateFifoList, which picks the list class from the three
 * configuration elements read in loadConfiguration, so loadConfiguration must run before any list
 * is created and before onStartup. A scheduling attempt either runs as post-processing of the
 * current runtime context through FifoScheduleHandler.staticHandleFifoList, or the model reference
 * is pushed onto processActions, the queue shared with the handler threads that onStartup creates.
 * startExecution does the actual start: it forwards to the owning cluster node, hands the process
 * to another node, or puts an ExecuteSignal on the work queue.
 */
package emds.epi.impl.processengine.core;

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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class  FifoProcessSchedule implements ProcessScheduleStrategy, ConfigurableObject
{

    /**
     * The singleton logger of the server. The logger is a component of the Java Logging-API and is used for logging
     * issues.
     */
    private static Logger logger = Logger.getLogger("emds.epi");


    public FifoProcessSchedule()
    {
        super();
        // The map is keyed by model reference; ConcurrentHashMap lets getStateLists,
        // getBlockedSize and onScenarioStateChange read it without the monitor that the
        // synchronized methods hold while adding or removing lists.
        processQueue = new ConcurrentHashMap<Reference<ProcessModell>, FifoStateList>();
        // Unbounded, so add never blocks the caller; the same model may be queued several times,
        // and each entry causes one more scheduling pass.
        processActions = new LinkedBlockingQueue<Reference<ProcessModell>>();
    }

    public List<FifoStateList> getStateLists()
    {
        // Returns a copy, so callers can iterate while lists are added or removed.
        return new ArrayList<FifoStateList>(processQueue.values());
    }

    /**
     * Holds one list per model reference; entries are added by
     * createAndAddFifoListForProcessModell and removed by reInitAndResetAll, onUndeploy and
     * onShutdown.
     */
    private Map<Reference<ProcessModell>, FifoStateList> processQueue;

    /**
     * Holds model references whose list needs another scheduling attempt; every
     * FifoScheduleHandler polls this same instance.
     */
    private LinkedBlockingQueue<Reference<ProcessModell>> processActions;

    /**
     * Configuration element naming the list class for volatile models whose volatile policy is not
     * 1.
     */
    private ConfigurationElement configClassVolatile;

    /**
     * Configuration element for persistent models; its "class" attribute may hold the marker value
     * that selects a class from the cluster setting.
     */
    private ConfigurationElement configClassPersistent;

    /**
     * Configuration element for volatile models with volatile policy 1.
     */
    private ConfigurationElement configClassVolatileWithRecovery;

    /**
     * Allocated in loadConfiguration with the configured size and filled with started threads in
     * onStartup.
     */
    private FifoScheduleHandler[] handler;

    /**
     * Delays the direct attempt until post-processing of the current context, so it runs after
     * that context's work in a separate context; if it fails, the model goes to the background
     * queue instead.
     */
    private void addScheduleNotification(final Reference<ProcessModell> modellToSchedule)
    {
      RuntimeContext.obtainContext().addPostProcessing(new ContextExec()
      {

            public void executeMethod() throws Exception
            {
                FifoScheduleHandler.staticHandleFifoList(FifoProcessSchedule.this, modellToSchedule);
            }
        });
    }
    
    
    /**
     * Queues the model for the handler threads right away, with no transaction binding.
     */
    void addScheduleNotificationDirect(Reference<ProcessModell> modellToSchedule)
    {
      processActions.add(modellToSchedule);
    }

    @Override
    public void prepareSchedule(Reference<ProcessModell> processModell, boolean executeImmediately)
            throws EpiBaseException
    {	
        // May create the list first, which loads the model from the ProcessEngine service.
        FifoStateList fifoList = getOrCreateFifoList(processModell);
        fifoList.preparedProcessForRestart(executeImmediately);
    }

    /**
     * This is the key under which the per-context OpenScheduleModification is stored, so each
     * runtime context holds at most one instance.
     */
    static final String CONTEXT_NAME = OpenScheduleModification.class.getCanonicalName();

    /**
     * Gathers the models to notify within one runtime context and queues them once, when the
     * context closes; the HashSet removes duplicates, so releasing ten processes of one model in a
     * context queues that model once.
     */
    private class OpenScheduleModification extends TransactionAdapter implements ContextTransactionMember
    {

        private Set<Reference<ProcessModell>> openNotification = new HashSet<Reference<ProcessModell>>();

        public Object getContextObject()
        {
            return this;
        }

        /**
         * Nothing is queued on commit; queuing happens in close, which follows.
         */
        @Override
        public void commit() throws EpiBaseException
        {

        }

        /**
         * Emptying the set makes the following close queue nothing, so a rolled back context
         * triggers no scheduling.
         */
        @Override
        public void rollback()
        {
            openNotification.clear();
        }

        public void add(Reference<ProcessModell> processModell)
        {
            openNotification.add(processModell);
        }

        /**
         * Queues each collected model once.
         */
        @Override
        public void close()
        {
            for (Reference<ProcessModell> modellReference : openNotification)
            {
              addScheduleNotificationDirect(modellReference);
            }
        }

    }

    /**
     * Reuses the member already stored in the context, or creates and stores one, so all calls in
     * one context share a single set.
     */
    public void addScheduleNotifcationBulk(Reference<ProcessModell> processModell) throws EpiBaseException
    {
        RuntimeContext context = RuntimeContext.obtainContext();

        OpenScheduleModification member = null;
        if (context.containsContextObject(CONTEXT_NAME))
        {
            member = context.getContextObject(CONTEXT_NAME, OpenScheduleModification.class);
        }
        else
        {
            member = new OpenScheduleModification();
            context.addContextObject(CONTEXT_NAME, member);
        }

        member.add(processModell);
    }

    @Override
    public void releasePreparedSchedule(Reference<ProcessModell> processModell, String processReference)
            throws TechnicalException, EpiBaseException
    {
        // The restart data is released first, then the model is queued for a new attempt when the
        // context closes.
        FifoStateList fifoList = getOrCreateFifoList(processModell);
        fifoList.releaseRestartInformation(processReference);
        addScheduleNotifcationBulk(processModell);
    }

    @Override
    public void initialize(Reference<ProcessModell> processModell) throws EpiBaseException
    {
        getOrCreateFifoList(processModell);
    }

    @Override
    public void reInitAndResetAll(Reference<ProcessModell> processModell) throws TechnicalException
    {
        // The old list object is dropped and a new one is built from the model, so any state held
        // only in the old object is lost.
        processQueue.remove(processModell);
        getOrCreateFifoList(processModell);
    }

    @Override
    public void preAquireScheduleOnCreation(Reference<ProcessModell> processModell, String processIdentifier,
            String group) throws EpiBaseException
    {
        // Reserves a place for the process in the list before it is scheduled.
        FifoStateList fifoList = getOrCreateFifoList(processModell);
        fifoList.preAllocateScheduleDataOnCreation(processIdentifier);
    }

    @Override
    public void preAquireScheduleOnRestart(Reference<ProcessModell> processModell, String processIdentifier, 
            String groupName) throws EpiBaseException
    {
        FifoStateList fifoList = getOrCreateFifoList(processModell);
        // Same as preAquireScheduleOnCreation, but for a process being restarted.
        fifoList.preAllocateScheduleDataOnRestart(processIdentifier);
    }

    @Override
    public void scheduleOnCreation(ProcessInstance processInstance, VariableContainer processVariables,
            int clusterMode, boolean canDistribute, boolean isClusterRestart, boolean preparedOnRestart) 
    		throws EpiBaseException
    {
        FifoStateList fifoList = getOrCreateFifoList(processInstance.getProcessModell());
        // The new entry records the current time, is marked as not running, keeps the distribution
        // flag and names this node as owner.
        ProcessData processData = new ProcessData(processVariables, processInstance.getRootToken().getTokenReference(), 
                System.currentTimeMillis(), false, canDistribute, BaseNodeData.getNodeId());
        // A process prepared on restart already has a placeholder, which is unlocked instead of
        // adding a second entry.
        if (!preparedOnRestart) 
        {
            fifoList.add(processData);
        } 
        else
        {
            fifoList.unlockPreparedProcess(processData);
        }
        // During a cluster restart no attempt is triggered here.
        if (!isClusterRestart) 
        {
            addScheduleNotification(processInstance.getProcessModell());
        }
    }

    @Override
    public void scheduleOnFinish(ProcessInstance processInstance) throws EpiBaseException
    {
        FifoStateList fifoList = getOrCreateFifoList(processInstance.getProcessModell());
        // Releasing the finished process may free the head of the list, so a new attempt follows.
        fifoList.releaseProcess(processInstance.getProcessReference());
        addScheduleNotification(processInstance.getProcessModell());
    }
    
    /**
     * Starts the given entry of the list, or hands it to the cluster node that owns it or takes it
     * over.
     */
    void startExecution(FifoStateList fifoList, ProcessData processData) throws EpiBaseException 
    {
        // Applies only to persistent lists when clustering is active and the entry has an owner
        // other than this node; that node is told to serve the list, and nothing is started here.
        if (BaseNodeData.isClusterActive() && (fifoList.getQualityOfService() == QualityOfService.PERSISTENT)
                && (processData.getOwnerNode() != null) && (!processData.getOwnerNode().equals(BaseNodeData.getNodeId()))) {
            // the process belongs to another node: let that node schedule it
            ClusterService clusterService = (ClusterService) ServiceRegistry.getServiceInstance("ClusterService",
                    ClusterService.class);
            clusterService.executeNodeCommand(processData.getOwnerNode(), 
                    new NotifyFifoQueueForEntry(processData.getTokenReference().getProcessModell()), null);
            return;
        }

        logger.log(Level.INFO, "FifoProcessSchedule: Sending start signal to process instance : {0}", processData
                .getTokenReference().getProcessReference().getProcessIdentifier());

        // With global FIFO and load balancing active, a distributable persistent entry is offered
        // to the cluster first; if distribution succeeds, the entry is moved off this node and not
        // started here.
        if (BaseNodeData.isGlobalFifoActive() && BaseNodeData.isFlagLoadBalancingFifoActive()
                && (processData.isCanDistribute())
                && fifoList.getQualityOfService() == QualityOfService.PERSISTENT) 
        {
            ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine",
                    ProcessEngine.class);
            if (processEngine.distributeProcessOverClusterSynchron(processData.getTokenReference(), 
                    processData.getProcessData(), true)) {
                fifoList.moveProcessToOtherNode(processData);
                return;
            }
        }

        // Marks the entry as running only once; an entry that is already running is sent again
        // without changing the list.
        if (!processData.isRunning()) 
        {
            fifoList.switchToRunning(processData);
        }

        QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
        WorkQueueClient workQueue = null;
        // The signal carries the entry's token reference and variables; its first-signal flag,
        // creation time and priority are set before it is queued.
        ExecuteSignal signal = new ExecuteSignal(processData.getTokenReference(), processData.getProcessData(), -1);
        workQueue = queueFactory.lookupQueue(null);
        signal.lockVariables();
        signal.setFirstSignal(true);
        signal.setCreationTime(0);
        signal.setPriority(100);
        workQueue.addWorkItem(signal);

        // For a persistent queue, the first created work item in the context supplies the commit
        // decision handler; a handler that is already set is kept.
        if (workQueue.getQualityOfService() == QualityOfService.PERSISTENT)
        {
            RuntimeContext context = RuntimeContext.obtainContext();
            if (context.getCommitDecisionHandler() == null) 
            {
                context.setCommitDecisionHandler(queueFactory.getCommitFactory().createHandlerForCreatedWorkItem(signal));
            }
        }
    }

    /**
     * Copies the values while holding the monitor.
     */
    public synchronized Collection<FifoStateList> getAllFifoList()
    {
        List<FifoStateList> result = new ArrayList<FifoStateList>();
        result.addAll(this.processQueue.values());
        return result;
    }
    
    /**
     * Chooses the list class from the model: persistent models use the persistent element, where
     * the marker value selects the cluster or the local cached list depending on whether global
     * FIFO is active; volatile models use the recovery element when the volatile policy is 1 and
     * the volatile element otherwise.
     */
    private synchronized FifoStateList createAndAddFifoListForProcessModell(ProcessModell processModell)
            throws TechnicalException
    {
        FifoStateList newList;
        try
        {
            if (processModell.isPersistent())
            {
                String className = configClassPersistent.getAttribute("class");
                if (className.equals("infer.from.cluster.setting"))
                {
                    if (BaseNodeData.isGlobalFifoActive())
                    {
                        newList = new PersistentCachedFifoStateListCluster();
                    }
                    else
                    {
                        newList = new PersistentCachedFifoStateList();
                    }
                    // Only the two built-in classes get the persistent element passed in; classes
                    // loaded from configuration are handled by ClassLoaderHelper.
                    if (newList instanceof ConfigurableObject)
                    {
                        ((ConfigurableObject) newList).loadConfiguration(configClassPersistent);
                    }
                }
                else
                {
                    newList = (FifoStateList) ClassLoaderHelper.loadTypedClassFromConfiguration(
                            configClassPersistent, FifoStateList.class);
                }
            }
            else
            {
                if (processModell.getVolatilePoicy() == 1)
                {
                    newList = (FifoStateList) ClassLoaderHelper.loadTypedClassFromConfiguration(
                            configClassVolatileWithRecovery, FifoStateList.class);
                }
                else
                {
                    newList = (FifoStateList) ClassLoaderHelper.loadTypedClassFromConfiguration(
                            configClassVolatile, FifoStateList.class);
                }
            }
            // init is called once, before the list is published.
            newList.init(processModell);
        }
        catch (Exception e)
        {
            // Any failure while creating or initialising the list becomes a TechnicalException,
            // and the map is left as it was.
            throw new TechnicalException(LocalizedStringRepository
                    .get("exception.failed_to_create_fifostatelist"), e, false);
        }

        // The list is stored only after init succeeds; put replaces any entry that is already
        // there.
        processQueue.put(processModell.getReference(), newList);

        return newList;
    }

    /**
     * Returns the fifolist - creates one if no list was found.
     */
    synchronized FifoStateList getOrCreateFifoList(Reference<ProcessModell> ref) throws TechnicalException
    {
        // Both methods are synchronized on this object, so two threads cannot create two lists for
        // the same model.
        if (processQueue.containsKey(ref))
        {
            return processQueue.get(ref);
        }

        // The model is fetched from the ProcessEngine service only when no list exists yet.
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine",
                ProcessEngine.class);
        ProcessModell processModell = processEngine.getProcessModell(ref);

        return createAndAddFifoListForProcessModell(processModell);
    }

    @Override
    public void onStartup()
    {
        // Each slot gets its own thread on the shared queue; with handler="3" there are three
        // competing consumers.
        for (int i = 0; i < handler.length; i++)
        {
            handler[i] = new FifoScheduleHandler(processActions, this);
            handler[i].start();
        }
    }

    @Override
    public void onShutdown()
    {
        // The null check covers slots that were never started; shutdown waits for each thread to
        // end before the queue and the lists are cleared.
        for (int i = 0; i < handler.length; i++)
        {
            if (handler[i] != null)
            {
                handler[i].shutdown();
            }
        }
        processActions.clear();
        processQueue.clear();
    }

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        // All three mode elements are required; the first one missing raises a
        // ConfigurationException, and nothing after it is read.
        configClassPersistent = configurationElement.getChild(ELEMENT_PERSISTENT_MODE);
        if (configClassPersistent == null)
        {
            throw new ConfigurationException(LocalizedStringRepository
                    .get("exception.element_{0}_not_configured_for_schedule_strategy/fifo",
                            new Object[] { ELEMENT_PERSISTENT_MODE }));
        }

        configClassVolatile = configurationElement.getChild(ELEMENT_VOLATILE_MODE);
        if (configClassVolatile == null)
        {
            throw new ConfigurationException(LocalizedStringRepository
                    .get("exception.element_{0}_not_configured_for_schedule_strategy/fifo",
                            new Object[] { ELEMENT_VOLATILE_MODE }));
        }

        configClassVolatileWithRecovery = configurationElement.getChild(ELEMENT_VOLATILE_RECOVERY);
        if (configClassVolatileWithRecovery == null)
        {
            throw new ConfigurationException(LocalizedStringRepository
                    .get("exception.element_{0}_not_configured_for_schedule_strategy/fifo",
                            new Object[] { ELEMENT_VOLATILE_RECOVERY }));
        }

        // This class is used by getBlockedSize to count only the lists created from the volatile
        // element.
        factoryClassVolatile = ClassLoaderHelper.loadClass(configClassVolatile, FifoStateList.class);

        // Without the attribute, one handler is used; with handler="4", four are used; a value
        // that is not a number makes parseInt throw NumberFormatException.
        int handlerSize = 1;
        if (configurationElement.hasAttribute(ATTRIBUTE_HANDLER))
        {
            handlerSize = Integer.parseInt(configurationElement.getAttribute(ATTRIBUTE_HANDLER, "2"));
        }
        handler = new FifoScheduleHandler[handlerSize];
    }

    static final String ELEMENT_VOLATILE_RECOVERY = "volatile_with_recovery";

    static final String ELEMENT_PERSISTENT_MODE = "persistent";

    static final String ELEMENT_VOLATILE_MODE = "volatile";

    static final String ATTRIBUTE_MODE = "mode";

    static final String MODE_ASYNCHRON = "asynchron";

    static final String ATTRIBUTE_HANDLER = "handler";

    private Class<FifoStateList> factoryClassVolatile;

    static final String FIFO_LOCK_NAME = "PROCESSENGINE:FIFOLIST";

    static final String FIFO_LOCK_NAMESPACE = "GLOBAL";

    @Override
    public int getBlockedSize() throws EpiBaseException
    {
        // Adds up the sizes of lists that are instances of the volatile class; for volatile lists
        // of sizes 3 and 4 and a persistent list of size 5 whose class is unrelated, the result is
        // 7.
        int size = 0;
        for (FifoStateList list : processQueue.values())
        {
            if (factoryClassVolatile.isInstance(list))
            {
                size += list.size();
            }
        }
        return size;
    }

    @Override
    public void onUndeploy(ProcessModell processModell, boolean isReDeploy) throws EpiBaseException
    {
        // A list that does not exist yet is created here, so freeAll can still release that
        // model's stored data.
        boolean wasCreatedOnUndeploy = false;
        if(!processQueue.containsKey(processModell.getReference())) {
            // create the list so that freeAll can release its data
            createAndAddFifoListForProcessModell(processModell);
            wasCreatedOnUndeploy = true;
        }
        
        // The list is removed before freeAll, so lookups after this point create a new list.
        final FifoStateList fifoList = processQueue.remove(processModell.getReference());
        
        fifoList.freeAll(isReDeploy);

        // restore an already existing list on rollback
        if(!wasCreatedOnUndeploy) {
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
            {
    
                @Override
                public void rollback()
                {
                    processQueue.put(processModell.getReference(), fifoList);
                }
            });
        }
    }

    @Override
    public void onScenarioStateChange(String operation, final Reference<ProcessModell> processModell) throws EpiBaseException
    {
        // Models without a list are ignored, so no list is created here.
        if(!processQueue.containsKey(processModell)) {
            return;
        }
        final FifoStateList fifoList = processQueue.get(processModell);
        fifoList.onScenarioStateChange(operation);
        
        // On activation, the model is queued when the context closes, but only if it committed.
        if(operation.equals("OPERATION_ACTIVATE")) {
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
                @Override
                public void close()
                {
                    if(getProtocollState() == STATE_COMMITTED) {
                        addScheduleNotificationDirect(processModell);
                    }
                }
            });
        }
    }

    @Override
    public synchronized void onClusterSwitch(String clusterNode) throws EpiBaseException
    {
        // Each list is told which node switched, and each model is queued so its head is checked
        // again.
        for(Map.Entry<Reference<ProcessModell>, FifoStateList> entry : processQueue.entrySet()) {
            entry.getValue().onClusterSwitchOccured(clusterNode);
            addScheduleNotificationDirect(entry.getKey());
        }
    }

    @Override
    public void onLocalClusterSwitch() throws EpiBaseException
    {
        // Runs the cluster switch handling with this node's own id.
        onClusterSwitch(BaseNodeData.getNodeId());
    }

    @Override
    public void receivedProcessFromOtherNode(ProcessInstance processInstance) throws EpiBaseException
    {
        // May create the list first, then passes the process identifier to it.
        getOrCreateFifoList(processInstance.getProcessModell()).receivedProcessFromOtherNode(processInstance.getProcessIdentifier());
    }

}
