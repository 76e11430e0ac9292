package emds.epi.impl.processengine.core;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.baseservice.OrchestraLinkFactory;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.lifecycle.LifeCycleJobAbortOnStartup;
import emds.epi.impl.processengine.queue.ExecuteSignal;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraVirtualMachineMemory;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.PreparedEnforcedStatement;
import emds.util.jdbc.SnapshotDeletion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the server implementation for the process handler.
 */
public class VolatileProcessHandlerServer extends VolatileProcessHandler implements ConfigurableObject
{
  private static final String SQL_WRITE_ABORT_INSTANCE = SQLStatementRepository.get("emds.epi.impl.processengine.core.volatileprocesshandlerserver.SQL_WRITE_ABORT_INSTANCE");
  private static final String SQL_DELETE_ABORTS_INSTANCE = SQLStatementRepository.get("emds.epi.impl.processengine.core.volatileprocesshandlerserver.SQL_DELETE_ABORTS_INSTANCE");
  private static final String SQL_READ_ALL_ABORTS = SQLStatementRepository.get("emds.epi.impl.processengine.core.volatileprocesshandlerserver.SQL_READ_ALL_ABORTS");
  private static final String SQL_DELETE_ALL_ABORTS = SQLStatementRepository.get("emds.epi.impl.processengine.core.volatileprocesshandlerserver.SQL_DELETE_ALL_ABORTS");

  private static final String SQL_DELETE_CACHED_PROCESSES =
      SQLStatementRepository.get("emds.epi.impl.processengine.core.volatileprocesshandlerserver.SQL_DELETE_CACHED_PROCESSES");
  private static final String SQL_DELETE_CACHED_PROCESSES_FOR_MODELL =
      SQLStatementRepository.get("emds.epi.impl.processengine.core.volatileprocesshandlerserver.SQL_DELETE_CACHED_PROCESSES_PER_MODELL");

  private static final String SQL_DELETE_SNAPSHOT_PREFIX =
      SQLStatementRepository.get("emds.epi.impl.processengine.core.volatileprocesshandlerserver.SQL_DELETE_SNAPSHOT_PREFIX");

  private static final String ATT_CACHE_LEVEL = "cacheSize";

  private static final int CACHE_LEVEL_DEFAULT = 500;

  private static final String INVALID_TOKEN_CLISTER = "INVALID.CLUSTER.SWITCH";

  static final String PROC_ABORT_TABLE = "ORC_PROCESS_ARBORT";

  private int cacheLevel;
  private ProcessInstancePersistenceLayer persistenceLayer;

  private Map<Reference<ProcessModell>, String> fifoCacheMode;

  private static boolean forcePersistence = false;

  private transient volatile long abortSnapshotValue;

  /**
   * Construct my self.
   */
  public VolatileProcessHandlerServer()
  {
    cacheLevel = CACHE_LEVEL_DEFAULT;
    persistenceLayer = new ProcessInstancePersistenceLayer(ProcessInstancePersistenceLayer.MODE_VOLATILE);
    fifoCacheMode = new ConcurrentHashMap<Reference<ProcessModell>, String>();
    // -1 marks the snapshot as not yet drawn. Abort records written before
    // initializeStartupSnapshot runs would store -1.
    abortSnapshotValue = -1;

    /**
     * Registration for snapshot deletion.
     */
    SnapshotDeletion.getInstance().registerSnapshotTable(PROC_ABORT_TABLE, "PRA_PROCSSMODELL", "PRA_DELETE_SNAPSHOT",
        SQL_DELETE_SNAPSHOT_PREFIX, "PRA_NODE");
  }

  /**
   * Initialize my startup snapshot.
   * 
   * @throws EpiBaseException The initialization failed.
   */
  public void initializeStartupSnapshot()
      throws EpiBaseException
  {
    IdentityService identityService;
    identityService = (IdentityService) ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
    // One sequence value is drawn per assignment of the process engine. Every abort record written
    // afterwards stores it in column 6, and it separates rows of earlier runs from rows of this
    // run at startup.
    abortSnapshotValue = identityService.getStrategy("SEQUENCE").getLongIdentifier(
        "ORC_PROCESS_ABORT_STARTUP");
  }

  /**
   * Set the cach level.
   * 
   * @param level The communication cache level extended for the interface.
   */
  public void setCacheLevel(int level)
  {
    cacheLevel = level;
  }

  @Override
  public void assignProcessEngine(ProcessEngine processEngine)
      throws EpiBaseException
  {
    super.assignProcessEngine(processEngine); // Call overwritten method
    initializeStartupSnapshot();
  }

  /**
   * Preload the force persistence mode.
   * 
   * @param forcePersistence Set forced persistence mode.
   */
  public static void setForcePersistence(boolean forcePersistence)
  {
    VolatileProcessHandlerServer.forcePersistence = forcePersistence;
  }

  @Override
  public void loadConfiguration(ConfigurationElement configurationElement)
      throws Exception
  {
    String cacheLevelVal;

    cacheLevelVal = configurationElement.getAttribute(ATT_CACHE_LEVEL);
    if (cacheLevelVal != null && cacheLevelVal.length() > 0)
    {
      cacheLevel = Integer.parseInt(cacheLevelVal);
    }

    // A missing, empty, zero or negative cacheSize falls back to 500. A non-numeric value throws
    // NumberFormatException from parseInt.
    if (cacheLevel <= 0)
    {
      cacheLevel = CACHE_LEVEL_DEFAULT;
    }
  }

  /**
   * Insert the shared node information about the valid process instance.
   * 
   * @param processInstance The new process.
   * @param parentToken The parent reference.
   * @throws EpiBaseException The writing did not work.
   */
  private void insertVolatileAbortRecord(ProcessInstance processInstance, TokenReference parentToken)
      throws EpiBaseException
  {
    RuntimeContext runtimeContext = null;
    PreparedStatement statement = null;
    Connection connection = null;

    try
    {
      runtimeContext = RuntimeContext.obtainContext();
      connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",
          Connection.class);
      statement = connection.prepareStatement(SQL_WRITE_ABORT_INSTANCE);

      // A null parent token stores SQL NULL in both parent columns. Such rows never trigger a
      // parent signal at startup or on cluster switch.
      if (parentToken != null)
      {
        statement.setString(1, parentToken.getProcessReference().getProcessIdentifier());
        statement.setString(2, parentToken.getUniqueIdentifier());
      }
      else
      {
        statement.setNull(1, Types.VARCHAR);
        statement.setNull(2, Types.VARCHAR);
      }
      statement.setString(3, processInstance.getProcessIdentifier());
      statement.setString(4, processInstance.getProcessModell().toString());
      statement.setString(5, BaseNodeData.getNodeId());
      // abortSnapshotValue stamps the row with the run in which it was written.
      statement.setLong(6, abortSnapshotValue);
      statement.execute();
    }
    catch (SQLException e)
    {
      throw new TechnicalException(
          LocalizedStringRepository.get("exception.failed_to_write_abort_identifier_for_volatile_process"), e, true);
    }
    finally
    {
      ResourceHelper.close(statement);
    }
  }

  /**
   * Fifo scheduling.
   * 
   * @param processModell The process for that scheduling is needed.
   * @return The real FIFO information.
   */
  private boolean isFifoModeScheduling(Reference<ProcessModell> processModell)
  {
    return fifoCacheMode.containsKey(processModell);
  }

  /**
   * Hook call from the local callback layer.
   * 
   * @param processModell The changed process modell.
   * @throws EpiBaseException Release failed.
   */
  @Override
  public void onInstallProcessModell(ProcessModell processModell)
      throws EpiBaseException
  {
    super.onInstallProcessModell(processModell);

    if (processModell.isFifo())
    {
      fifoCacheMode.put(processModell.getReference(), "");
    }
  }

  /**
   * Hook call from the local callback layer. This method ist synchron with
   * onInstallProcessModell from the EVENT layer.
   * 
   * @param processModell The changed process modell.
   * @throws EpiBaseException Release failed.
   */
  @Override
  public void onUnInstallProcessModell(Reference<ProcessModell> processModell)
      throws EpiBaseException
  {
    super.onUnInstallProcessModell(processModell);
    fifoCacheMode.remove(processModell);
  }

  /**
   * Create a process instance.
   * 
   * @param creator The creator.
   * @param processModell The used process modell.
   * @param startEvent The used start event within that process.
   * @param processOwner The owner call back.
   * @param processIdentifier An arbitrary identifier that may be assigned when
   *          creating the process instance. If null, a new identifier will be
   *          assigned.
   * @param isStandalone If true the process instance is marked as standalone and
   *          and will be handled within the transactional standalone mode.
   * @param versionTag Optional initial setting for the version tag.
   * @return The created process instance.
   * @throws EpiBaseException The creation failed.
   */
  @Override
  public ProcessInstance createProcessInstance(String creator, ProcessModell processModell, int startEvent,
      OrchestraLink processOwner, String processIdentifier, boolean isStandalone, String versionTag)
      throws EpiBaseException
  {
    ProcessInstance processInstance;

    processInstance = super.createProcessInstance(creator, processModell, startEvent, processOwner, processIdentifier,
        isStandalone, versionTag);

    // An abort record is written for every non-standalone instance, and for standalone ones only
    // when the modell's volatile policy is 0. onProcessFinish uses the same condition to delete
    // the record, so the two must stay in step.
    if (!processInstance.isStandalone() || processModell.getVolatilePoicy() == 0)
    {
      insertVolatileAbortRecord(processInstance, OrchestraLinkFactory.createFromLink(processOwner));
    }

    // The instance is forced to persistent mode when the in-memory count exceeds cacheLevel, when
    // memory usage is reported invalid, or when the static forcePersistence flag is set. For
    // example, with the default 500, the 501st active process is forced. Both branches set the
    // flag; only the non-FIFO branch emits the memory warning.
    if (internalGetActiveProcesses() > cacheLevel || !OrchestraVirtualMachineMemory.isMemoryUsageValid() || forcePersistence)
    {
      if (isFifoModeScheduling(processModell.getReference()))
      {
        ((ProcessInstanceImpl) processInstance).setForcePersistence(true);
      }
      else
      {
        ((ProcessInstanceImpl) processInstance).setForcePersistence(true);
        OrchestraVirtualMachineMemory.warnMemoryUsage("VolatileProcessHandlerServer.createProcessInstance", EventSource.PROCESS_ENGINE,
            EventActionsProcess.CREATE_PROCESS, "Forcing volatile processes to persistent mode");
      }
    }

    return processInstance;
  }

  /**
   * Possibility to make persistence processes or others objects On everychange if
   * there is a transaction this also can be a transaction specific action. Note:
   * Changing token persistence flags must be done within the onTokenSave().
   * 
   * @param processIdentifier The affected process.
   * @param processInstance The cache for the runtime events.
   * @throws TechnicalException Internal event handling failed.
   */
  @Override
  public void onProcessStart(String processIdentifier, ProcessInstance processInstance)
      throws TechnicalException
  {
    // Force-persistent instances skip the volatile start handling of the superclass.
    if (!((ProcessInstanceImpl) processInstance).isForcePersistence())
    {
      super.onProcessStart(processIdentifier, processInstance);
    }
  }

  @Override
  public List<String> getActiveProcessWithCallback(Reference<ProcessModell> processModell)
      throws EpiBaseException, RuntimeException
  {
    List<String> result;

    result = super.getActiveProcessWithCallback(processModell);
    // The result combines in-memory processes from the superclass with those held in the
    // persistence layer. This relies on the superclass returning a modifiable list.
    result.addAll(persistenceLayer.getActiveProcessWithCallback(processModell));
    return result;
  }

  @Override
  public int getActiveProcessesCount(Reference<ProcessModell> processModell)
      throws EpiBaseException
  {
    // The count combines in-memory and persisted instances of the modell.
    return super.getActiveProcessesCount(processModell) + persistenceLayer.getActiveProcessesCount(processModell);
  }

  /**
   * Free the abort information.
   * 
   * @param processModell The qualified name of the process modell.
   * @throws EpiBaseException Freeing failed.
   */
  private void freeAbortedInformation(String processModell)
      throws EpiBaseException
  {
    RuntimeContext runtimeContext = null;
    Connection connection = null;

    // Without a configured DATABASECONTEXT handler this is a no-op.
    if (!RuntimeContext.isHandlerConfigured("DATABASECONTEXT"))
    {
      return;
    }
    runtimeContext = RuntimeContext.obtainContext();
    connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);

    // A snapshot deletion job is recorded for the modell instead of deleting the abort rows
    // directly.
    SnapshotDeletion.getInstance().writeSnapshotJob(connection, PROC_ABORT_TABLE, processModell);
  }

  /**
   * Hook call from the local callback layer. This method ist synchron with
   * onInstallProcessModell from the EVENT layer.
   * 
   * @param processModell The changed process modell.
   * @param deploymentManager The calling context.
   * @throws EpiBaseException Release failed.
   */
  @Override
  public void onCleanupInteralStructures(ProcessModell processModell, DeploymentManager deploymentManager)
      throws EpiBaseException
  {
    super.onCleanupInteralStructures(processModell, deploymentManager);
    freeAbortedInformation(processModell.getReference().getQualifiedName().toString());
    persistenceLayer.deleteAllProcess(processModell.getReference());
  }

  /**
   * Get a process instance by its external identifier.
   * 
   * @param externalIdentifier The unique external String.
   * @return The process instance or null if not found.
   * @throws EpiBaseException The evaluation failed.
   */
  @Override
  public ProcessInstance getProcessInstanceByExtID(String externalIdentifier)
      throws EpiBaseException
  {
    ProcessInstance instance;

    // Attached instances are served from memory. Otherwise the persistence layer is consulted, and
    // null is returned when neither knows the identifier.
    if (isAttached(externalIdentifier)) // Already loaded
    {
      return super.getProcessInstanceByExtID(externalIdentifier);
    }

    instance = persistenceLayer.loadProcessFromExternal(externalIdentifier);
    if (instance == null)
    {
      return null;
    }

    // FIFO modells get the loaded instance moved into memory right away. Other modells return it
    // detached.
    if (isFifoModeScheduling(instance.getProcessModell()))
    {
      /**
       * Attach this process directly.
       */
      loadProcessAndAttachtoMemory(instance);
    }
    return instance;
  }

  /**
   * This instance is loaded from the persistance layer, but must be attacht to the
   * memory location for latter usage as version tag and so on. This is for FIFO.
   * 
   * @param processInstance The loaded instance.
   */
  public void loadProcessAndAttachtoMemory(ProcessInstance processInstance)
      throws EpiBaseException, RuntimeException
  {
    ProcessInstanceImpl intProcessInstance = (ProcessInstanceImpl) processInstance;
    // The ordering matters. The flag is cleared, the persisted copy is removed, and then the
    // instance is attached, so the instance ends up in memory only.
    intProcessInstance.setForcePersistence(false); // New process started
    persistenceLayer.removeProcessInstances(processInstance.getProcessIdentifier());
    attachToMemory(processInstance.getProcessIdentifier(), processInstance);
  }

  /**
   * Free the abort information.
   * 
   * @param processInstance The process identifier.
   * @throws EpiBaseException Freeing failed.
   */
  private void freeAbortedProcessList(String processInstance, boolean mayBeNull)
      throws EpiBaseException
  {
    RuntimeContext runtimeContext = null;
    PreparedEnforcedStatement statement = null;
    Connection connection = null;

    // Without a configured DATABASECONTEXT handler this is a no-op.
    if (!RuntimeContext.isHandlerConfigured("DATABASECONTEXT"))
    {
      return;
    }

    try
    {
      runtimeContext = RuntimeContext.obtainContext();
      connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT", Connection.class);
      statement = new PreparedEnforcedStatement(connection, SQL_DELETE_ABORTS_INSTANCE);
      statement.setString(1, processInstance);
      statement.executeUpdateWithNull(mayBeNull);
    }
    catch (SQLException e)
    {
      throw new TechnicalException(
          LocalizedStringRepository.get("exception.failed_to_delete_abort_identifier_for_volatile_process"), e, true);
    }
    finally
    {
      ResourceHelper.close(statement);
    }
  }

  /**
   * Remove only persistent information.
   * 
   * @param processIdentifier The process.
   * @param isAbort Abort or Finish?
   * @throws EpiBaseException Freeing failed.
   */
  @Override
  public void freePersistentProcessInformation(String processIdentifier, boolean isAbort)
      throws EpiBaseException
  {
    // Detached instances live only in the persistence layer and are removed there first. Attached
    // ones are handled by the superclass alone.
    if (!isAttached(processIdentifier))
    {
      persistenceLayer.removeProcessInstances(processIdentifier);
    }
    super.freePersistentProcessInformation(processIdentifier, isAbort); // No volatile here
  }

  /**
   * Hook call from the local callback layer.
   * 
   * @param processIdentifier The finished process.
   * @param processInstance The cache for the runtime events.
   * @param processModell The terminated process.
   * @throws EpiBaseException Release failed.
   */
  @Override
  public void onProcessFinish(String processIdentifier, ProcessInstance processInstance, ProcessModell processModell)
      throws EpiBaseException
  {
    // Detached instances are removed from the persistence layer before the superclass finish hook
    // runs.
    if (!isAttached(processIdentifier))
    {
      persistenceLayer.removeProcessInstances(processIdentifier);
    }
    super.onProcessFinish(processIdentifier, processInstance, processModell);

    // The condition matches the one in createProcessInstance. A record is deleted exactly when one
    // was written. mayBeNull is false here because a record is expected to exist.
    if (!processInstance.isStandalone() || processModell.getVolatilePoicy() == 0)
    {
      freeAbortedProcessList(processIdentifier, false);
    }
  }

  /**
   * Abort all parent processes.
   * 
   * @param parentProcess The process.
   * @param parentToken The token.
   */
  private void abortParentProcesses(String parentProcess, String parentToken)
      throws EpiBaseException
  {
    QueueFactory queueFactory;
    WorkQueueClient queueClient;
    ProcessEngine processEngine;
    LocalVars localVars;
    TokenReference token;
    queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
    // The error signal goes through a persistent queue so it survives the restart in which it is
    // issued.
    queueClient = queueFactory.lookupQueue(null, QualityOfService.PERSISTENT); // Must be persistent
    processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
    localVars = new LocalVars();
    token = processEngine.createTokenReferenceFromExtID(parentProcess, parentToken);
    localVars.setDefaultError(new ErrorObject("ERR_VOLATILE_PROCESS_ABORT",
        "Volatile child process was aborted on startup.", null, null));
    // An ERROR signal is sent to the parent token, carrying ERR_VOLATILE_PROCESS_ABORT as the
    // default error.
    queueClient.addWorkItem(new ExecuteSignal(token, localVars, ProcessSignal.ERROR, -1));
  }

  /**
   * The server was started. If we have still aborted processes, they may contain
   * special information like sub processes or process references. This is not
   * available to the user, but makes sure that all the volatile state is
   * terminated.
   * 
   * @throws EpiBaseException The initialization failed.
   */
  public void abortVolatileProcessesOnStart(long snapshotValue)
      throws EpiBaseException
  {
    RuntimeContext runtimeContext = RuntimeContext.obtainContext();
    Connection connection = null;
    PreparedStatement statement = null;
    PreparedStatement delStmt = null;

    try
    {
      connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",
          Connection.class);
      statement = connection.prepareStatement(SQL_READ_ALL_ABORTS);
      statement.setString(1, BaseNodeData.getNodeId());
      statement.setLong(2, snapshotValue);
      // The abort list is processed before the delete. If signalling fails with an exception, the
      // delete is never reached and the rows remain for a later attempt.
      executeAbortList(statement.executeQuery());
      /**
       * Deleting my information.
       */
      delStmt = connection.prepareStatement(SQL_DELETE_ALL_ABORTS);
      delStmt.setString(1, BaseNodeData.getNodeId());
      delStmt.setLong(2, snapshotValue);
      // The delete uses the same node and snapshot parameters as the read, so it covers the rows
      // just handled.
      delStmt.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new TechnicalException(e, true);
    }
    finally
    {
      ResourceHelper.close(statement);
      ResourceHelper.close(delStmt);
    }
  }

  /**
   * Execute abort list.
   * 
   * @param resSet The result set.
   * @throws EpiBaseException The abort handling failed.
   */
  private void executeAbortList(ResultSet resSet)
      throws EpiBaseException
  {
    MessageStore messageStore;
    MessageLock messageLock;
    EventService eventService;
    EventClient eventClient;
    PreparedStatement statement = null;
    PreparedStatement delStmt = null;
    ProcessEvent event;
    MasterdataService masterdataService;
    String nodeID;
    String processInstance;
    String processModell;
    String parentInstance;
    String parentToken;

    messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
    messageLock = messageStore.getMessageLock();

    masterdataService = (MasterdataService) ServiceRegistry.getServiceInstance("MasterdataService",
        MasterdataService.class);
    nodeID = masterdataService.getParameterValue("runtime.nodeid");

    eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
    eventClient = eventService.getEventClient();

    try
    {
      while (resSet.next())
      {
        processInstance = resSet.getString(3);
        processModell = resSet.getString(4);
        // Rows are skipped unless the process identifier contains the node id read from the
        // masterdata parameter "runtime.nodeid", so only instances created on this node get an
        // abort event, a parent signal and a lock release. This id comes from a different source
        // than BaseNodeData.getNodeId() used in the query.
        if (!processInstance.contains(nodeID))
        {
          continue;
        }
        event = new ProcessEvent(EventType.INFO, EventSource.PROCESS_ENGINE,
            EventActionsProcess.ON_ABORT_PROCESS, processInstance, processModell);
        eventClient.publishEventEnforced(event);

        parentInstance = resSet.getString(1);
        parentToken = resSet.getString(2);
        if (parentInstance != null && parentToken != null)
        {
          // Parent tokens overwritten with INVALID_TOKEN_CLISTER by a cluster switch were already
          // signalled at switch time, so they are not signalled a second time here.
          if (!parentToken.equals(INVALID_TOKEN_CLISTER))
          {
            abortParentProcesses(parentInstance, parentToken);
          }
        }

        /**
         * Finally we must release the lock for this process.
         */
        messageLock.unlockMessage(2, processInstance, processEngine.getLeaseTime(true));
      }
    }
    catch (SQLException e)
    {
      throw new TechnicalException(e, true);
    }
    finally
    {
      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);
      ResourceHelper.close(delStmt);
    }
  }

  /**
   * The server was started. If we have still aborted processes, they may contain
   * special information like sub processes or process references. This is not
   * available to the user, but makes sure that all the volatile state is
   * terminated.
   * 
   * @throws EpiBaseException The initialization failed.
   */
  @Override
  public void onStartup()
      throws EpiBaseException
  {
    DeploymentService deploymentService;
    deploymentService = (DeploymentService) ServiceRegistry.getServiceInstance("DeploymentService",
        DeploymentService.class);

    /**
     * Delete the status of all processes, may be the objects are still cached.
     */
    deleteVolatileCachedProcesses();

    // The job is handed the startup sequence value minus one. Rows written by this run carry
    // abortSnapshotValue itself and are not part of the set passed to the job.
    deploymentService.getScenarioLifeCycleManager().registerLifeCycleJob(
        new LifeCycleJobAbortOnStartup(abortSnapshotValue - 1, this));
  }

  /**
   * Delete the cached processes of this node.
   * 
   * @throws EpiBaseException The deletion failed.
   */
  private void deleteVolatileCachedProcesses()
      throws EpiBaseException
  {
    RuntimeContext runtimeContext = null;
    PreparedStatement statement = null;
    Connection connection = null;

    try
    {
      runtimeContext = RuntimeContext.obtainContext();
      connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",
          Connection.class);
      statement = connection.prepareStatement(SQL_DELETE_CACHED_PROCESSES);
      // Parameter 1 is bound to the constant 1. The delete is limited to this node's id.
      statement.setInt(1, 1);
      statement.setString(2, BaseNodeData.getNodeId());
      statement.execute();
    }
    catch (SQLException e)
    {
      throw new TechnicalException(
          LocalizedStringRepository.get("exception.failed_to_delete_cached_processes_from_database"), e, true);
    }
    finally
    {
      ResourceHelper.close(statement);
    }
  }

  /**
   * Hook call with an already saved object. This may be an process or a token
   * instance. Note: This hook must not perform another save operation. The fix
   * required flag is cleared completely. This hook is especial for keeping the
   * store synchronized.
   * 
   * @param processInstance The stored object, this is the runtime events.
   * @param firstTime This is the first time save for that object.
   * @throws EpiBaseException Internal event handling failed.
   */
  @Override
  public void onProcessSave(ProcessInstance processInstance, boolean firstTime)
      throws EpiBaseException
  {

    super.onProcessSave(processInstance, firstTime);

    // Only instances cached externally and not yet ended are written to the persistence layer.
    // Finished instances return early.
    if (!isCachedExternal(processInstance))
    {
      return;
    }
    if (processInstance.getEndTime() != null)
    {
      return;
    }

    /**
     * Switch to experience the rollback.
     */
    boolean wantExcept = false;
    if (wantExcept)
    {
      throw new TechnicalException("FADISDAFsdaf", true);
    }

    /**
     * Force persistence, since the cache was unloaded meanwhile.
     */
    ProcessInstanceImpl processInstanceImpl = (ProcessInstanceImpl) processInstance;
    // makePersistent runs before saveProcessInstance so the saved state is the persistent form.
    processInstanceImpl.makePersistent();
    persistenceLayer.saveProcessInstance(processInstance, firstTime);
  }

  /**
   * Delete the cached processes of a process modell.
   * 
   * @param processModell The modell.
   * @throws EpiBaseException The deletion failed.
   */
  public void deleteProcessCacheForModellOnActivation(ProcessModell processModell)
      throws EpiBaseException
  {
    RuntimeContext runtimeContext = null;
    PreparedStatement statement = null;
    Connection connection = null;

    try
    {
      runtimeContext = RuntimeContext.obtainContext();
      connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",
          Connection.class);
      statement = connection.prepareStatement(SQL_DELETE_CACHED_PROCESSES_FOR_MODELL);
      // Parameter 1 is bound to the constant 1. The delete is limited to the modell's qualified
      // name.
      statement.setInt(1, 1);
      statement.setString(2, processModell.getQualifiedName().toString());
      statement.execute();
    }
    catch (SQLException e)
    {
      throw new TechnicalException(
          LocalizedStringRepository.get("exception.failed_to_delete_cached_processes_from_database"), e, true);
    }
    finally
    {
      ResourceHelper.close(statement);
    }
  }

  /**
   * Execute abort list.
   * 
   * @param resSet The result set with only the affected processes.
   * @param nodeID The old node.
   * @throws EpiBaseException The abort handling failed.
   */
  private void executeAbortListForClusterSwitch(ResultSet resSet, String nodeID)
      throws EpiBaseException
  {
    PreparedStatement statement = null;
    PreparedStatement delStmt = null;
    String processInstance;
    String parentInstance;
    String parentToken;

    try
    {
      while (resSet.next())
      {
        processInstance = resSet.getString(3);
        if (!processInstance.contains(nodeID))
        {
          continue;
        }
        parentInstance = resSet.getString(1);
        parentToken = resSet.getString(2);
        if (parentInstance != null && parentToken != null && !parentToken.equals(INVALID_TOKEN_CLISTER))
        {
          abortParentProcesses(parentInstance, parentToken);
        }
      }
    }
    catch (SQLException e)
    {
      throw new TechnicalException(e, true);
    }
    finally
    {
      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);
      ResourceHelper.close(delStmt);
    }
  }

  /**
   * Abort all processes that exist on the cluster node. That is updated, in a
   * request to inform the caller.
   * 
   * @param fromNode The old node.
   */
  private void abortProcessesOnClusterSwitch(String fromNode)
      throws EpiBaseException
  {
    RuntimeContext runtimeContext = RuntimeContext.obtainContext();
    Connection connection = null;
    PreparedStatement statement = null;
    PreparedStatement delStmt = null;

    try
    {
      connection = (Connection) runtimeContext.getContextObject("DATABASECONTEXT",
          Connection.class);
      statement = connection
          .prepareStatement("SELECT PRA_PARENT_PROCESS,PRA_PARENT_TOKEN,PRA_PROCESSINSTANCE,PRA_PROCSSMODELL FROM ORC_PROCESS_ARBORT where PRA_NODE = ? and PRA_PARENT_PROCESS like 'P:%'");
      statement.setString(1, fromNode);
      // Parents are signalled before their tokens are invalidated. If signalling throws, the
      // tokens keep their values and a repeated switch signals them again.
      executeAbortListForClusterSwitch(statement.executeQuery(), fromNode);

      /**
       * Invalidate the parent tokens of the old node.
       */
      delStmt = connection
          .prepareStatement("update ORC_PROCESS_ARBORT set PRA_PARENT_TOKEN = ? where PRA_NODE = ? and PRA_PARENT_PROCESS like 'P:%'");
      delStmt.setString(1, INVALID_TOKEN_CLISTER);
      delStmt.setString(2, fromNode);
      delStmt.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new TechnicalException(e, true);
    }
    finally
    {
      ResourceHelper.close(statement);
      ResourceHelper.close(delStmt);
    }
  }

  /**
   * Hook call from the local callback layer, this is synchron with
   * onInstallProcessModell from the event engine. This is idempotent
   * 
   * @param clusterNode The switched cluster node.
   * @throws EpiBaseException Release failed.
   */
  @Override
  public void onClusterSwitchOccured(String clusterNode)
      throws EpiBaseException
  {
    super.onClusterSwitchOccured(clusterNode);
    abortProcessesOnClusterSwitch(clusterNode);
  }

  /**
   * The caller wants to start a new instance, so we must cleanup our state.
   * 
   * @param processIdentifier The external processIdentifier.
   * @throws EpiBaseException Release failed.
   */
  @Override
  public void freeProcessInformationForRestart(String processIdentifier)
      throws EpiBaseException
  {
    /**
     * Remove external processes.
     */
    freeAbortedProcessList(processIdentifier, true);
    // A lookup is done first so removal happens only when a persisted copy exists.
    if (persistenceLayer.loadProcessFromExternal(processIdentifier) != null) // Nice to have
    {
      persistenceLayer.removeProcessInstances(processIdentifier);
    }
  }
}
