/*
 * Gives cluster-wide process monitoring by wrapping a local ProcessMonitoring service. Most read
 * and restart calls check a SecurityContext permission and forward to the local service. Delete,
 * abort and overview calls go to other nodes through ClusterService commands. Overview calls
 * broadcast a ProcessOverviewCommand to every node and merge the ProcessOverviewResult replies.
 * For nodes that do not reply, they fill in rows from a scenario/node cache or from -1 defaults,
 * and a daemon OverviewBackgroundComputation thread, fed by a shared job queue, can refresh those
 * rows. The thread is created in loadConfiguration, started in startupContainer and stopped in
 * shutdownContainer, so the container must call them in that order.
 */
package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.ManagedClusterService;
import emds.epi.decl.server.processengine.ProcessState;
import emds.epi.decl.server.processengine.monitor.ContentHandler;
import emds.epi.decl.server.processengine.monitor.ProcessExecutionHandler;
import emds.epi.decl.server.processengine.monitor.ProcessKPIManager;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.BusinessEventEntry;
import emds.epi.decl.server.processengine.monitor.data.BusinessKeyEntry;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.MassOperationResult;
import emds.epi.decl.server.processengine.monitor.data.MessageData;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessInfo;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessModellInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessExecutionData;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessNodeInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.processengine.ProcessRuntimeState;
import emds.epi.impl.processengine.core.ProcessMonitoringImpl;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.webservice.factory.ExportServiceMethod;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Exposes the ProcessMonitoring interface to callers while ManagedClusterService supplies the
 * local implementation through getLocalService(), built by createLocalService.
 */
public class ProcessMonitoringCluster extends ManagedClusterService<ProcessMonitoring> implements ProcessMonitoring {

    /**
     * Daemon worker that receives this instance and the job queue; it is null before
     * loadConfiguration and after shutdownContainer.
     */
    private OverviewBackgroundComputation overviewBackgroundHandler;
    /**
     * Jobs for scenario/node pairs whose overview was neither replied nor cached, shared with the
     * background handler; the queue object itself is never replaced.
     */
    private LinkedBlockingQueue<OverviewJob> waitingOverviewComputation = new LinkedBlockingQueue<>();

    
    public ProcessMonitoringCluster() {
    }

    /**
     * Creates the worker only after the base configuration is loaded, and marks it daemon so an
     * unfinished computation cannot keep the JVM alive.
     */
    @Override
    public void loadConfiguration(ConfigurationElement configurationElement)
            throws Exception {
        super.loadConfiguration(configurationElement);
        overviewBackgroundHandler = new OverviewBackgroundComputation(this, waitingOverviewComputation);
        overviewBackgroundHandler.setDaemon(true);
    }

    
    /**
     * Starts the worker created in loadConfiguration; calling this without a prior
     * loadConfiguration, or after shutdownContainer cleared the field, throws a
     * NullPointerException.
     */
    @Override
    public void startupContainer(DeploymentManager deploymentManager)
            throws EpiBaseException {
        super.startupContainer(deploymentManager);
        overviewBackgroundHandler.start();
    }

    /**
     * Stops the base container first, then the worker, and drops the reference so the next start
     * needs a fresh loadConfiguration.
     */
    @Override
    public void shutdownContainer(DeploymentManager deploymentManager)
            throws EpiBaseException {
        super.shutdownContainer(deploymentManager);
        overviewBackgroundHandler.shutdown();
        overviewBackgroundHandler = null;
    }

    /**
     * Returns the local node's KPI manager directly.
     */
    @Override
    public ProcessKPIManager getKPIManager() {
        return getLocalService().getKPIManager();
    }

    @Override
    public List<MonitorProcessInfo> getProcessInfos(ProcessFilter filterObject) throws EpiBaseException {
        // check security and just forward
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getProcessInfos(filterObject);
    }

    @Override
    public List<MonitorProcessInfo> getProcessInfosForProcessIDs(List<ProcessIdentifier> processIDs) throws EpiBaseException {
        // check security and just forward
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getProcessInfosForProcessIDs(processIDs);
    }

    
    
    @Override
    @ExportServiceMethod(parameterNames = "processID,startPos,count")
    public List<ProcessTokenInfo> getProcessTokenInfoPaged(ProcessIdentifier processID, int startPos, int count) throws EpiBaseException {
        // check security and just forward
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getProcessTokenInfoPaged(processID, startPos, count);
    }

    @Override
    public List<ProcessTokenInfo> getProcessTokenInfo(ProcessIdentifier processID) throws EpiBaseException {
        // check security and just forward
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getProcessTokenInfo( processID);
    }

    @Override
    public List<ProcessNodeInfo> getProcessModellInfo(ScenarioIdentifier scenario, String processModell, String version) throws EpiBaseException {
        // check security and just forward
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getProcessModellInfo(scenario, processModell, version);
    }

    @Override
    public List<MonitorProcessModellInfo> getProcessModellsForScenario(ScenarioIdentifier scenarioID) throws EpiBaseException {
        // check security and just forward
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getProcessModellsForScenario(scenarioID);
    }

    /**
     * Log data is removed only through the local service, with no cluster dispatch.
     */
    @Override
    public void deleteProcessLogData(List<ProcessIdentifier> processIDs) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        getLocalService().deleteProcessLogData(processIDs);
    }

    /**
     * Each process is deleted on the node that owns it, one cluster command per ID, even when that
     * node is the local one.
     */
    @Override
    public void deleteProcessInstance(List<ProcessIdentifier> processIDs) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        for (ProcessIdentifier processID : processIDs) {
            // retrieve the target node information.... 
            MonitorProcessInfo currentInfo = getLocalService().getProcessInfosForProcess(processID);
            // The command carries a single-element list so each process is addressed to its own
            // target node.
            List<ProcessIdentifier> command = new ArrayList<>();
            command.add(processID);
            clusterService.executeNodeCommand(currentInfo.getTargetNode(), new ProcessMonitorCommand(command, ProcessMonitorCommand.COMMAND_DELETE), null);
        }
    }

    /**
     * The whole mass delete runs on the node named by the caller, and that node's reply is cast to
     * MassOperationResult. The three variants below differ only in the command constant they send.
     */
    @Override
    public MassOperationResult deleteAllProcessInstances(String clusterNode, ScenarioIdentifier scenarioID, int state) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        return (MassOperationResult) clusterService.executeNodeCommand(clusterNode, new ProcessMonitorCommandWithMassResult(scenarioID, state, ProcessMonitorCommandWithMassResult.COMMAND_DELETE_BY_STATE), null);

    }

    @Override
    public MassOperationResult deleteAllProcessInstancesThread(String clusterNode, ScenarioIdentifier scenarioID, int state) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        return (MassOperationResult) clusterService.executeNodeCommand(clusterNode, new ProcessMonitorCommandWithMassResult(scenarioID, state, ProcessMonitorCommandWithMassResult.COMMAND_DELETE_BY_STATE_THREAD), null);

    }

    @Override
    public MassOperationResult deleteAllProcessInstancesResultThread(String clusterNode, ScenarioIdentifier scenarioID, int state) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        return (MassOperationResult) clusterService.executeNodeCommand(clusterNode, new ProcessMonitorCommandWithMassResult(scenarioID, state, ProcessMonitorCommandWithMassResult.COMMAND_DELETE_RESULT_BY_STATE_THREAD), null);

    }

    /**
     * Sends the cancel constant for a threaded delete by state to the given node; scenario and
     * state are passed as for the start call.
     */
    @Override
    public MassOperationResult cancelDeleteAllProcessInstancesThread(String clusterNode, ScenarioIdentifier scenarioID, int state) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        return (MassOperationResult) clusterService.executeNodeCommand(clusterNode, new ProcessMonitorCommandWithMassResult(scenarioID, state, ProcessMonitorCommandWithMassResult.COMMAND_CANCEL_DELETE_BY_STATE_THREAD), null);
    }

    
    /**
     * Groups process IDs by owning node, using the local node ID when an identifier carries none.
     * For example, with local node n0, IDs A@n1, B@null and C@n1 give {n1:[A,C], n0:[B]}. Order
     * within each list follows the input; an empty input gives an empty map.
     */
    private Map<String, List<ProcessIdentifier>> filterByNodes( List<ProcessIdentifier> processID) throws EpiBaseException {
        Map<String, List<ProcessIdentifier>> idMap = new HashMap<>();
        List<ProcessIdentifier> currentList = null;
        for (ProcessIdentifier identifier : processID) {
            String node = identifier.getNode();
            if (node == null) {
                node = BaseNodeData.getNodeId();
            }
            // Reuses the list already stored for this node, otherwise creates and registers one,
            // so each node maps to exactly one list.
            if (idMap.containsKey(node)) {
                currentList = idMap.get(node);
            } else {
                currentList = new ArrayList<>();
                idMap.put(node, currentList);
            }
            currentList.add(identifier);
        }
        return idMap;
    }

    /**
     * Aborts are batched per node: the local batch goes straight to the local service, and every
     * other batch travels as one ProcessMonitorCommand.
     */
    @Override
    public void abortProcessInstance(List<ProcessIdentifier> processID) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        // for each process we have to identify the process owner node and delegate this towards the target.
        Map<String, List<ProcessIdentifier>>  nodeCommands = filterByNodes(processID);
        for (String node : nodeCommands.keySet()) {
            List<ProcessIdentifier> commands = nodeCommands.get(node);
            // Comparing with the local node ID avoids a cluster round trip for processes owned
            // here.
            if (node.equals(BaseNodeData.getNodeId())) {
                getLocalService().abortProcessInstance(commands);
            } else {
                clusterService.executeNodeCommand(node, new ProcessMonitorCommand(commands, ProcessMonitorCommand.COMMAND_ABORT), null);
            }
        }
    }

    /**
     * Runs a mass abort by scenario and state on the named node. The two thread variants and the
     * cancel call below use the same pattern with other command constants.
     */
    @Override
    public MassOperationResult abortAllProcessInstances(String clusterNode, ScenarioIdentifier scenarioID, int state) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        return (MassOperationResult) clusterService.executeNodeCommand(clusterNode, new ProcessMonitorCommandWithMassResult(scenarioID, state, ProcessMonitorCommandWithMassResult.COMMAND_ABORT_BY_STATE), null);
    }

    @Override
    public MassOperationResult abortAllProcessInstancesThread(String clusterNode, ScenarioIdentifier scenarioID, int state) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        return (MassOperationResult) clusterService.executeNodeCommand(clusterNode, new ProcessMonitorCommandWithMassResult(scenarioID, state, ProcessMonitorCommandWithMassResult.COMMAND_ABORT_BY_STATE_THREAD), null);
    }

    @Override
    public MassOperationResult abortAllProcessInstancesResultThread(String clusterNode, ScenarioIdentifier scenarioID, int state) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        return (MassOperationResult) clusterService.executeNodeCommand(clusterNode, new ProcessMonitorCommandWithMassResult(scenarioID, state, ProcessMonitorCommandWithMassResult.COMMAND_ABORT_RESULT_BY_STATE_THREAD), null);
    }

    @Override
    public MassOperationResult cancelAbortAllProcessInstancesThread(String clusterNode, ScenarioIdentifier scenarioID, int state) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        return (MassOperationResult) clusterService.executeNodeCommand(clusterNode, new ProcessMonitorCommandWithMassResult(scenarioID, state, ProcessMonitorCommandWithMassResult.COMMAND_CANCEL_ABORT_BY_STATE_THREAD), null);
    }

    /**
     * Builds the overview for all scenarios across the cluster. Replying nodes supply their own
     * rows. Every cluster node that sent no ProcessOverviewResult gets one row per known scenario,
     * taken from the cache or a -1 default.
     */
    @Override
    public List<ProcessOverviewInfo> getCumulatedInfo() throws EpiBaseException 

    {
        // check security and just forward
        SecurityContext.checkUserPermission("MonitorProcess");
        // A runtime context is opened because the default path reads scenarios through the
        // PersistenceService, and invalidateCacheForNode can register members on the current
        // context.
        RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true);
        ProcessOverviewCommand command = new ProcessOverviewCommand("getCumulatedInfo", null);
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        List<ProcessOverviewInfo> result = new ArrayList<>();
        Set<String> validResult = new HashSet<>();
        try {
            // Keys of the returned map are node identifiers; a value that is not a
            // ProcessOverviewResult, such as an error reply, is treated as no reply.
            Map<String, Serializable> clustResult = clusterService.executeClusterCommand(command, null);
            for (Map.Entry<String, Serializable> entry : clustResult.entrySet()) {
                if (entry.getValue() instanceof ProcessOverviewResult) {
                    ProcessOverviewResult overviewResult = (ProcessOverviewResult) entry.getValue();
                    result.addAll(overviewResult.getResult());
                    // A fresh reply supersedes any cached row for the same scenario and node, so
                    // those cache entries are dropped.
                    invalidateCacheForEntry( overviewResult.getResult());
                    validResult.add(entry.getKey());
                }
            }
            // dummy entries for the nodes which did not reply!
            for (String node : clusterService.getClusterNodes()) {
                if (!validResult.contains(node)) {
                    createDefaultForAllScenario(node, result);
                }
            }
            // On an EpiBaseException the context is rolled back, and the rows collected so far are
            // still returned.
            contextHandle.commit();
        } catch (EpiBaseException e) {
             contextHandle.rollback();
        } finally {
            contextHandle.close();
        }
        return result;
    }

    // the key is a composite of scenario and nodeID on which the result is valid... 
    private Map<String, ProcessOverviewInfo> cachedClusterResults = new HashMap<>(); 
    
    /**
     * Builds the composite cache key, e.g. scenario S1 on node n2 gives "S1/n2".
     */
    private String getCacheKey( String scenario, String node) {
        return scenario + "/" + node;
    }
    
    /**
     * Removes the cached row for each supplied entry, keyed by its scenario name and node ID; a
     * missing key is simply ignored.
     */
    private void invalidateCacheForEntry(List<ProcessOverviewInfo> entries) {
        synchronized (cachedClusterResults) {
            for (ProcessOverviewInfo entry : entries) {
                cachedClusterResults.remove(getCacheKey(entry.getScenarioID().getScenario(), entry.getNodeId()));
            }
        }
    }
    
    /**
     * Removal is deferred: a TransactionAdapter registered on the current runtime context clears
     * the node's entries when that context closes, so a context must be active when this is
     * called.
     */
    private void invalidateCacheForNode(final String node) {
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

            @Override
            public void close() {
                
                // Matching keys are collected first and removed afterwards, because removing while
                // iterating the key set would throw ConcurrentModificationException.
                List<String> keyToDel = new ArrayList<>();
                synchronized (cachedClusterResults) {
                    for (String key : cachedClusterResults.keySet()) {
                        // Matching on the "/" + node suffix removes every scenario cached for that
                        // node, e.g. "S1/n2" and "S2/n2" for node n2.
                        if (key.endsWith("/" + node)) {
                            keyToDel.add(key);
                        }
                    }
                    for (String key : keyToDel) {
                        cachedClusterResults.remove(key);
                    }
                }
            }
        });
        
    }
    
    /**
     * Builds a placeholder row with -1 in every counter, which sets it apart from a real zero
     * count, and copies the scenario's identifier, name and groups with state 0.
     */
    public ProcessOverviewInfo getDefaultOverview(String nodeIdentifier, ScenarioInfo scenario) {
      ProcessOverviewInfo processInfo = new ProcessOverviewInfo();
          processInfo.setAbortedProcesses(-1);
          processInfo.setFinishedProcesses(-1);
          processInfo.setWarningProcesses(-1);
          processInfo.setNodeId(nodeIdentifier);
          processInfo.setPausedProcesses(-1);
          processInfo.setRunningProcesses(-1);
          processInfo.setScenarioID(new ScenarioIdentifier(scenario.getScenarioIdentifier()));
          processInfo.setScenarioName(scenario.getName());
          processInfo.setState(0);
          processInfo.setGroups(scenario.getGroups());
          return processInfo;
    }
    
    
    /**
     * Stores a computed row under the given key. The key must be the composite "scenario/node"
     * form from getCacheKey, or lookups in getProcessOverviewForNode will never find it.
     */
    public void assignScenarioResult(String scenario,ProcessOverviewInfo processInfo) {
        synchronized (cachedClusterResults) {
            cachedClusterResults.put(scenario, processInfo);
        }
    }
    
    /**
     * Checks presence of the exact composite key under the map lock.
     */
    public boolean isCachedValueAvailabe(String scenarioKey) {
        synchronized( cachedClusterResults) {
            return cachedClusterResults.containsKey(scenarioKey);
        }  
    }
    
    
    /**
     * Returns the cached row when one exists; otherwise it may queue a background job and returns
     * a -1 default for now, so the first call for a pair never waits for a computation.
     */
    private ProcessOverviewInfo getProcessOverviewForNode(String node, ScenarioInfo scenario) throws EpiBaseException, RuntimeException {
        // This key uses the ScenarioInfo identifier, so stored rows must be keyed the same way to
        // be found.
        String key = getCacheKey(scenario.getScenarioIdentifier(), node);
        synchronized( cachedClusterResults) {
            if (cachedClusterResults.containsKey(key)) {
                return (ProcessOverviewInfo) cachedClusterResults.get(key);
            }
        }    
        // background computation is only queued when enabled in the configuration
        EnvironmentSettingsService environmentSettingsService = ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
        // The setting defaults to "false", so without it no job is queued and unreplied nodes keep
        // showing defaults.
        String computeOverview = environmentSettingsService.getParameterValueWithDefault("runtime.cluster.compute.overview", "false");
        // Any casing of "true" enables queuing; any other value, including an empty one, leaves it
        // off.
        if (computeOverview != null && computeOverview.equalsIgnoreCase("true")) {
            OverviewJob job = new OverviewJob(node, scenario, key);
            // The contains check relies on OverviewJob equality, so an equal job is not queued
            // twice while one is still waiting.
            if (!waitingOverviewComputation.contains(job)) {
               waitingOverviewComputation.add(job);
            }
        }
        return getDefaultOverview(node, scenario);
    }
    
    
    /**
     * Adds one row per scenario known to the persistence service; with no scenarios nothing is
     * added for the node.
     */
    private void createDefaultForAllScenario(String node,  List<ProcessOverviewInfo> result ) throws EpiBaseException {
        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        for (ScenarioInfo info : persistenceService.getScenarios()) {
           result.add(getProcessOverviewForNode(node, info)); 
        }
    }
    
    /**
     * Looks up the ScenarioInfo by the identifier's scenario name and adds a single row for that
     * node.
     */
    private void createDefaultForScenario(String node, ScenarioIdentifier scenarioIdentifier, List<ProcessOverviewInfo> result) throws EpiBaseException {
        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
           ScenarioInfo info = persistenceService.getScenarioInfo(scenarioIdentifier.getScenario());
           result.add(getProcessOverviewForNode(node, info)); 
    }
    
    
    /**
     * Same merge as getCumulatedInfo, restricted to the given scenarios: the command carries the
     * list, and each non-replying node gets one row per requested scenario.
     */
    @Override
    public List<ProcessOverviewInfo> getCumulatedInfoForScenarios( List<ScenarioIdentifier> scenarios) throws EpiBaseException {
        // check security and just forward
        SecurityContext.checkUserPermission("MonitorProcess");
        RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true);
        ProcessOverviewCommand command = new ProcessOverviewCommand("getCumulatedInfoForScenarios", scenarios);
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        List<ProcessOverviewInfo> result = new ArrayList<>();
        // Records which nodes replied with a usable result, so only the others receive default
        // rows.
        Set<String> validResult = new HashSet<>();;
        try {
            Map<String, Serializable> clustResult = clusterService.executeClusterCommand(command, null);
            for (Map.Entry<String, Serializable> entry : clustResult.entrySet()) {
                if (entry.getValue() instanceof ProcessOverviewResult) {
                    ProcessOverviewResult overviewResult = (ProcessOverviewResult) entry.getValue();
                    result.addAll(overviewResult.getResult());
                    invalidateCacheForEntry( overviewResult.getResult());
                    validResult.add(entry.getKey());
                }
            }
            // generate default
            for (String node : clusterService.getClusterNodes()) {
                if (!validResult.contains(node)) {
                    // With an empty scenario list, a silent node contributes no rows at all.
                    for (ScenarioIdentifier scenarioIdent  : scenarios) {
                        createDefaultForScenario(node, scenarioIdent, result);
                    }
                }
            }
            // Rolls back on an EpiBaseException and returns the rows gathered before the failure.
            contextHandle.commit();
        } catch (EpiBaseException e) {
             contextHandle.rollback();
        } finally {
            contextHandle.close();
        }
        return result;
    }

    @Override
    public List<String> getAllBusinessKeys(ScenarioIdentifier scenarioID) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getAllBusinessKeys(scenarioID);
    }

    /**
     * Restarts run through the local service under the RestartProcess permission.
     */
    @Override
    public void restartProcessInstances(List<ProcessIdentifier> processIDs) throws EpiBaseException {
        SecurityContext.checkUserPermission("RestartProcess");
        getLocalService().restartProcessInstances(processIDs);
    }

    @Override
    public void restartProcessInstance(ProcessIdentifier processID, LocalVariablesResult data) throws EpiBaseException {
        SecurityContext.checkUserPermission("RestartProcess");
        getLocalService().restartProcessInstance(processID, data);
    }

    @Override
    public void deleteProcessExecutionData(List<ProcessExecutionData> data) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        getLocalService().deleteProcessExecutionData(data);
    }

    @Override
    public List<ProcessExecutionData> getProcessExecutionData(ScenarioIdentifier scenarioID) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getProcessExecutionData(scenarioID);
    }

    @Override
    public int getProcessInfoCount(ProcessFilter filterObject) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getProcessInfoCount(filterObject);
    }

    @Override
    public LazyMonitorProcessData getProcessInfosLazy(ProcessFilter filterObject, LazyDataFilter dataFilter, int size, int start) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getProcessInfosLazy(filterObject, dataFilter, size, start);
    }

    /**
     * maxFetchSize is passed unchanged to the local service, which enforces it.
     */
    @Override
    public List<ProcessIdentifier> getAllProcessIDSForProcessState(ScenarioIdentifier scenarioID, int state, int maxFetchSize) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getAllProcessIDSForProcessState(scenarioID, state, maxFetchSize);
    }

    /**
     * Delegates straight to the local service, returning the process model image bytes.
     */
    @Override
    public byte[] getProcessImage(ScenarioIdentifier scenario, String processModell, String version) throws EpiBaseException {
        return getLocalService().getProcessImage(scenario, processModell, version);
    }

    /**
     * Streams message content into the caller's stream up to the given limit, returning the local
     * service's boolean result.
     */
    @Override
    public boolean getMessageData(String messageIdentifier, OutputStream out, ContentHandler handler, long limit) throws EpiBaseException {
        SecurityContext.checkUserPermission("ShowMessageData");
        return getLocalService().getMessageData(messageIdentifier, out, handler, limit);
    }

    @Override
    public MessageData getMessageDataWithLimit(String messageIdentifier, long limit) throws EpiBaseException {
        SecurityContext.checkUserPermission("ShowMessageData");
        return getLocalService().getMessageDataWithLimit(messageIdentifier, limit);
    }

    @Override
    public MessageData getMessageData(String messageIdentifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("ShowMessageData");
        return getLocalService().getMessageData(messageIdentifier);
    }

    @Override
    public MonitorProcessInfo getProcessInfosForProcess(ProcessIdentifier processIdentifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getProcessInfosForProcess(processIdentifier);
    }

    /**
     * Delegates to the local service directly.
     */
    @Override
    public ProcessRuntimeState getProcessRuntimeState(ProcessIdentifier processIdentifier) throws EpiBaseException {
        return getLocalService().getProcessRuntimeState(processIdentifier);
    }

    @Override
    public List<BusinessKeyEntry> getBusinessKeys(ProcessIdentifier processIdentifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getBusinessKeys(processIdentifier);
    }

    @Override
    public Map<String, String> getMessageProperties(String messageIdentifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("ShowMessageData");
        return getLocalService().getMessageProperties(messageIdentifier);
    }

    /**
     * Sums each node's counters into one total; for example, running counts 3 and 5 from two nodes
     * give 8. The state, node and scenario fields of the result are left at their defaults.
     */
    @Override
    public ProcessOverviewInfo getOverallProcessState() throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");
        ProcessOverviewCommand command = new ProcessOverviewCommand("getOverallProcessState", null);
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        ProcessOverviewInfo result = new ProcessOverviewInfo();
        // Unlike the other overview calls, this has no runtime context or cache fallback: silent
        // nodes simply add nothing, and an EpiBaseException from the cluster call reaches the
        // caller.
        Map<String, Serializable> clustResult = clusterService.executeClusterCommand(command, null);
        int runningProcesses=0;
        int finishedProcesses=0;
        int abortedProcesses=0;
        int warningProcesses=0;
        int pausedProcesses=0;
        for (Serializable value : clustResult.values()) {
            if (value instanceof ProcessOverviewResult) {
                ProcessOverviewResult overviewResult = (ProcessOverviewResult) value;
                // add the relevant data
                runningProcesses += (overviewResult.getResult().get(0)).getRunningProcesses();
                finishedProcesses += (overviewResult.getResult().get(0)).getFinishedProcesses();
                abortedProcesses += (overviewResult.getResult().get(0)).getAbortedProcesses();
                warningProcesses += (overviewResult.getResult().get(0)).getWarningProcesses();
                pausedProcesses += (overviewResult.getResult().get(0)).getPausedProcesses();
                        
            }
        }
        result.setAbortedProcesses(abortedProcesses);
        result.setFinishedProcesses(finishedProcesses);
        result.setWarningProcesses(warningProcesses);
        result.setRunningProcesses(runningProcesses);
        result.setPausedProcesses(pausedProcesses);
        return result;
    }

    @Override
    public List<BusinessEventEntry> getBusinessEvents(ProcessIdentifier processIdentifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getBusinessEvents(processIdentifier);
    }

    @Override
    public List<String> getAllBusinessKeyValues(String businessKey, String value) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");
        return getLocalService().getAllBusinessKeyValues(businessKey, value);
    }

    @Override
    public LocalVariablesResult getProcessStartState(ProcessIdentifier processID) throws EpiBaseException {
        SecurityContext.checkUserPermission("RestartProcess");
        return getLocalService().getProcessStartState(processID);
    }

    /**
     * Supplies the local implementation that every forwarded call reaches through
     * getLocalService().
     */
    @Override
    protected ProcessMonitoring createLocalService() {
        return new ProcessMonitoringImpl();
    }

    /**
     * The base class handles the action first; a CLUSTERSWITCH then schedules removal of all
     * cached rows for the target node, because that node's figures may no longer be valid.
     */
    @Override
    public void onExtendedCommand(String action, Map<String, Object> details, DeploymentManager deploymentManager)
            throws EpiBaseException {
        super.onExtendedCommand(action, details, deploymentManager);
        if (action.equals("CLUSTERSWITCH")) {
            // Nodes switch... remove outdated values from the cache
            invalidateCacheForNode((String) details.get("CLUSTER.TARGET.NODE"));
        }
    }

    /**
     * Cleanup is delegated to the local service, which returns its count.
     */
    @Override
    public int cleanupProcessInformation(List<ProcessState> processToDelete) throws EpiBaseException {
        return getLocalService().cleanupProcessInformation(processToDelete);
    }

    @Override
    public boolean isKpiDirty() {
       return getLocalService().isKpiDirty();
    }

    @Override
    public ProcessExecutionHandler getExecutionHandler() {
        return getLocalService().getExecutionHandler();
    }

    /**
     * Sends the rebuild command to every node and ignores their replies, so per-node failures are
     * not reported here.
     */
    @Override
    @ExportServiceMethod(parameterNames = "")
    public void rebuildProcessOverview() throws EpiBaseException 
    {
        ProcessRebuildStatistic command = new ProcessRebuildStatistic();
        ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        clusterService.executeClusterCommand(command, null);
    }

    /**
     * Forwards the scenario identifier string to the local service.
     */
    @Override
    public void startCompletelyUnDeployed(String scenarioIdentifier) throws EpiBaseException {
        getLocalService().startCompletelyUnDeployed(scenarioIdentifier);
    }
    
    
}
