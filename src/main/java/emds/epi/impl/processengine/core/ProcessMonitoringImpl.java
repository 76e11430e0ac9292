/*
 * Answers monitoring queries about process instances and scenarios, and runs the abort, delete,
 * restart, housekeeping and cluster-switch operations behind them. Most queries run JDBC
 * statements from SQLStatementRepository, whose "#(ADDITIONAL_WHERE)#" placeholder is replaced
 * with generated WHERE text; Hibernate is also used, and overview counts come from the KPI manager
 * and handler. loadConfiguration must run first, since it sets kpiHandler, kpiManager and the
 * image format that most methods rely on. Two in-memory caches are shared: businessKeyMap, from
 * scenario id to business key names, and processDiagrammCache, from versioned model reference to
 * rendered image. Most public methods check a user permission, then open a RuntimeContext that
 * they commit or roll back and always close.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.modell.VersionedReference;
import emds.epi.decl.modell.process.EventStart;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ScenarioInfoService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.documentation.DocumentationService;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.ProcessState;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.monitor.ContentHandler;
import emds.epi.decl.server.processengine.monitor.ProcessExecutionHandler;
import emds.epi.decl.server.processengine.monitor.ProcessKPIManager;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.ProcessRecovery;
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
import emds.epi.decl.server.processengine.monitor.data.ProcessVariable;
import emds.epi.decl.server.processengine.monitor.data.Value;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.UserPrincipal;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.ProcessRecoveryIFImpl;
import emds.epi.impl.processengine.ProcessRuntimeState;
import emds.epi.impl.processengine.core.monitor.FullProcessTokenReader;
import emds.epi.impl.processengine.core.monitor.PagedProcessTokenReader;
import emds.epi.impl.processengine.kpi.ProcessKpiHandler;
import emds.epi.impl.processengine.lifecycle.LifeCycleJobUnDeployProcessMonitoring;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.BulkDeletionStatement;
import emds.util.jdbc.BulkDeletionStatementPrepared;
import emds.util.type.Parameter;
import emds.webservice.factory.ExportServiceMethod;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * This is the implementation class of {@link ProcessMonitoring}
 *
 */
public class ProcessMonitoringImpl extends ManagedServiceBase implements ProcessMonitoring, ManagedService {
    /**
     * System logger
     */
    private static Logger logger = Logger.getLogger("emds.runtime");

    /**
     * Format of the process image delivered by {@link #getProcessImage(ScenarioIdentifier, Reference, String)}. This
     * format is taken from the configuration
     */
    private String format = null;

    /**
     * Reference to {@link ProcessRecovery} instance returned when getting the
     * recovery manager
     */
    private ProcessRecovery processRecovery = new ProcessRecoveryImpl();

    /**
     * Cache for the process diagramms
     */
    private Map<VersionedReference<ProcessModell>, byte[]> processDiagrammCache = new HashMap<>();

    /**
     * KPI manager used by the implementation
     */
    private ProcessKPIManager kpiManager = null;

    /**
     * KPI handler used by some of the methods here
     */
    private ProcessKpiHandler kpiHandler = null;

    /**
     * When set, KPIs are recalculated on startup. It is set on shutdown
     * when the cluster mode is active
     */
    private boolean needInitOnStartup = false;
    /**
     * manager for generating queries and query handling
     */
    private ProcessMonitoryQueryManager queryManager = new ProcessMonitoryQueryManager();

    /**
     * size of mass operation
     */
    private int massOperationBlockSize;

    /**
     * SELECT statement to read some process data for a given criteria filter
     */
    final static String SELECT_PROCESS_INFO = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SELECT_PROCESS_INFO");//$NON-NLS-1$

    /**
     * SELECT statement to get process ids filtered by scenario id, node id and process state
     */
    final static String SELECT_PROCESS_IDS = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SELECT_PROCESS_IDS");//$NON-NLS-1$
    //related to above:
    final static String SELECT_ALL_PROCESS_IDS = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SELECT_ALL_PROCESS_IDS");//$NON-NLS-1$

    /**
     * SELECT statement counting all the matching process records for a given criteria filter
     */
    final static String SELECT_PROCESS_INFO_COUNT = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SELECT_PROCESS_INFO_COUNT");//$NON-NLS-1$

    /**
     * SQL statement to delete the process state info from database
     */
    final static String SQL_DELETE_PROCESS = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_DELETE_PROCESS");//$NON-NLS-1$

    /**
     * SQL statement for state delete
     */
    final static String SQL_DELETE_PROCESS_STATE = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_DELETE_PROCESS_STATE");//$NON-NLS-1$

    /**
     * DELETE statement for process tokens
     */
    final static String SQL_DELETE_TOKEN = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_DELETE_TOKEN");//$NON-NLS-1$

    /**
     * DELETE statement for process variables
     */
    final static String SQL_DELETE_PROCESS_VARS = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_DELETE_PROCESS_VARS");//$NON-NLS-1$

    /**
     * DELETE statement for process local variables
     */
    final static String SQL_DELETE_LOCAL_VARS = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_DELETE_LOCAL_VARS");//$NON-NLS-1$

    /**
     * DELETE statement for state tables
     */
    final static String SQL_DELETE_RUNTIME_STATE = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_DELETE_RUNTIME_STATE");//$NON-NLS-1$

    /**
     * DELETE statement for business keys
     */
    final static String SQL_DELETE_BUSINESS_KEYS = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_DELETE_BUSINESS_KEYS");//$NON-NLS-1$

    /**
     * Statement text loaded from the SQL statement repository when the class is initialized, under
     * the key that ends in the constant's own name, like the other statements above.
     */
    final static String SQL_DELETE_PROCESS_BUSINESS_KEYS = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_DELETE_PROCESS_BUSINESS_KEYS");//$NON-NLS-1$

    /**
     * delete business event entries
     */
    final static String SQL_DELETE_BUS_EVENT = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_DELETE_BUS_EVENT");//$NON-NLS-1$

    /**
     * query bus event entries
     */
    private static final String SQL_SELECT_BUS_EVENT = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_SELECT_BUS_EVENT");//$NON-NLS-1$

    /**
     * Delete statement for delete process execution data
     */
    final static String SQL_DELETE_PROCESS_EXECUTION = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_DELETE_PROCESS_EXECUTION");//$NON-NLS-1$

    /**
     * set delete flag
     */
    final static String SQL_SET_DELETE_FALG = "update ORC_PROCESS_STATE set PRS_DELETED = 1 where PRS_SCENARIO_ID = ?";

    /**
     * Statement to select cumulated process info counts (success, fail, running etc.)
     */
    final static String SQL_GET_CUM_INFO = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_GET_CUM_INFO");//$NON-NLS-1$

    /**
     * Statement to get all business key values for a keyname
     */
    final static String SQL_GET_BUSINESSKEYVALUES = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_GET_BUSINESSKEYVALUES");//$NON-NLS-1$

    /**
     * DELETE statement for process performace data
     */
    final static String SQL_DELETE_PERFORMANCEDATA = SQLStatementRepository
            .get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_DELETE_PERFORMANCEDATA");//$NON-NLS-1$

    /**
     * Used only by onClusterSwitch, which binds two string parameters: the local node id first and
     * the node being taken over second.
     */
    final static String SQL_UPDATE_PROCESS_STATE =
            SQLStatementRepository.get("emds.epi.impl.processengine.core.processmonitoringimpl.SQL_UPDATE_PROCESS_STATE"); //$NON-NLS-1$

    /**
     * Name of element that hosts or parametrizes the process picture
     */
    final static String ELEMENT_PICTURE_PATH = "picturepath"; //$NON-NLS-1$

    /**
     * Name of the name attribute
     */
    final static String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$

    /**
     * Name of attribute containing the format of the image
     */
    final static String ATTRIBUTE_FORMAT = "format"; //$NON-NLS-1$

    /**
     * hosts kpi manager
     */
    final static String ELEMENT_KPI_MANAGER = "kpimanager"; //$NON-NLS-1$


    /**
     * parameter group for mass operation
     */
    final static String PARAMETER_GROUP_MASS_OPERATION = "MassOperation";

    /**
     * parameter delete
     */
    final static String PARAM_MASS_DELETE = "MASS.DELETE";

    /**
     * parameter abort
     */
    final static String PARAM_MASS_ABORT = "MASS.ABORT";

    /**
     * Returns the manager taken from the KPI handler in loadConfiguration; it is null until that
     * method has run.
     */
    @Override
    public ProcessKPIManager getKPIManager() {
        return kpiManager;
    }

    /**
     * @return execution monitor
     */
    @Override
    public ProcessExecutionHandler getExecutionHandler() {
        // Delegates to the KPI handler, so calling it before loadConfiguration raises a
        // NullPointerException.
        return kpiHandler.getExecutionHandler();
    }

    /**
     * Maps a scenario's unique identifier to the business key names declared in any historic
     * version of its process models. buildBusinessKeyCache and activateScenario replace the whole
     * map with a newly built one. addBusinessKeys extends the stored list in place, and
     * startCompletelyUnDeployed removes the scenario's entry.
     */
    private Map<String, List<String>> businessKeyMap = new HashMap<>();

    /*
     * helper private method for analysing business keys
     */
    private List<String> analyseBusinessKeysForScenario(String scenarioID, String version) throws EpiBaseException {
        // Loads every process model of one scenario version through the persistence provider and
        // gathers their business key parameter names. The HashSet drops duplicates: models
        // declaring [orderId, customer] and [orderId] give two names, in no defined order.
        PersistenceService persistenceService = ((PersistenceService) ServiceRegistry
                .getServiceInstance("PersistenceService", PersistenceService.class));
        PersistenceProvider<ProcessModell> processModellProv = persistenceService.getPersistenceProvider(ProcessModell.class);
        Set<String> keys = new HashSet<>();
        for (ProcessModell processModell : processModellProv.loadScenarioElements(scenarioID, version)) {
            List<Parameter> params = processModell.getBusinessKeys();
            if (params != null) {
                for (Parameter param : params) {
                    keys.add(param.getName());
                }
            }
        }
        return new ArrayList<>(keys);
    }

    /*
     * cache fill helper private for single scenario
     */
    private void buildBusinessKeyCacheForScenario(String scenarioIdentifier, Map<String, List<String>> bkMap) throws EpiBaseException {
        PersistenceService persistenceService = ((PersistenceService) ServiceRegistry
                .getServiceInstance("PersistenceService", PersistenceService.class));
        // Unites the keys of every historic version, so a key declared only in an older version
        // still appears in the scenario's list.
        List<ScenarioInfo> historyVersion = persistenceService.getScenarioHistory(scenarioIdentifier);
        Set<String> keySet = new HashSet<>();
        for (ScenarioInfo history : historyVersion) {
            List<String> tempList = analyseBusinessKeysForScenario(history.getScenarioIdentifier(), history.getVersion());
            keySet.addAll(tempList);
        }
        bkMap.put(scenarioIdentifier, new ArrayList<>(keySet));
    }

    /*
     * build business key cache for all scenarios private. This could be lengthy
     */
    private void buildBusinessKeyCache() throws EpiBaseException {
        // The new map is filled completely before being assigned to the field. Readers see either
        // the old map or the finished new one, and an exception part way through leaves the old
        // map in place.
        Map<String, List<String>> bkMap = new HashMap<>();
        PersistenceService persistenceService = ((PersistenceService) ServiceRegistry
                .getServiceInstance("PersistenceService", PersistenceService.class));
        for (ScenarioInfo info : persistenceService.getScenarios()) {
            buildBusinessKeyCacheForScenario(info.getScenarioIdentifier(), bkMap);
        }
        // immediately adjust
        businessKeyMap = bkMap;
    }

    @Override
    public List<String> getAllBusinessKeys(ScenarioIdentifier scenarioID) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true);
        List<String> businessKeys = null;
        try {
            // With a scenario, the cached list itself is returned and sorted in place. For an
            // unknown scenario get returns null, and the sort then raises a NullPointerException,
            // which the catch wraps into a TechnicalException.
            if (scenarioID != null) {
                businessKeys = this.businessKeyMap.get(scenarioID.getUniqueIdent());
            } else {
                // Without a scenario, the keys of all scenarios are merged through a set, so a key
                // used by several scenarios appears only once.
                Set<String> result = new HashSet<>();
                for (List<String> val : this.businessKeyMap.values()) {
                    result.addAll(val);
                }
                businessKeys = new ArrayList<>(result);
            }
            Collections.sort(businessKeys);
            return businessKeys;
        } catch (Exception e) {
            contextHandle.rollback();
            throw new TechnicalException(e, true);
        } finally {
            contextHandle.close();
        }
    }

    @Override
    public List<String> getAllBusinessKeyValues(String businessKey, String value) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        // The loop tests next() before the size, so reading stops after 20 values even when more
        // rows match.
        int count = 20;// maximum number of values returned
        RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true);
        Connection connection = null;
        ResultSet resSet = null;
        PreparedStatement statement = null;
        List<String> result = null;
        try {
            connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            statement = connection.prepareStatement(SQL_GET_BUSINESSKEYVALUES, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            statement.setString(1, businessKey);
            // Builds a prefix pattern: a null value becomes "%", "ord" becomes "ord%", and "ord%"
            // is used unchanged because it already ends with the wildcard.
            String searchCriteria = value == null ? "" : value; //$NON-NLS-1$
            if (!searchCriteria.endsWith("%")) {//$NON-NLS-1$
                searchCriteria += "%";//$NON-NLS-1$
            }
            statement.setString(2, searchCriteria);
            resSet = statement.executeQuery();
            result = new ArrayList<>();
            while (resSet.next() && result.size() < count) {
                // the business key values are read as strings
                result.add(resSet.getString(1));
            }
            // The query runs on the connection of the "monitor" runtime context, so the commit and
            // rollback go through the context handle and not the connection.
            contextHandle.commit();
            return result;
        } catch (Exception e) {
            contextHandle.rollback();
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            contextHandle.close();
        }
    }

    /**
     * helper method private generates the combined state of the overview record form the separated values this
     * is not persisted, just a transfer direction for the webapp
     *
     * @param infoList the lsit with the cumulativ process info counts
     */
    private void computeScenarioStates(List<ProcessOverviewInfo> infoList) {
        // Derives one display state code from the counts. No aborts and no warnings give 4 if any
        // process is paused, otherwise 1. Warnings without aborts give 2, and any abort gives 3.
        // For example, aborted 0 and warning 3 give 2, while aborted 1 and warning 5 give 3.
        // Negative counts fall through every branch and leave the state unchanged.
        for (ProcessOverviewInfo info : infoList) {
            if (info.getAbortedProcesses() == 0 && info.getWarningProcesses() == 0) {
                if (info.getPausedProcesses() > 0) {
                    info.setState(4);
                } else {
                    info.setState(1);
                }
            } else {
                if (info.getAbortedProcesses() == 0 && info.getWarningProcesses() > 0) {
                    info.setState(2);
                } else {
                    if (info.getAbortedProcesses() > 0) {
                        info.setState(3);
                    }
                }
            }
        }
    }

    @Override
    public List<ProcessOverviewInfo> getCumulatedInfoForScenarios(List<ScenarioIdentifier> scenarios)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        // A null or empty request returns an empty list before any context is opened or any
        // service is looked up.
        if (scenarios == null || scenarios.size() == 0) {
            return new ArrayList<>(0);
        }
        RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true);
        PersistenceService persistenceService = ((PersistenceService) ServiceRegistry
                .getServiceInstance("PersistenceService", PersistenceService.class));
        ResultSet resSet = null;
        PreparedStatement statement = null;
        Map<String, ProcessOverviewInfo> sumInfos = new HashMap<>();
        try {
            // Walks all known scenarios and keeps only those whose identifier equals one in the
            // request. A requested identifier matching no known scenario is simply absent from the
            // result. The map key is getScenario(), which the KPI manager uses to find the record
            // to fill.
            for (ScenarioInfo scenarioInfo : persistenceService.getScenarios()) {
                String scenarioIdent = scenarioInfo.getScenarioIdentifier();
                ScenarioIdentifier scenarioID = BaseNodeData.createScenarioIdentifier(scenarioIdent);
                ProcessOverviewInfo info = new ProcessOverviewInfo();
                info.setScenarioID(scenarioID);
                info.setScenarioName(scenarioInfo.getName());
                info.setNodeId(BaseNodeData.getNodeId());
                info.setGroups(scenarioInfo.getGroups());// include
                // groups
                if (scenarios.contains(scenarioID)) {
                    sumInfos.put(scenarioID.getScenario(), info);
                }
            }
            // The KPI manager fills the counts into the records of the map it receives.
            // computeScenarioStates reads those counts, so it must run after this call.
            this.kpiManager.getOverallKPIs(sumInfos);
            List<ProcessOverviewInfo> result = new ArrayList<>(sumInfos.values());
            computeScenarioStates(result);
            contextHandle.commit();
            return result;
        } catch (Exception e) {
            contextHandle.rollback();
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            contextHandle.close();
        }
    }

    @Override
    public List<ProcessOverviewInfo> getCumulatedInfo() throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true);
        PersistenceService persistenceService = ((PersistenceService) ServiceRegistry
                .getServiceInstance("PersistenceService", PersistenceService.class));
        ResultSet resSet = null;
        PreparedStatement statement = null;
        Map<String, ProcessOverviewInfo> sumInfos = new HashMap<>();
        try {
            // Same as getCumulatedInfoForScenarios, but every known scenario gets a record, keyed
            // by getScenario().
            for (ScenarioInfo scenarioInfo : persistenceService.getScenarios()) {
                ProcessOverviewInfo info = new ProcessOverviewInfo();
                info.setScenarioID(BaseNodeData.createScenarioIdentifier(scenarioInfo.getScenarioIdentifier()));
                info.setScenarioName(scenarioInfo.getName());
                info.setNodeId(BaseNodeData.getNodeId());
                info.setGroups(scenarioInfo.getGroups());// include
                // groups
                sumInfos.put(info.getScenarioID().getScenario(), info);
            }
            this.kpiManager.getOverallKPIs(sumInfos);
            List<ProcessOverviewInfo> result = new ArrayList<>(sumInfos.values());
            computeScenarioStates(result);
            contextHandle.commit();
            return result;
        } catch (Exception e) {
            contextHandle.rollback();
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            contextHandle.close();
        }
    }

    /**
     * helper to create a process identifier without node mismatches
     *
     * @param processID the raw process identifier
     * @return the process identifier for monitoring purposes
     */
    private ProcessIdentifier createProcessIdentifier(String processID) {
        // Uses the node encoded in the process id when extractNode finds one, and otherwise the
        // local node. adjusteProcessIdentifier later overwrites this node in both of its branches.
        String nodeId = ProcessReferenceImpl.extractNode(processID);
        if (nodeId == null) {
            return new ProcessIdentifier(processID, BaseNodeData.getNodeId());
        } else {
            return new ProcessIdentifier(processID, nodeId);
        }
    }

    /**
     * query for process
     *
     * @param filterObject the filter
     * @return the infos
     * @throws EpiBaseException in case of technical error
     */
    @Override
    public List<MonitorProcessInfo> getProcessInfos(ProcessFilter filterObject) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        RuntimeDatabaseService service = ((RuntimeDatabaseService) ServiceRegistry
                .getServiceInstance("DatabaseService", RuntimeDatabaseService.class));
        Connection connection = null;
        ResultSet resSet = null;
        PreparedStatement statement = null;
        List<MonitorProcessInfo> processInfoList = new ArrayList<>();
        String sqlStatement = null;
        MonitorProcessInfo monitorInfo = null;
        // A null filter is replaced by one that selects running, aborted, successful, warning and
        // paused processes.
        if (filterObject == null) {
            filterObject = new ProcessFilter();
            filterObject.setRunning(true);
            filterObject.setAborted(true);
            filterObject.setSuccessfull(true);
            filterObject.setWarning(true);
            filterObject.setPaused(true);
        }
        ProcessFilterImpl processFilter = new ProcessFilterImpl(filterObject);
        // ProcessFilterImpl produces both the WHERE text and the parameter binding, so the
        // placeholders it writes and the values it binds stay in the same order.
        sqlStatement = SELECT_PROCESS_INFO.replace("#(ADDITIONAL_WHERE)#",
                processFilter.getAdditionalWherePart());
        logger.info("getProcessInfos: " + sqlStatement); //$NON-NLS-1$
        try {
            // The connection comes directly from the database service, not from a runtime context,
            // and is handed back in the finally block.
            connection = service.getConnection("monitor"); //$NON-NLS-1$
            statement = connection.prepareStatement(sqlStatement);
            processFilter.bindSQLParameters(statement);
            resSet = statement.executeQuery();
            // Columns are read by position, 1 to 12. Any change to the column list of
            // SELECT_PROCESS_INFO must be mirrored here and in getProcessInfosForProcessIDs.
            while (resSet.next()) {
                monitorInfo = new MonitorProcessInfo();
                monitorInfo.setProcessID(createProcessIdentifier(resSet.getString(1)));
                monitorInfo.setProcessModelID(resSet.getString(2));
                monitorInfo.setStartTime(resSet.getTimestamp(3));
                monitorInfo.setEndTime(resSet.getTimestamp(4));
                monitorInfo.setProcessState(resSet.getInt(5));
                monitorInfo.setRootToken(resSet.getString(6));
                monitorInfo.setBusinessKey(resSet.getString(7));
                monitorInfo.setScenarioID(BaseNodeData.createScenarioIdentifier(resSet.getString(8)));
                monitorInfo.setProcessName(resSet.getString(9));
                monitorInfo.setVersionTag(resSet.getString(10));
                monitorInfo.setCreateTime(resSet.getTimestamp(11));
                monitorInfo.setTargetNode(resSet.getString(12));
                processInfoList.add(monitorInfo);
            }
        } catch (Exception e) {
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            service.releaseConnection(connection);
        }
        return adjusteProcessIdentifier(processInfoList);
    }

    /**
     * gets process info for all those in the process id list
     *
     * @param processIDs the list with process identifiers
     * @return the result
     * @throws EpiBaseException in case of technical error
     */
    @Override
    public List<MonitorProcessInfo> getProcessInfosForProcessIDs(List<ProcessIdentifier> processIDs)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        RuntimeDatabaseService service = ((RuntimeDatabaseService) ServiceRegistry
                .getServiceInstance("DatabaseService", RuntimeDatabaseService.class));
        Connection connection = null;
        ResultSet resSet = null;
        PreparedStatement statement = null;
        List<MonitorProcessInfo> processInfoList = new ArrayList<>();
        String sqlStatement = null;
        MonitorProcessInfo monitorInfo = null;
        Set<String> availableInfo = new HashSet<>();
        StringBuilder builder = new StringBuilder();
        // Builds one placeholder per id: three ids give ",?,?,?", and deleting the first character
        // leaves "?,?,?". An empty list makes deleteCharAt throw a
        // StringIndexOutOfBoundsException, and because this happens before the try it is not
        // wrapped.
        for (ProcessIdentifier id : processIDs) {
            builder.append(","); //$NON-NLS-1$
            builder.append("?"); //$NON-NLS-1$
        }
        builder.deleteCharAt(0);
        sqlStatement = SELECT_PROCESS_INFO.replace("#(ADDITIONAL_WHERE)#",
                " where PRS_PROCESS_ID in (" + builder.toString() + ")");
        logger.info("getProcessInfos: " + sqlStatement); //$NON-NLS-1$
        try {
            connection = service.getConnection("monitor"); //$NON-NLS-1$
            statement = connection.prepareStatement(sqlStatement);
            int parameterIndex = 1;
            // Parameters are bound in list order starting at 1, matching the placeholders built
            // above.
            for (ProcessIdentifier id : processIDs) {
                statement.setString(parameterIndex++, id.getProcessIdentifier());
            }
            resSet = statement.executeQuery();
            while (resSet.next()) {
                monitorInfo = new MonitorProcessInfo();
                monitorInfo.setProcessID(createProcessIdentifier(resSet.getString(1)));
                monitorInfo.setProcessModelID(resSet.getString(2));
                monitorInfo.setStartTime(resSet.getTimestamp(3));
                monitorInfo.setEndTime(resSet.getTimestamp(4));
                monitorInfo.setProcessState(resSet.getInt(5));
                monitorInfo.setRootToken(resSet.getString(6));
                monitorInfo.setBusinessKey(resSet.getString(7));
                monitorInfo.setScenarioID(BaseNodeData.createScenarioIdentifier(resSet.getString(8)));
                monitorInfo.setProcessName(resSet.getString(9));
                monitorInfo.setVersionTag(resSet.getString(10));
                monitorInfo.setCreateTime(resSet.getTimestamp(11));
                monitorInfo.setTargetNode(resSet.getString(12));
                processInfoList.add(monitorInfo);
                availableInfo
                        .add(BaseNodeData.getNodeId() + "/" + resSet.getString(1)); // save combinedId for remote nodes //$NON-NLS-1$
            }
        } catch (Exception e) {
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            service.releaseConnection(connection);
        }
        return adjusteProcessIdentifier(processInfoList);
    }

    /**
     * gets process info for the given process identifier
     *
     * @param processIdentifier the process identifier
     * @return the result
     * @throws EpiBaseException in case of technical error
     */
    @Override
    public MonitorProcessInfo getProcessInfosForProcess(ProcessIdentifier processIdentifier) throws EpiBaseException {
        // Reuses the list query with a single id and returns its first row, or null when the
        // process is not found.
        List<ProcessIdentifier> processID = new ArrayList<>();
        processID.add(processIdentifier);
        List<MonitorProcessInfo> info = getProcessInfosForProcessIDs(processID);
        if (info.size() > 0) {
            return info.get(0);
        } else {
            return null;
        }
    }

    /**
     * private helper, sets the node of each process identifier to the target node of the process
     * or, when there is none, to the local node
     *
     * @param processInfos
     * @return
     */
    private List<MonitorProcessInfo> adjusteProcessIdentifier(List<MonitorProcessInfo> processInfos) {
        // Works on the given list in place and returns that same list. The target node is used
        // when it is set, otherwise the local node.
        if (processInfos == null) {
            return null;
        }
        for (MonitorProcessInfo info : processInfos) {
            if (info.getTargetNode() != null) {
               
                    info.getProcessID().setNode(info.getTargetNode());
            } else {
                    info.getProcessID().setNode(BaseNodeData.getNodeId());
            }
        }
        return processInfos;
    }

    @Override
    public LazyMonitorProcessData getProcessInfosLazy(ProcessFilter filter, LazyDataFilter dataFilter, int size, int start) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        // Paging, filtering and counting are done by the query manager; only the node fix-up of
        // the returned page happens here.
        LazyMonitorProcessData result = queryManager.getProcessInfosLazy(filter, dataFilter, size, start);
        adjusteProcessIdentifier(result.getData());
        return result;
    }

    /**
     * query for process data count
     *
     * @param filterObject the filter
     * @return the infos
     * @throws EpiBaseException in case of technical error
     */
    @Override
    public int getProcessInfoCount(ProcessFilter filterObject) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        RuntimeDatabaseService service = ((RuntimeDatabaseService) ServiceRegistry
                .getServiceInstance("DatabaseService", RuntimeDatabaseService.class));
        Connection connection = null;
        ResultSet resSet = null;
        PreparedStatement statement = null;
        String sqlStatement = null;
        int count = 0;
        // The default filter here covers running, aborted, successful and warning processes.
        if (filterObject == null) {
            filterObject = new ProcessFilter();
            filterObject.setRunning(true);
            filterObject.setAborted(true);
            filterObject.setSuccessfull(true);
            filterObject.setWarning(true);
        }
        ProcessFilterImpl processFilter = new ProcessFilterImpl(filterObject);
        sqlStatement = SELECT_PROCESS_INFO_COUNT.replace("#(ADDITIONAL_WHERE)#",
                processFilter.getAdditionalWherePart());
        try {
            connection = service.getConnection("monitor"); //$NON-NLS-1$
            statement = connection.prepareStatement(sqlStatement);
            processFilter.bindSQLParameters(statement);
            resSet = statement.executeQuery();
            // Keeps the first column of the last row read. A query returning no rows leaves the
            // count at 0.
            while (resSet.next()) {
                count = resSet.getInt(1);
            }
        } catch (Exception e) {
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            service.releaseConnection(connection);
        }
        return count;
    }

    /**
     * Get the process execution data information for a given scenario ID or all scenarios that the current
     * user is allowed to see
     *
     * @param scenarioID the scenario ID or null
     * @return the execution data entries for all scenarios but for the given one
     * @throws EpiBaseException in case of error
     */
    @Override
    public List<ProcessExecutionData> getProcessExecutionData(ScenarioIdentifier scenarioID) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        Session session = null;
        Criteria criteria = null;
        List<ProcessExecutionData> processPerformaceData = null;
        RuntimeContextHandle contextHandler = null;
        try {
            contextHandler = RuntimeContext.createContext("monitor", true);
            session = (Session) RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);
            criteria = session.createCriteria(ProcessExecutionData.class);
            // With a scenario, results are restricted by equality on the scenarioID property.
            // Without one, they are restricted to the scenarios that ScenarioInfoService returns
            // for the current principal's user reference.
            if (scenarioID != null) {
                criteria.add(Restrictions.eq("scenarioID", scenarioID)); //$NON-NLS-1$
            } else {
                UserPrincipal user = SecurityContext.getCurrentPrincipal();
                //obtain service
                ScenarioInfoService baseService = ((ScenarioInfoService) ServiceRegistry.getServiceInstance("ScenarioInfoService", ScenarioInfoService.class));
                //get user id
                String userId = user.getUserReference();
                //get scenarios
                List<MonitorScenarioInfo> scenarios = baseService.getScenarios(userId);
                //extract ids
                List<String> scenarioIds = new ArrayList<>();
                // A null scenario list returns null from inside the try; the finally block still
                // closes the context without a commit or rollback.
                if (scenarios == null) {
                    return null;
                }
                for (MonitorScenarioInfo scenario : scenarios) {
                    String scenarioId = scenario.getScenarioID().getUniqueIdent();
                    scenarioIds.add(scenarioId);
                }
                //create query
                criteria.add(Restrictions.in("scenarioID", scenarioIds));
            }
            processPerformaceData = criteria.list();
            contextHandler.commit();
        } catch (Exception e) {
            contextHandler.rollback();
            throw new TechnicalException(e, true);
        } finally {
            contextHandler.close();
        }
        return processPerformaceData;
    }

    /**
     * delete execution data for the given process modells in a list
     *
     * @throws EpiBaseException technical error
     */
    @Override
    public void deleteProcessExecutionData(List<ProcessExecutionData> dataList) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");//$NON-NLS-1$
        RuntimeDatabaseService service = ((RuntimeDatabaseService) ServiceRegistry
                .getServiceInstance("DatabaseService", RuntimeDatabaseService.class));
        Connection connection = null;
        ResultSet resSet = null;
        String sqlStatement = null;
        PreparedStatement statement = null;
        String scenarioID = null;
        String processModellID = null;
        try {
            connection = service.getConnection("monitor");//$NON-NLS-1$
            // Each entry gets its own statement and its own commit. Entries processed before a
            // failing one stay deleted, and the rollback in the catch affects only the failing
            // entry.
            for (ProcessExecutionData entry : dataList) {
                scenarioID = entry.getScenarioID().getScenario();
                processModellID = entry.getProcessModelID();
                sqlStatement = SQL_DELETE_PERFORMANCEDATA.replace("#(ADDITIONAL_WHERE)#",
                        createWherePartForDelete(scenarioID, processModellID));
                statement = connection.prepareStatement(sqlStatement);
                int parameterIndex = 1;
                if (scenarioID != null) {
                    statement.setString(parameterIndex++, scenarioID);
                }
                if (processModellID != null) {
                    statement.setString(parameterIndex, processModellID);
                }
                statement.executeUpdate();
                connection.commit();
            }
            // Runs after all database deletes, so the execution handler drops its own copies only
            // when every entry succeeded.
            getExecutionHandler().deleteProcessExecutionData(dataList);
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException e1) {
                // error on rollback, the outer exception is reported
            }
            // EpiBaseExceptions, including any from the execution handler, are rethrown as they
            // are; other exceptions are wrapped.
            if (e instanceof EpiBaseException) {
                throw ((EpiBaseException) e);
            } else {
                throw new TechnicalException(e, true);
            }
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            service.releaseConnection(connection);
        }
    }

    /*
     * builds the WHERE part with placeholders for the given non-null values, in the order scenario, process model
     */
    private String createWherePartForDelete(String scenarioID, String processModelID) {
        // Adds a clause for each non-null value, joined by " and ", and prefixes " where " only
        // when at least one clause exists. Scenario "S1" with model "M" gives " where
        // ORC_SCENARIO_ID = ? and ORC_PROCESS_MODEL = ?".
        StringBuilder sqlBuffer = new StringBuilder();
        String binder = "";//$NON-NLS-1$
        if (scenarioID != null) {
            sqlBuffer.append("ORC_SCENARIO_ID = ?");//$NON-NLS-1$
            binder = " and "; //$NON-NLS-1$
        }
        if (processModelID != null) {
            sqlBuffer.append(binder);
            sqlBuffer.append("ORC_PROCESS_MODEL = ?");//$NON-NLS-1$
            binder = " and "; //$NON-NLS-1$
        }
        if (sqlBuffer.length() > 0) {
            sqlBuffer.insert(0, " where ");//$NON-NLS-1$
        }
        return sqlBuffer.toString();
    }

    @Override
    public List<ProcessNodeInfo> getProcessModellInfo(ScenarioIdentifier scenarioId, String processModellID, String versionTag) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", //$NON-NLS-1$
                ProcessEngine.class);
        List<ProcessNodeInfo> modellInfoList = new ArrayList<>();
        // The model id is parsed with QName.valueOf, so it takes the "{namespace}local" form. The
        // model is looked up by name and version tag through the process engine.
        ProcessModell processModell = processEngine.getProcessModell(QName.valueOf(processModellID), versionTag);
        // Every flow object becomes one node record with its size, position, id and display text,
        // in the order the model returns them.
        for (FlowObject flowObject : processModell.getFlowObjects()) {
            ProcessNodeInfo modellInfo = new ProcessNodeInfo();
            modellInfo.setHeight(flowObject.getHeight());
            modellInfo.setWidth(flowObject.getWidth());
            modellInfo.setX(flowObject.getLocation().getX());
            modellInfo.setY(flowObject.getLocation().getY());
            modellInfo.setNodeID(flowObject.getID());
            modellInfo.setName(flowObject.getDisplayText());
            modellInfoList.add(modellInfo);
        }
        return modellInfoList;
    }

    @ExportServiceMethod(parameterNames = "processID,startPos,count")
    @Override
    public List<ProcessTokenInfo> getProcessTokenInfoPaged(ProcessIdentifier processID, int startPos, int count)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        // A new reader is created for each call, so no paging state is kept between calls;
        // startPos and count are passed through unchanged.
        PagedProcessTokenReader pagedTokenReader = new PagedProcessTokenReader();
        return pagedTokenReader.getProcessTokenInfoPaged(processID, startPos, count);
    }

    @Override
    public List<ProcessTokenInfo> getProcessTokenInfo(ProcessIdentifier processID) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        FullProcessTokenReader processTokenReader = new FullProcessTokenReader();
        return processTokenReader.getProcessTokenInfo(processID);
    }

    /**
     * The image format comes from the "format" attribute of the "picturepath" element, and
     * defaults to "png" only when that element is missing. The "kpimanager" element is required:
     * it names the ProcessKpiHandler class, and the KPI manager is taken from that handler.
     */
    public void loadConfiguration(ConfigurationElement element) throws Exception {
        ConfigurationElement elemPicturePath = element.getChild(ELEMENT_PICTURE_PATH);
        if (elemPicturePath != null) {
            format = elemPicturePath.getAttribute(ATTRIBUTE_FORMAT);
        } else {
            this.format = "png"; // fallback value //$NON-NLS-1$
        }
        ConfigurationElement elemKPIManager = element.getChild(ELEMENT_KPI_MANAGER);
        if (elemKPIManager != null) {
            kpiHandler = (ProcessKpiHandler) ClassLoaderHelper.loadTypedClassFromConfiguration(elemKPIManager,
                    ProcessKpiHandler.class);
            this.kpiManager = kpiHandler.getKpiManager();
            // The business key cache is built in its own runtime context. An EpiBaseException is
            // rolled back and swallowed, so configuration succeeds with an empty cache.
            RuntimeContextHandle handle = RuntimeContext.createContext(false);
            try {
                buildBusinessKeyCache();
                handle.commit();
            } catch (EpiBaseException e) {
                handle.rollback();
            } finally {
                handle.close();
            }
        } else {
            throw new ConfigurationException("Element " + ELEMENT_KPI_MANAGER + " is missing"); //$NON-NLS-1$
        }
    }

    /**
     * Renders the diagram of every process model into the cache with an empty version tag, then
     * records the business keys of the deployed scenario.
     */
    public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
        // Extract the elements of type ProcessModell
        List<Reference<ProcessModell>> processModells = scenario.getElements(ProcessModell.class);
        // For each of the process modell extracts the process diagram
        for (Reference<ProcessModell> processModellRef : processModells) {
            // getProcessImage catches its own EpiBaseException and does not rethrow it, so a
            // diagram that fails to render does not stop the deployment.
            getProcessImage(new ScenarioIdentifier(scenario.getUnqiueID()), processModellRef, "");
        }
        addBusinessKeys(scenario);
    }

    /**
     * Extends the scenario's cached list in place, creating an empty list first when the scenario
     * has no entry. The contains check keeps each key name in the list only once.
     */
    private void addBusinessKeys(ProcessScenario scenario) {
        List<Reference<ProcessModell>> processModells = scenario.getElements(ProcessModell.class);
        if (!businessKeyMap.containsKey(scenario.getUnqiueID())) {
            businessKeyMap.put(scenario.getUnqiueID(), new ArrayList<String>());
        }
        List<String> businessKeys = businessKeyMap.get(scenario.getUnqiueID());

        // The entry is created before this check, so a scenario without process models still ends
        // up with an empty list in the map.
        if (processModells == null)
            return;
        for (Reference<ProcessModell> processModellRef : processModells) {
            ProcessModell processModel = scenario.load(processModellRef);
            List<Parameter> params = processModel.getBusinessKeys();
            if (params != null) {
                for (Parameter param : params) {
                    String keyName = param.getName();
                    if (!businessKeys.contains(keyName)) {
                        // add to key, if not yet existing
                        businessKeys.add(param.getName());
                    }
                }
            }
        }
    }

    public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
        // Removes the scenario's cached diagrams first, so onDeploy renders them again instead of
        // returning the old images.
        invalidateDiagrammCache(scenario.getUnqiueID());
        onDeploy(scenario, deploymentManager);
    }

    public List<ProcessIdentifier> getAllProcessIDSInRunningState(ScenarioIdentifier scenarioID, int state, int maxFetchSize)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true);
        Connection connection = null;
        ResultSet resSet = null;
        PreparedStatement statement = null;
        List<ProcessIdentifier> processIDs = new ArrayList<>();
        try {
            connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            // The base statements take the extra " and ..." text directly, so each must end inside
            // a WHERE clause. State -1 selects the statement without a state condition. Processes
            // with state codes 3 and 9 are excluded either way.
            statement = connection
                    .prepareStatement((state == -1 ? ProcessMonitoringImpl.SELECT_ALL_PROCESS_IDS : ProcessMonitoringImpl.SELECT_PROCESS_IDS) +
                            " and PRS_STATE not in (3,9) order by PRS_PROCESS_ID desc");
            // Parameter 1 is the scenario and 2 is the local node. Parameter 3, the state, is
            // bound only when state is not -1, so SELECT_PROCESS_IDS has three placeholders and
            // SELECT_ALL_PROCESS_IDS has two.
            statement.setString(1, scenarioID.getScenario());
            statement.setString(2, BaseNodeData.getNodeId());
            if (state != -1) {
                statement.setInt(3, state);
            }
            // With maxFetchSize 250 and 600 matching rows, the 250 highest ids are returned, each
            // tagged with the local node.
            resSet = statement.executeQuery();
            while (resSet.next() && processIDs.size() < maxFetchSize) {
                // restrict count in allIDS, we expect for many processes otherwise we may get OutOfMemory
                processIDs.add(new ProcessIdentifier(resSet.getString(1), BaseNodeData.getNodeId()));
            }
        } catch (Exception e) {
            contextHandle.rollback();
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            contextHandle.close();
        }
        return processIDs;
    }

    @Override
    public List<ProcessIdentifier> getAllProcessIDSForProcessState(ScenarioIdentifier scenarioID, int state, int maxFetchSize)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true);
        Connection connection = null;
        ResultSet resSet = null;
        PreparedStatement statement = null;
        List<ProcessIdentifier> processIDs = new ArrayList<>();
        try {
            connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            // Same query as getAllProcessIDSInRunningState, but without the state exclusion, so
            // every state of the scenario on this node can be returned.
            statement = connection
                    .prepareStatement((state == -1 ? ProcessMonitoringImpl.SELECT_ALL_PROCESS_IDS : ProcessMonitoringImpl.SELECT_PROCESS_IDS) +
                            " order by PRS_PROCESS_ID desc");
            statement.setString(1, scenarioID.getScenario());
            statement.setString(2, BaseNodeData.getNodeId());
            if (state != -1) {
                statement.setInt(3, state);
            }
            resSet = statement.executeQuery();
            while (resSet.next() && processIDs.size() < maxFetchSize) {
                // restrict count in allIDS, we expect for many processes otherwise we may get OutOfMemory
                processIDs.add(new ProcessIdentifier(resSet.getString(1), BaseNodeData.getNodeId()));
            }
        } catch (Exception e) {
            contextHandle.rollback();
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            contextHandle.close();
        }
        return processIDs;
    }

    /**
     * aborts a process instance
     *
     * @param processIDs ID of the process
     * @throws EpiBaseException generic exception
     */
    @Override
    public void abortProcessInstance(List<ProcessIdentifier> processIDs) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class); //$NON-NLS-1$
        // Collects the ids that were aborted or had no instance left. These replace the caller's
        // list at the end.
        List<ProcessIdentifier> deletedRecords = new ArrayList<>();

        // sort the IDs in descending order
        Collections.sort(processIDs, new Comparator<ProcessIdentifier>() {

            @Override
            public int compare(ProcessIdentifier arg0, ProcessIdentifier arg1) {
                // Negating compareTo sorts in descending string order. "P2" comes before "P10",
                // because the character '2' is greater than '1'. The caller's list is sorted in
                // place, so it must be mutable.
                return arg0.getProcessIdentifier().compareTo(arg1.getProcessIdentifier()) * (-1);

            }
        });

        // Each id gets its own runtime context and commit. An exception ends the loop, and aborts
        // already committed for earlier ids remain.
        for (ProcessIdentifier processID : processIDs) {
            RuntimeContextHandle runtimeContext = RuntimeContext.createContext("monitor", false); //$NON-NLS-1$
            try {
                // In cluster mode, invalidate is called for the id before exclusive access to the
                // instance is requested.
                if (BaseNodeData.isClusterActive()) {
                    processEngine.invalidate(processID.getProcessIdentifier());
                }
                ProcessReference reference = processEngine
                        .createProcessReferenceFromExtID(processID.getProcessIdentifier());
                ProcessInstance instance = processEngine.getExclusiveAccessToProcessInstance(reference);
                if (instance != null) {
                    // Only instances owned by the local node are aborted and kept. Ids of
                    // instances owned by other nodes drop out of the resulting list.
                    if (instance.getOwnerNode().equals(BaseNodeData.getNodeId())) {
                        instance.abortProcess(new ErrorObject("Aborted", "Process aborted by the user", null, null));
                        deletedRecords.add(processID);
                    }
                } else {
                    // When no instance is found, ids starting with "V:" are also removed from the
                    // monitor references of the volatile list. Every id without an instance counts
                    // as handled.
                    if (processID.getProcessIdentifier().startsWith("V:")) {
                        VolatileWithRecoveryPersistentCachedFifoStateList
                                .removeProcessReferenceForMonitor(processID.getProcessIdentifier());
                    }
                    deletedRecords.add(processID);
                }
                runtimeContext.commit();
            } catch (Exception e) {
                runtimeContext.rollback();
                throw new TechnicalException(e, true);
            } finally {
                runtimeContext.close();
            }
        }
        // The caller's list now holds only the handled ids. deleteProcessInstance and
        // deleteAllProcessInstances rely on this to remove log data only for those ids.
        processIDs.clear();
        processIDs.addAll(deletedRecords);
    }

    @Override
    public MassOperationResult abortAllProcessInstancesThread(String clusterNode, ScenarioIdentifier scenarioID, int state)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog"); //$NON-NLS-1$
        // Refuses with a TechnicalException while the life-cycle manager reports that no
        // deployment is possible for the scenario. Otherwise the work is queued with
        // MassOperationThreadHandler and its code is returned.
        checkAndAbortWhenLongrunningDeployment(scenarioID.getScenario());
        int code = MassOperationThreadHandler.getInstance().addMassAbortRunnable(clusterNode, scenarioID, state);
        return new MassOperationResult(code, false);
    }

    @Override
    public MassOperationResult abortAllProcessInstancesResultThread(String clusterNode, ScenarioIdentifier scenarioID, int state)
            throws EpiBaseException {
        // Reads the progress of the queued abort for the same node, scenario and state; no
        // permission check is made here.
        return MassOperationThreadHandler.getInstance().getCurrentMassAbortOperationResult(clusterNode, scenarioID, state);
    }

    @Override
    public MassOperationResult cancelAbortAllProcessInstancesThread(String clusterNode, ScenarioIdentifier scenarioID, int state)
            throws EpiBaseException {
        // Removes the queued abort for the same node, scenario and state and returns the handler's
        // result.
        return MassOperationThreadHandler.getInstance().removeMassAbortRunnable(clusterNode, scenarioID, state);
    }

    private void loadMassOperationCfg() {
        MasterdataService masterData = (MasterdataService) ServiceRegistry.getServiceInstance("MasterdataService",
                MasterdataService.class);
        // The configured block size is used when it is positive; otherwise, or when reading it
        // fails, 250 is used. A setting of 0 gives 250, and a setting of 1000 gives 1000.
        int defaultMasOperationBlockSize = 250;
        try {
            int massOperationBlockSizeCfg = masterData.getMassOperationBlockSize();
            if (massOperationBlockSizeCfg > 0) {
                massOperationBlockSize = massOperationBlockSizeCfg;
            } else {
                massOperationBlockSize = defaultMasOperationBlockSize;
            }
        } catch (EpiBaseException e1) {
            massOperationBlockSize = defaultMasOperationBlockSize;
            LogHelper.logWarning("Mass operation block size could not be obtained from server settings. Default size will be set: "
                    + defaultMasOperationBlockSize, e1);
        }
    }

    @Override
    public MassOperationResult abortAllProcessInstances(String clusterNode, ScenarioIdentifier scenarioID, int state) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog"); //$NON-NLS-1$
        // States equal to the ordinals of FINISH_PROCESS or ON_ABORT_PROCESS return a result of 0
        // with no more results, without any query.
        if ((state != EventActionsProcess.FINISH_PROCESS.ordinal())
                && (state != EventActionsProcess.ON_ABORT_PROCESS.ordinal())) {
            loadMassOperationCfg();
            // Handles at most one block per call; the caller repeats the call while the result
            // reports more.
            List<ProcessIdentifier> processIDs = getAllProcessIDSInRunningState(scenarioID, state, massOperationBlockSize);
            ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", //$NON-NLS-1$
                    ProcessEngine.class);
            for (ProcessIdentifier processID : processIDs) {
                RuntimeContextHandle runtimeContext = RuntimeContext.createContext("monitor", false); //$NON-NLS-1$
                try {
                    if (BaseNodeData.isClusterActive()) {
                        processEngine.invalidate(processID.getProcessIdentifier());
                    }
                    ProcessReference reference = processEngine.createProcessReferenceFromExtID(processID
                            .getProcessIdentifier());
                    ProcessInstance instance = processEngine.getExclusiveAccessToProcessInstance(reference);
                    // Instances that are missing or owned by another node are skipped without
                    // error.
                    if ((instance != null) && (instance.getOwnerNode().equals(BaseNodeData.getNodeId()))) {
                        instance.abortProcess(
                                new ErrorObject("Aborted", "Process aborted by the user", null, null));
                    }
                    runtimeContext.commit();
                } catch (Exception e) {
                    runtimeContext.rollback();
                    throw new TechnicalException(e, true);
                } finally {
                    runtimeContext.close();
                }
            }
            // Queries again after the block to tell whether another block remains. The count
            // reports every id fetched, whether or not its instance was aborted here.
            boolean hasMoreResults = getAllProcessIDSInRunningState(scenarioID, state, massOperationBlockSize).size() > 0;
            return new MassOperationResult(processIDs.size(), hasMoreResults);
        } else {
            return new MassOperationResult(0, false);
        }
    }

    @Override
    public int cleanupProcessInformation(final List<ProcessState> processToDelete) throws EpiBaseException {
        // The message lock is obtained before the housekeeping check; it is used below to release
        // locks on processes with unlocks pending.
        MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore",
                MessageStore.class);
        MessageLock messageLock = messageStore.getMessageLock();
        Connection connection = null;
        Statement statement = null;
        // Only one housekeeping run at a time is allowed. The check comes before the empty-list
        // test, so an empty list still registers, then releases and returns 0.
        if (!kpiHandler.checkAndRegistertHousekeeping()) {
            return 1; // return a non null value, another housekeeping is running
        }
        if ((processToDelete == null) || (processToDelete.size() == 0)) {
            kpiHandler.releaseHouseKeeping();
            return 0;
        }
        RuntimeContextHandle runtimeContext = RuntimeContext.createContext("monitor", true); //$NON-NLS-1$
        try {
            // A single bulk statement carries both the update and the deletes, with the per-bucket
            // commit mode, and runs them for all candidate ids on the context's connection.
            BulkDeletionStatementPrepared bulkStatement = new BulkDeletionStatementPrepared(); // this drops both, delete and update
            bulkStatement.setCommitMode(BulkDeletionStatement.COMMIT_MODE_PER_BUCKET);
            connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            // Processes with a pending unlock have their message lock released before their rows
            // are removed.
            for (ProcessState state : processToDelete) {
                if (state.getUnlockPending() > 0) {
                    // message handling adjust, make sure no lock is available'
                    messageLock.unlockMessage(2, state.getProcessIdentifier(),
                            300000L);
                }
            }
            // delete statements here, no need to first select the data to be deleted
            bulkStatement.addUpdate("ORC_PROCESS_STATE", "PRS_PROCESS_ID", "PRS_DELETED = 2");
            bulkStatement.addDelete(false, "ORC_EVT_PROCESS_VARIABLES", "EVV_PROCESS_ID", "");
            bulkStatement.addDelete(false, "ORC_EVT_LOCAL_VARIABLES", "EVV_PROCESS_ID", "");
            bulkStatement.addDelete(false, "ORC_EVENT_PROCESS_TOKEN", "EVT_PROCESS", "");
            bulkStatement.addDelete(false, "ORC_EVENT_PROCESS", "EVT_PROCESS", "");
            bulkStatement.addDelete(false, "ORC_PROCESS_EXT_BUSINESS_KEYS", "PEK_PROCESS_ID", "");
            bulkStatement.addDelete(false, "ORC_PROCESS_RUNTIME_STATE", "PRS_PROCESS", "");
            bulkStatement.addDelete(false, "ORC_PROCESS_BUS_EVENT", "PBE_PROCESSID", "");
            bulkStatement.addDelete(false, "ORC_PROCESS_STATE", "PRS_PROCESS_ID", "");
            List<String> candidates = new ArrayList<>();
            // Candidate ids keep the order of the input list.
            for (int i = 0; i < processToDelete.size(); i++) {
                candidates.add(processToDelete.get(i).getProcessIdentifier());
            }
            bulkStatement.deleteCandidates(connection, candidates);
            // clear the process KPIs within a runtime context
            RuntimeContext.execute(new ContextExec() {

                // Clears the KPI contribution of each removed process, inside
                // RuntimeContext.execute and after the database work.
                public void executeMethod() throws Exception {
                    for (int i = 0; i < processToDelete.size(); i++) {
                        kpiManager.onClearProcess(processToDelete.get(i));
                    }
                }
            });
            runtimeContext.commit();
        } catch (Exception e) {
            runtimeContext.rollback();
            if (e instanceof EpiBaseException) {
                throw ((EpiBaseException) e);
            } else {
                throw new TechnicalException(e, true);
            }
        } finally {
            ResourceHelper.close(statement);
            runtimeContext.close();
            // Released in finally, so the housekeeping registration is freed on success and on
            // failure.
            kpiHandler.releaseHouseKeeping();
        }
        return 0;
    }

    /**
     * marks the processes as deleted and clears their KPIs
     *
     * @param processIDs the processes
     * @throws EpiBaseException in case of error
     */
    @Override
    public void deleteProcessLogData(List<ProcessIdentifier> processIDs)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        List<ProcessState> processToDelete = new ArrayList<>();
        // Filter process to be deleted from the list given to us
        for (ProcessIdentifier processIdent : processIDs) {
            // Ids for which the KPI manager has no current state are dropped and neither cleared
            // nor marked.
            ProcessState state = this.kpiManager.getCurrentState(processIdent.getProcessIdentifier());
            if (state != null) {
                processToDelete.add(state);
            }
        }

        // KPIs are cleared before the database update, so a failing update leaves them cleared.
        for (ProcessState stateRecord : processToDelete) {//For the state remove the associated kpi
            this.kpiManager.onClearProcess(stateRecord);
        }

        // Uses the connection of the caller's current runtime context, so a context must already
        // be open. deleteProcessInstance and deleteAllProcessInstances open one.
        Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                Connection.class);
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("UPDATE ORC_PROCESS_STATE SET PRS_DELETED = 1 WHERE PRS_PROCESS_ID = ?");

            for (ProcessState stateRecord : processToDelete) {
                statement.setString(1, stateRecord.getProcessIdentifier());
                statement.addBatch();
            }
            // Marks the rows with PRS_DELETED = 1 in one batch. Committing is left to the caller's
            // context.
            statement.executeBatch();// Batch the updates
        } catch (SQLException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_active_process_instance."), e,
                    true);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /**
     * aborts the processes and deletes their log data
     *
     * @param processIDs the processes
     * @throws EpiBaseException in case of error
     */
    @Override
    public void deleteProcessInstance(List<ProcessIdentifier> processIDs)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        RuntimeContextHandle runtimeContext = RuntimeContext.createContext("monitor", true);
        try {
            // Aborting first reduces the list to the handled ids. Both steps share the context
            // opened here, and it is committed only when both succeed.
            abortProcessInstance(processIDs);
            deleteProcessLogData(processIDs);
            runtimeContext.commit();
        } catch (EpiBaseException e) {
            runtimeContext.rollback();
            throw e;
        } finally {
            runtimeContext.close();
        }
    }

    private void checkAndAbortWhenLongrunningDeployment(String scenarioID) throws TechnicalException {
        DeploymentService deploymentService = (DeploymentService) ServiceRegistry.getServiceInstance("DeploymentService",
                DeploymentService.class);
        List<String> reasons = new ArrayList<>();
        // The reasons list is filled by the life-cycle manager, but only a general message is
        // thrown.
        if (!deploymentService.getScenarioLifeCycleManager().isDeploymentPossible(scenarioID, reasons)) {
            throw new TechnicalException("A longrunning deployment operation is in progress. Try later", true);
        }
    }

    @Override
    public MassOperationResult deleteAllProcessInstancesThread(String clusterNode, ScenarioIdentifier scenarioID, int state)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog"); //$NON-NLS-1$
        // do not run while a long running deployment operation is in progress
        checkAndAbortWhenLongrunningDeployment(scenarioID.getScenario());
        int code = MassOperationThreadHandler.getInstance().addMassDeleteRunnable(clusterNode, scenarioID, state);
        return new MassOperationResult(code, false);
    }

    @Override
    public MassOperationResult deleteAllProcessInstances(String clusterNode, ScenarioIdentifier scenarioID, int state) throws EpiBaseException {
        SecurityContext.checkUserPermission("DelProcessLog");
        loadMassOperationCfg();
        // Fetches at most one block of ids in any state. abortProcessInstance then narrows the
        // list to the handled ids, so the returned count covers only those.
        List<ProcessIdentifier> processIDs = getAllProcessIDSForProcessState(scenarioID, state, massOperationBlockSize);
        RuntimeContextHandle runtimeContext = RuntimeContext.createContext("monitor", true); //$NON-NLS-1$
        try {
            abortProcessInstance(processIDs);
            deleteProcessLogData(processIDs);
            runtimeContext.commit();
            // Queries again after the commit to tell the caller whether another block remains.
            boolean hasMoreResults = getAllProcessIDSForProcessState(scenarioID, state, massOperationBlockSize).size() > 0;
            return new MassOperationResult(processIDs.size(), hasMoreResults);
        } catch (EpiBaseException e) {
            runtimeContext.rollback();
            throw e;
        } finally {
            runtimeContext.close();
        }
    }

    @Override
    public MassOperationResult deleteAllProcessInstancesResultThread(String clusterNode, ScenarioIdentifier scenarioID, int state)
            throws EpiBaseException {
        return MassOperationThreadHandler.getInstance().getCurrentMassDeleteOperationResult(clusterNode, scenarioID, state);
    }

    @Override
    public MassOperationResult cancelDeleteAllProcessInstancesThread(String clusterNode, ScenarioIdentifier scenarioID, int state)
            throws EpiBaseException {
        return MassOperationThreadHandler.getInstance().removeMassDeleteRunnable(clusterNode, scenarioID, state);
    }

    @Override
    public List<MonitorProcessModellInfo> getProcessModellsForScenario(ScenarioIdentifier scenarioID) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        RuntimeContextHandle contextHandle = RuntimeContext.createContext(true);
        try {
            ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", //$NON-NLS-1$
                    ProcessEngine.class);
            // get all the process modell identifiers
            PersistenceService persistenceService = ((PersistenceService) ServiceRegistry
                    .getServiceInstance("PersistenceService", PersistenceService.class));
            PersistenceProvider<ProcessModell> provider = persistenceService.getPersistenceProvider(ProcessModell.class);
            // Lists the deployed models of the scenario and loads each one through the process
            // engine to build its info record.
            List<ScenarioElementInfo<ProcessModell>> processModells = provider
                    .listDeployedScenarioElementsWithInfo(scenarioID.getScenario());
            List<MonitorProcessModellInfo> modellInfo = new ArrayList<>();
            for (ScenarioElementInfo<ProcessModell> modellEntry : processModells) {
                MonitorProcessModellInfo processModellInfo = new MonitorProcessModellInfo();
                List<ProcessVariable> variables = new ArrayList<>();
                ProcessModell processModell = processEngine.getProcessModell(modellEntry.getReference()
                        .getQualifiedName());
                // When the engine returns no model, a reduced record with the stored name and the
                // text "Currently not available" is returned instead.
                if (processModell != null) {
                    processModellInfo.setModellIdentifier(processModell.getQualifiedName().toString());
                    processModellInfo.setName(processModell.getName());
                    processModellInfo.setDescription(processModell.getDescription());
                    List<Parameter> props = processModell.getProperties();
                    for (Parameter parameter : props) {
                        // Each model property becomes a variable with its name, type name and
                        // usage pattern. The message type name and qualified name are null when
                        // the parameter has no message type.
                        variables.add(new ProcessVariable(parameter.getName(), parameter.getType().getTypename(),
                                parameter.getUsagePattern().name(), parameter.getMessageType() == null ? null : parameter
                                        .getMessageType().getTypeName(), parameter.getMessageType() == null ? null
                                                : parameter.getMessageType().getQualifiedName().toString()));
                    }
                    processModellInfo.setProcessVariables(variables);
                    processModellInfo.setManualRestart(processModell.isManualRestart());
                    processModellInfo.setPersistent(processModell.isPersistent());
                    processModellInfo.setMassData(processModell.isMassData());
                    processModellInfo.setFifo(processModell.isFifo());
                    processModellInfo.setPriority(processModell.getPriority().name());
                } else {
                    processModellInfo.setModellIdentifier(modellEntry.getReference().getQualifiedName().toString());
                    processModellInfo.setName(modellEntry.getName());
                    processModellInfo.setDescription("Currently not available");
                }
                modellInfo.add(processModellInfo);
            }
            contextHandle.commit();
            return modellInfo;
        } catch (EpiBaseException e) {
            contextHandle.rollback();
            throw e;
        } finally {
            contextHandle.close();
        }
    }

    public VariableContainer executeProcess(String processModelId, VariableContainer processVariables) throws EpiBaseException {
        RuntimeContextHandle contextHandle = RuntimeContext.createContext(true);
        try {
        Reference<ProcessModell> processModelRef = ReferenceFactory.createReferenceFromQName(QName.valueOf(processModelId), ProcessModell.class);
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
        ProcessModell processModel = processEngine.getProcessModell(QName.valueOf(processModelId));
        // use the last start event without trigger
        int startEventID = -1;
        // Scans every flow object. The last start event without a trigger, in model order, wins,
        // and -1 remains when there is none.
        for (FlowObject flowObject : processModel.getFlowObjects()) {
            if (flowObject instanceof EventStart) {
                EventStart eventStart = (EventStart) flowObject;
                if ((eventStart.getTrigger() == null)) {
                    startEventID = eventStart.getID();
                }
            }
        }
        if (startEventID == -1) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.the_referenced_process_has_no_anonymous_start_event"));
        }
            // The id of the chosen start event is passed in both positions of the call, together
            // with the model reference and the caller's variables.
            VariableContainer result = processEngine.executeProcess("monitor", //$NON-NLS-1$
                    startEventID, processModelRef, startEventID, processVariables);
            contextHandle.commit();
            return result;
        } catch (EpiBaseException e) {
            contextHandle.rollback();
            throw e;
        } finally {
            contextHandle.close();
        }

    }

    public ProcessRecovery getRecoveryManager() throws EpiBaseException {
        return processRecovery;
    }

    public void releaseService() {

    }

    @Override
    public void startCompletelyUnDeployed(String scenario) throws EpiBaseException {
        // Uses the connection of the caller's current runtime context. First all process states of
        // the scenario are marked deleted, then the scenario's execution data is deleted.
        Connection connection = (Connection) RuntimeContext.obtainContext()
                .getContextObject("DATABASECONTEXT", Connection.class);
        PreparedStatement statement = null;
        try {
            // Set the delete flag for all processes of the scenario
            statement = connection.prepareStatement("update ORC_PROCESS_STATE set PRS_DELETED = 1 where PRS_SCENARIO_ID = ?");
            statement.setString(1, scenario);

            statement.execute();
            // The statement is closed by hand because the variable is reused for the second
            // statement; the finally block closes only the last one.
            statement.close();
            statement = connection.prepareStatement(SQL_DELETE_PROCESS_EXECUTION);
            statement.setString(1, scenario);

            statement.execute();

            //Reset process execution kpi
            this.kpiHandler.getExecutionHandler().onUndeployScenario(scenario);
            this.kpiManager.freeScenarioInfo(scenario);
            this.businessKeyMap.remove(scenario);
        } catch (SQLException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_active_process_instance."), e,
                    true);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /*
     * registers a life cycle job which removes the data of the undeployed process scenario
     */
    public void onUnDeploy(String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
        DeploymentService deploymentService = (DeploymentService) ServiceRegistry.getServiceInstance("DeploymentService",
                DeploymentService.class);
        deploymentService.getScenarioLifeCycleManager().registerLifeCycleJob(
                new LifeCycleJobUnDeployProcessMonitoring(scenario));
    }

    @Override
    public void restartProcessInstances(List<ProcessIdentifier> processIDs) throws EpiBaseException {
        SecurityContext.checkUserPermission("RestartProcess");//$NON-NLS-1$
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", //$NON-NLS-1$
                ProcessEngine.class);
        RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true);
        try {
            // Every id is re-created from its template with no start variables, all in one
            // context. One failure rolls back the whole context.
            for (ProcessIdentifier processIdentifier : processIDs) {
                processEngine.createProcessInstanceFromTemplate(processIdentifier.getProcessIdentifier(), null);
            }
            contextHandle.commit();
        } catch (EpiBaseException e) {
            contextHandle.rollback();
            throw e;
        } finally {
            contextHandle.close();
        }
    }

    @Override
    public LocalVariablesResult getProcessStartState(ProcessIdentifier processID) throws EpiBaseException {
        SecurityContext.checkUserPermission("RestartProcess");//$NON-NLS-1$
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", //$NON-NLS-1$
                ProcessEngine.class);
        RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true);
        try {
            // Missing runtime state is reported as a TechnicalException. Otherwise the event
            // variables are converted to Values, and the result holds no local-variable part.
            ProcessRuntimeState state = processEngine.getProcessRuntimeState(processID.getProcessIdentifier());
            if (state == null) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_restart_process._no_state_information_available"), false);
            }
            Map<String, Value> result = ProcessRecoveryIFImpl.adjustVariables(state.getEventVariables());
            contextHandle.commit();
            return new LocalVariablesResult(null, result);
        } catch (EpiBaseException e) {
            contextHandle.rollback();
            throw e;
        } finally {
            contextHandle.close();
        }
    }

    @Override
    public void restartProcessInstance(ProcessIdentifier processID, LocalVariablesResult data) throws EpiBaseException {
        SecurityContext.checkUserPermission("RestartProcess");//$NON-NLS-1$
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", //$NON-NLS-1$
                ProcessEngine.class);
        RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true);
        try {
            // Converts the edited variables of the result back to a container and starts a new
            // instance from the template with them.
            VariableContainer startState = ProcessRecoveryIFImpl.convertValueMapToVariableContainer(data.getProcessVars());
            processEngine.createProcessInstanceFromTemplate(processID.getProcessIdentifier(), startState);
            contextHandle.commit();
        } catch (EpiBaseException e) {
            contextHandle.rollback();
            throw e;
        } finally {
            contextHandle.close();
        }
    }

    /**
     * invalidate diagramm cache for a single scenario
     *
     * @param scenario the scenario to be invalidated
     */
    private synchronized void invalidateDiagrammCache(String scenario) {
        // Iterates over a copy of the keys, so removing entries from the map does not disturb the
        // iteration. This method and getProcessImage lock the same instance.
        List<VersionedReference<ProcessModell>> vRefs = new ArrayList<>();
        vRefs.addAll(processDiagrammCache.keySet());

        for (VersionedReference<ProcessModell> vRef : vRefs) {
            if (vRef.getReference().getProcessScenarioID().equals(scenario)) {
                processDiagrammCache.remove(vRef);
            }
        }
    }

    @Override
    public byte[] getProcessImage(ScenarioIdentifier scenario, String processModel, String versionTag) throws EpiBaseException {
        // Parses the model name with QName.valueOf and delegates to the reference overload.
        return getProcessImage(scenario, ReferenceFactory.createReferenceFromQName(
                QName.valueOf(processModel),
                ProcessModell.class), versionTag);
    }

    /*
     * renders the process diagram once and returns it from the cache afterwards
     */
    public synchronized byte[] getProcessImage(ScenarioIdentifier scenario, Reference<ProcessModell> processModellRef,
                                               String versionTag) throws EpiBaseException {
        // The cache key combines the reference and the version tag. onDeploy caches under "", so a
        // request with another tag renders and caches a second image. Rendering uses the
        // configured format.
        RuntimeContextHandle contextHandle = RuntimeContext.createContext(true);
        VersionedReference<ProcessModell> key = new VersionedReference<ProcessModell>(processModellRef, versionTag);
        try {
            if (!this.processDiagrammCache.containsKey(key)) {
                DocumentationService documentationService = (DocumentationService) ServiceRegistry.getServiceInstance("DocumentationService",
                        DocumentationService.class);
                byte[] resultImage = documentationService.renderImageOfScenarioElement(processModellRef, this.format);
                if (resultImage == null) {
                    throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_image"), true);
                }
                this.processDiagrammCache.put(key, resultImage);
            }
            contextHandle.commit();
        } catch (EpiBaseException e) {
            // Render failures are rolled back but not rethrown. For a key that was never cached,
            // the method then returns null.
            contextHandle.rollback();
        } finally {
            contextHandle.close();
        }
        return this.processDiagrammCache.get(key);
    }

    /**
     * simple content handler implementation which directly copies its properties to an outer
     * message data object
     *
     */
    private class PassThrougContentHandler implements ContentHandler {
        /**
         * The MessageData object owned by getMessageDataWithLimit; each handler call writes
         * straight into it.
         */
        private MessageData result;

        /**
         *
         * Constructor
         *
         * @param result the target message data result
         */
        public PassThrougContentHandler(MessageData result) {
            super();
            this.result = result;
        }

        @Override
        public void setContentType(String contentType) {
            result.setContentType(contentType);
        }

        /**
         * Ignored, because getMessageDataWithLimit sets the length from the bytes actually
         * buffered.
         */
        @Override
        public void setContentLength(int contentLength) {
            /* not set, must be set later */
        }

        @Override
        public void startSerialization(Map<String, String> messageProps) {
            result.setMessageProps(messageProps);
        };

        @Override
        public void setEncoding(String encoding) {
            result.setEncoding(encoding);
        }
    }

    @Override
    public MessageData getMessageDataWithLimit(String messageIdentifier, long limit) throws EpiBaseException {
        // The whole message content is collected in memory. A message that is not found returns
        // null, and a limit above 0 caps the number of bytes.
        MessageData result = new MessageData();
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        boolean isValid = false;
        result.setMessageID(messageIdentifier);
        result.setNodeID(BaseNodeData.getNodeId());
        isValid = getMessageData(messageIdentifier, bOut, new PassThrougContentHandler(result), limit);
        if (!isValid) {
            return null;
        }
        result.setContent(bOut.toByteArray());
        result.setContentLength(result.getContent().length);
        return result;
    }

    /*
     * reads the whole message content without a size limit
     */
    @Override
    public MessageData getMessageData(String messageIdentifier) throws EpiBaseException {
        // pass -1 as limit, thus it will not get applied
        return getMessageDataWithLimit(messageIdentifier, -1);
    }

    /**
     * helper private to apply a maximum length of a message to serialize
     *
     */
    private static class LimitOutputStream extends FilterOutputStream {
        /**
         * Counts the bytes passed to the stream. The count is checked before forwarding, so a
         * write that would exceed the limit throws before any of its bytes reach the target. With
         * a limit of 100 and 80 bytes written, a 30-byte write brings the count to 110 and throws,
         * while a 20-byte write that reaches exactly 100 passes.
         */
        private long sizeWritten = 0;
        private long limit;
        private boolean messageSizeIsOverLimit = false;

        /**
         * creates a new limit output stream
         *
         * @param limit the maximum number of bytes in the stream
         * @param out the target output stream adjusted
         */
        public LimitOutputStream(long limit, OutputStream out) {
            super(out);
            this.limit = limit;
        }

        /**
         * set when the length of the serialization target has reached its limit
         *
         * @return whether the length of the message is over the limit
         */
        public boolean isMessageSizeOverLimit() {
            return messageSizeIsOverLimit;
        }

        /**
         * private helper to check the limit parameter and thow an exception when the limit was reached
         *
         * @throws IOException the exception thrown when limit is reached
         */
        private void checkLimit() throws IOException {
            if (sizeWritten > limit) {
                messageSizeIsOverLimit = true;
                throw new IOException("Message size has reached limit of " + limit + ". Aborting serialization.");
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writes directly to the wrapped stream instead of through FilterOutputStream, whose
            // array writes call write(int) for every byte and would count each byte twice.
            sizeWritten += len;
            checkLimit();
            out.write(b, off, len);
        };

        @Override
        public void write(byte[] b) throws IOException {
            sizeWritten += b.length;
            checkLimit();
            out.write(b);
        }

        @Override
        public void write(int b) throws IOException {
            sizeWritten++;
            checkLimit();
            super.write(b);
        };

    }

    @Override
    public boolean getMessageData(String messageIdentifier, OutputStream out, ContentHandler handler, long limit)
            throws EpiBaseException {
        SecurityContext.checkUserPermission("ShowMessageData");//$NON-NLS-1$

        LimitOutputStream limitOutputStream = null;
        // A limit of 0 or less wraps nothing, so the full message is written;
        // getMessageData(String) passes -1 for this.
        if (limit > 0) {
            limitOutputStream = new LimitOutputStream(limit, out);
            out = limitOutputStream;
        }
        MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        Message msg = messageStore.getMessageByReference(messageIdentifier);
        ContentRepresentation contentRepresentation = null;
        if (msg == null) {
            return false;
        }
        try {
            if (msg != null) {
                // A stream representation is preferred. Its content length is passed to the
                // handler only when it is at least 0, and it is cast to int.
                StreamRepresentation streamContent = (StreamRepresentation) msg
                        .getContent(StreamRepresentation.class);
                if (streamContent != null) {
                    contentRepresentation = streamContent;
                    handler.setEncoding(streamContent.getEncoding());
                    handler.setContentType(streamContent.getContentType());
                    if (streamContent.getContentLength() >= 0) {
                        handler.setContentLength((int) streamContent.getContentLength());
                    }
                    handler.startSerialization(msg.getProperties().getUnmodifieableMap());
                    streamContent.writeTo(out);
                } else {

                    // The DOM fallback is written as XML encoded in ISO-8859-1. A message with
                    // neither representation writes nothing and still returns true.
                    DOMRepresentation domContent = (DOMRepresentation) msg.getContent(DOMRepresentation.class);
                    contentRepresentation = streamContent;
                    if (domContent != null) {
                        contentRepresentation = domContent;
                        handler.setContentType("text/xml"); //$NON-NLS-1$
                        handler.setEncoding("ISO-8859-1"); //$NON-NLS-1$
                        handler.startSerialization(msg.getProperties().getUnmodifieableMap());
                        XMLHelper.writeNode(out, domContent.getDocument(), "ISO-8859-1", true, "1.0", "yes"); //$NON-NLS-1$
                        out.flush();
                    }
                }
            }

        } catch (Exception e) {
            // The limit shows up as the IOException thrown from writeTo or writeNode. The flag
            // tells it apart from other failures and gives it its own localized message.
            if ((limitOutputStream != null) && (limitOutputStream.isMessageSizeOverLimit())) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.Message_size_has_reached_limit_stop_serialization", //$NON-NLS-1$
                        limit), true);
            }
            if (e instanceof EpiBaseException) {
                throw ((EpiBaseException) e);
            } else {
                throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_message_representation."), e, //$NON-NLS-1$
                        true);
            }
        } finally {
            // Closes whichever representation was written; it is null when the message had
            // neither.
            ResourceHelper.close(contentRepresentation);
        }
        return true;
    }

    @Override
    public ProcessRuntimeState getProcessRuntimeState(ProcessIdentifier processIdentifier) throws EpiBaseException {
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine",
                ProcessEngine.class);
        return processEngine.getProcessRuntimeState(processIdentifier.getProcessIdentifier());
    }

    @Override
    public Map<String, String> getMessageProperties(String messageIdentifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("ShowMessageData");
        RuntimeContextHandle contexHandler = RuntimeContext.createContext(false);
        Map<String, String> result = null;
        MessageStore messageStore = null;
        Message msg = null;
        try {
            messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore",
                    MessageStore.class);

            // A missing message raises a TechnicalException. The properties are copied into a new
            // HashMap, so the caller can change the result without touching the message's map.
            msg = messageStore.getMessageByReference(messageIdentifier);
            if (msg == null) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.message_with_identifier_{0}_not_found_in_message_store", //$NON-NLS-1$
                        messageIdentifier), false);
            }
            MessageProperties props = msg.getProperties();
            Map<String, String> propertyMap = props.getUnmodifieableMap();
            result = new HashMap<>();
            if (propertyMap != null) {
                result.putAll(propertyMap);
            }
            contexHandler.commit();
        } catch (EpiBaseException e) {
            contexHandler.rollback();
            throw e;
        } finally {
            contexHandler.close();
        }
        return result;
    }

    /**
     * gets the overall process state information for the local node in a runtime context
     *
     * @return the overview information of the local node
     * @throws EpiBaseException in case of errors
     */
    @Override
    public ProcessOverviewInfo getOverallProcessState() throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        RuntimeContextHandle contextHandle = RuntimeContext.createContext(true);
        try {
            // Returns the KPI manager's overall figures for this node, read inside the runtime
            // context opened here.
            ProcessOverviewInfo result = this.kpiManager.getOverallForNode();
            contextHandle.commit();
            return result;
        } catch (EpiBaseException e) {
            contextHandle.rollback();
            throw e;
        } finally {
            contextHandle.close();
        }
    }

    @Override
    public List<BusinessEventEntry> getBusinessEvents(ProcessIdentifier processIdentifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true);//$NON-NLS-1$
        Connection connection = null;
        ResultSet resSet = null;
        PreparedStatement statement = null;
        List<BusinessEventEntry> result = new ArrayList<>();
        try {
            connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            // One row per business event of the process. The four columns are read by position
            // into the entry constructor.
            statement = connection.prepareStatement(SQL_SELECT_BUS_EVENT);
            statement.setString(1, processIdentifier.getProcessIdentifier());
            resSet = statement.executeQuery();
            while (resSet.next()) {
                BusinessEventEntry entry = new BusinessEventEntry(resSet.getString(1), resSet.getString(2),
                        resSet.getString(3), resSet.getBoolean(4));
                result.add(entry);
            }
            contextHandle.commit();
            return result;
        } catch (Exception e) {
            contextHandle.rollback();
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            contextHandle.close();
        }
    }

    /**
     * Returns each business key name with its value for one process id; getBusinessKeys reads them
     * as columns 1 and 2.
     */
    private static String SQL_SEL_BUSINESS_KEY = "select PEK_BUSINESS_KEY_NAME, PEK_BUSINESS_KEY from ORC_PROCESS_EXT_BUSINESS_KEYS where PEK_PROCESS_ID = ?";

    @Override
    public List<BusinessKeyEntry> getBusinessKeys(ProcessIdentifier processIdentifier) throws EpiBaseException {
        SecurityContext.checkUserPermission("MonitorProcess");//$NON-NLS-1$
        RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true);//$NON-NLS-1$
        Connection connection = null;
        ResultSet resSet = null;
        PreparedStatement statement = null;
        List<BusinessKeyEntry> result = new ArrayList<>();
        try {
            connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            statement = connection.prepareStatement(SQL_SEL_BUSINESS_KEY);
            statement.setString(1, processIdentifier.getProcessIdentifier());
            resSet = statement.executeQuery();
            while (resSet.next()) {
                BusinessKeyEntry entry = new BusinessKeyEntry(resSet.getString(1), resSet.getString(2));
                result.add(entry);
            }
            contextHandle.commit();
            return result;
        } catch (Exception e) {
            contextHandle.rollback();
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            contextHandle.close();
        }
    }

    /**
     * called on startup of the container
     */
    public void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException {
        // Delegates container startup to the KPI handler.
        this.kpiHandler.onContainerStartup();
    }

    /**
     * called on shutdown of this container
     */
    public void shutdownContainer(DeploymentManager deploymentManager) throws EpiBaseException {
        // Delegates container shutdown to the KPI handler.
        this.kpiHandler.onContainerShutdown();
    }

    public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
        // Rebuilds the KPIs once after a shutdown in cluster mode has set the flag, then clears it
        // so later startups skip the rebuild.
        if (this.needInitOnStartup) {
            this.kpiHandler.onInvalidateKPI();
            this.needInitOnStartup = false;
        }
    }

    public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {
        // Outside cluster mode the flag stays as it is, so KPIs are not rebuilt on the next
        // startup.
        ClusterService clusterService = (ClusterService) ServiceRegistry.getServiceInstance("ClusterService",
                ClusterService.class);
        if (clusterService.isClusterModeActive()) {
            // KPIs become obsolete, recompute them on the next startup
            this.needInitOnStartup = true;
        }
    }

    public void activateScenario(String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
        // keep the cached keys of the other scenarios
        Map<String, List<String>> bkMap = new HashMap<>();
        // Copies the existing entries first, so the other scenarios keep their cached keys while
        // this scenario's entry is rebuilt. The copy replaces the field only after the rebuild has
        // succeeded.
        if (businessKeyMap != null) {
            bkMap.putAll(businessKeyMap);
        }
        buildBusinessKeyCacheForScenario(scenario, bkMap);
        businessKeyMap = bkMap;
    }

    /**
     * takes over all processes of the given node to the local node after a cluster switch
     *
     * @param targetNode the node whose processes are taken over
     * @throws EpiBaseException in case of load exceptions
     */
    private void onClusterSwitch(String targetNode) throws TechnicalException, EpiBaseException {
        // move the process states of the given node to the local node
        Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                Connection.class);
        ResultSet resSet = null;
        PreparedStatement statement = null;
        try {
            // Uses the caller's runtime context connection. The local node id is bound first and
            // the node being taken over second. After the update, the KPIs are initialized again,
            // the handler is notified and a warning event is published.
            statement = connection.prepareStatement(ProcessMonitoringImpl.SQL_UPDATE_PROCESS_STATE);
            statement.setString(1, BaseNodeData.getNodeId());
            statement.setString(2, targetNode);
            statement.executeUpdate();
        } catch (SQLException sql) {
            throw new TechnicalException("Failed to change fifo scheduling due to cluster switch", sql, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }

        // Now initialize KPI for the overall process states
        this.kpiManager.initializeKPIAll();

        // notify the kpi handler about the cluster switch
        this.kpiHandler.onClusterSwitch(targetNode);

        // publish a warning event about the switch
        EventClient eventClient = ((EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class))
                .getEventClient();
        eventClient.publishEvent(new SystemEvent(EventType.WARNING, EventSource.PROCESS_ENGINE, EventAction.UNDEFINED,
                "Switching all processes from" + targetNode + " to " + BaseNodeData.getNodeId(), null, null));
    }

    /**
     * Invalidates the KPIs after a cluster switch on the local node.
     *
     * @throws TechnicalException
     * @throws EpiBaseException
     */
    private void onClusterSwitchOnLocalNode() throws TechnicalException, EpiBaseException {
        // Only invalidates the KPIs through the handler; no process state rows are changed.
        this.kpiHandler.onInvalidateKPI();
    }

    /**
     * Handles the cluster switch and cluster deploy commands
     *
     * @param details the command details, holding the node or scenario name
     */
    public void onExtendedCommand(String action, Map<String, Object> details, DeploymentManager deploymentManager) throws EpiBaseException {
        // The three checks are independent and unknown actions are ignored. "CLUSTER.DEPLOY"
        // registers the same undeploy life-cycle job as onUnDeploy for the scenario named under
        // "ProcessScenarioName".
        if (action.equals("CLUSTERSWITCH")) {
            onClusterSwitch((String) details.get("CLUSTER.TARGET.NODE"));
        }
        if (action.equals("CLUSTER_SWITCH_ON_LOCAL_OCCURED")) {
            onClusterSwitchOnLocalNode();
        }
        if (action.equals("CLUSTER.DEPLOY")) {
            onUnDeploy((String) details.get("ProcessScenarioName"), deploymentManager);
        }
    }

    @Override
    public boolean isKpiDirty() {
        // Returns true between a shutdown in cluster mode and the next startup that rebuilds the
        // KPIs.
        return this.needInitOnStartup;
    }

    @ExportServiceMethod(parameterNames = "")
    @Override
    public void rebuildProcessOverview() throws EpiBaseException {
        // Runs the handler's rebuild in its own runtime context, committed on success and rolled
        // back on an EpiBaseException.
        SecurityContext.checkUserPermission("Recompute.Process.Overview");
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            this.kpiHandler.rebuildProcessOverview();
            handle.commit();
        } catch (EpiBaseException e) {
            handle.rollback();
            throw e;
        } finally {
            handle.close();
        }

    }

}
