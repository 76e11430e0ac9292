package emds.epi.impl.processengine.core;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.common.SchedulePriority;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.ErrorTrigger;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.EventIntermediate;
import emds.epi.decl.modell.process.EventStart;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.MessageTrigger;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.SignalTrigger;
import emds.epi.decl.modell.process.TimerTrigger;
import emds.epi.decl.modell.process.TransactionSpec;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ConfigurationUtil;
import emds.epi.decl.server.baseservices.EnvironmentSettingListener;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ExtendedJavaComponentService;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.StatefulServiceImpl;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.ScenarioLifeCycleManager;
import emds.epi.decl.server.esb.Abonement;
import emds.epi.decl.server.esb.EnterpriseServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.ProcessTokenEvent;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.landscape.TransactionFactory;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.QualityOfServiceAdapter;
import emds.epi.decl.server.processengine.AssignmentListener;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.PreAllocatedProcess;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessCreationHandler;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessHandler;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessMode;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.ProcessStateManager;
import emds.epi.decl.server.processengine.ProcessStatePersistence;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.ProcessTransactionStrategy;
import emds.epi.decl.server.processengine.ReDeployStrategy;
import emds.epi.decl.server.processengine.RecoverableObject;
import emds.epi.decl.server.processengine.RecoveryManager;
import emds.epi.decl.server.processengine.RecoveryStrategy;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.BusinessEventEntry;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.queuing.QOSInfoSource;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerHelper;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.processengine.AbortOnRedeployStrategy;
import emds.epi.impl.processengine.DenyReDeployWhenRunning;
import emds.epi.impl.processengine.ExecutableProcessModell;
import emds.epi.impl.processengine.HibernateProcessStatePersistence;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.processengine.ProcessRuntimeState;
import emds.epi.impl.processengine.ProcessScheduleStrategy;
import emds.epi.impl.processengine.ProcessStateManagerVolatileEmpty;
import emds.epi.impl.processengine.RestartOnRedeployStrategy;
import emds.epi.impl.processengine.StrategyUtil;
import emds.epi.impl.processengine.core.cluster.TransferExecuteSignalToNode;
import emds.epi.impl.processengine.core.schedule.groupedfifo.VolatileCachedGroupedFifoStateList;
import emds.epi.impl.processengine.execute.ProcessResponseHandler;
import emds.epi.impl.processengine.execute.StartProcessEvent;
import emds.epi.impl.processengine.queue.DistributeProcessOverCluster;
import emds.epi.impl.processengine.queue.ExecuteSignal;
import emds.epi.impl.processengine.queue.WorkItemSendMessage;
import emds.epi.impl.processengine.queue.WorkItemServiceTask;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.Duration;
import emds.util.Enums;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.TimeUnit;
import emds.util.collection.ConcurrentHashMapEmptyKey;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import ixvarex.alert.DefaultAlertSubscriptionHandler;
import ixvarex.alert.decl.AlertVariableSource;
import ixvarex.alert.decl.VariableDecl;
import ixvarex.alert.decl.VariableReference;
import ixvarex.alert.server.decl.AlertPublisher;
import ixvarex.alert.server.decl.AlertSubscriber;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * Besides the engine contract, the class serves as a QOS info source for the two "Fifo.Sequential"
 * queues (registered in startup only when no maxfifoqueue is configured), as an alert variable
 * source and publisher, and as a settings listener that reloads the housekeeping lease times.
 */
public class ProcessEngineImpl extends StatefulServiceImpl implements ProcessEngine, QOSInfoSource, AlertVariableSource,
		AlertPublisher, EnvironmentSettingListener {
	/**
	 * Alert variable raised true when a model is deployed or started up and false on undeploy; the
	 * value is published per model reference through alertSubscriptions.
	 */
	static final String VAR_AVAILABLE = "PROCESS.AVAILABLE";
	/**
	 * Alert variable raised true on install and false on uninstall or undeploy.
	 */
	static final String VAR_INSTALLED = "PROCESS.INSTALLED";
	private static Logger logger = Logger.getLogger("emds.epi");
	/**
	 * Environment setting keys whose values loadDuration parses as "amount,unit" into the success
	 * and failure lease times.
	 */
	private static final String PARAM_HOUSEKEEPING_PROCESS_SUCCESS = "Housekeeping.ProcessCleanup.SUCCESS.cleanup";
	private static final String PARAM_HOUSEKEEPING_PROCESS_FAILURE = "Housekeeping.ProcessCleanup.FAILURE.cleanup";

	/**
	 * Element and attribute names read by loadConfiguration from the engine's configuration
	 * element.
	 */
	private final String ELEMENT_SCHEDULE_PRIO = "schedulepriority";
	private final String ATTRIBUTE_TYPE = "type";
	/**
	 * Parameter names read by loadConfiguration; a missing parameter keeps the field default and
	 * logs a warning, except SEND_EVENT_ON_ABORT, which defaults to "false".
	 */
	private final String NAME_TRACE_MODE = "DEFAULT_TRACE_MODE";
	private final String NAME_PROCESS_EVENT_MODE = "PROCESS_EVENT_MODE";
	private final String NAME_SEND_EVENT_ON_ABORT = "SEND_EVENT_ON_ABORT";
	private final String NAME_LOCKTIMEOUT = "PROCESSINSTANCE.LOCKTIMEOUT";

	private final String ELEMENT_STATE_PERSISTENCE = "state_persistence";

	private final String ELEMENT_PROCESS_HANDLER = "processhandler";
	private final String ELEMENT_PROCESS_SCHEDULE = "schedule_strategy";
	private final String ELEMENT_QUALITY = "quality";
	private final String ATTRIBUTE_QUEUE_SIZE = "maxfifoqueue";

	/**
	 * Internal variable name under which the creator passed to intCreateProcessInstance is stored
	 * on the root token.
	 */
	private static final String CREATED_BY = "_CREATED_BY_";

	/**
	 * Value of PROCESS_EVENT_MODE that turns on delta mode for token events; any other value turns
	 * it off, and a missing parameter turns it on.
	 */
	private static final String PROCESS_EVENT_DELTA = "delta";

	private final String ELEMENT_INSTANCE_VOLATILE = "instance_state_volatile";

	private final String ELEMENT_INSTANCE_PERSISTENCE = "instance_state_persistent";
	/**
	 * Group given to every instance whose model is not grouped FIFO, and to grouped ones whose
	 * start event yields a null or empty group.
	 */
	private final String DEFAULT_PROCESS_GROUP = "DEFAULT";

	private final String ELEMENT_RECOVERY_MANAGER = "recovery_manager";

	private final String ELEMENT_RESTART_STRATEGY = "restart_strategy";

	private final String ATTRIBUTE_MODE = "mode";

	// indices into recoveryMode
	private final int RECOVERY_MODE_EMPTY = 0;
	private final int RECOVERY_MODE_RESET = 1;
	private final int RECOVERY_MODE_RESTART = 2;

	/**
	 * Timeout handed to ProcessResponseHandler.waitForResponse by the executeProcess overload that
	 * takes no timeout.
	 */
	private static long WAIT_INFINITE = -1;

	/**
	 * Deployed models by reference. Entries created with a null executable model and null version
	 * tag are placeholders that redeploy code inserts only so that lookups by reference succeed,
	 * and it removes them afterwards.
	 */
	private Map<Reference<ProcessModell>, ModellContainer> deployedModells = new ConcurrentHashMapEmptyKey<Reference<ProcessModell>, ModellContainer>();
	/**
	 * Filled by attachStrategies with either persistentState or volatileState; getStateManager
	 * fails for a reference that was never attached.
	 */
	private Map<Reference<ProcessModell>, ProcessStateManager> stateManagers = new ConcurrentHashMapEmptyKey<Reference<ProcessModell>, ProcessStateManager>();
	/**
	 * Filled by attachStrategies with one of the two shared strategy instances below;
	 * getTransactionStrategy fails for a reference that was never attached.
	 */
	private Map<Reference<ProcessModell>, ProcessTransactionStrategy> taStrategy = new ConcurrentHashMapEmptyKey<Reference<ProcessModell>, ProcessTransactionStrategy>();
	/**
	 * Trace mode given to models whose log level is 0; loadConfiguration may replace it with
	 * DEFAULT_TRACE_MODE.
	 */
	private short defaultTraceMode = 1;
	/**
	 * Replaced by PROCESSINSTANCE.LOCKTIMEOUT when configured, with a floor of 20 applied; handed
	 * out by getLockTimeout.
	 */
	private int defaultLockTimeout = 60;
	/**
	 * Installed by loadConfiguration from the recovery_manager element; onErrorOccured stores the
	 * recovery info of suspended tokens here.
	 */
	private RecoveryManager recoveryManager = null;
	/**
	 * Loads and stores the per-model ProcessMode; falls back to HibernateProcessStatePersistence
	 * when no state_persistence element is configured.
	 */
	private ProcessStatePersistence statePersistence = null;
	/**
	 * Handlers picked by getProcessHandler: process identifiers starting with "V:" belong to the
	 * volatile handler, persistent models and "P:" identifiers to the persistent one.
	 */
	private ProcessHandler volatileHandler = null;
	private ProcessHandler persistenthandler = null;
	/**
	 * Schedule strategies picked by a model's FIFO and grouped-FIFO flags; the grouped one is
	 * optional in the configuration and is null-checked in startup, shutdown and the cluster
	 * switch code.
	 */
	private ProcessScheduleStrategy bestEffortStrategy = null;
	private ProcessScheduleStrategy fifoStrategy = null;
	private ProcessScheduleStrategy fifoStrategyGroup = null;
	/**
	 * One shared instance of each transaction strategy; attachStrategies gives the XA strategy
	 * only to models with a non-standard transaction spec.
	 */
	private ProcessTransactionStrategy noTransaction = new NoTransactionStrategy();
	private ProcessTransactionStrategy xaTransaction = new XATransactionStrategy();
	/**
	 * Stays -1 unless the quality element sets maxfifoqueue; while negative, startup and shutdown
	 * register and remove this engine as QOS info source of the sequential FIFO queues.
	 */
	private volatile long maxFifoQueue = -1L;
	/**
	 * Lease times in milliseconds for successful and aborted processes, returned by getLeaseTime;
	 * -1 when the setting is empty or missing, and refreshed by settingsChanged.
	 */
	private volatile long successLeaseTime = -1;
	private long errorLeaseTime = -1;

	/**
	 * Node id read from the "runtime.nodeid" master data parameter in onStartup and passed to
	 * SynchronousProcessExecution by executeProcess.
	 */
	private String localNode = null;
	/**
	 * Redeploy strategies chosen by the model's redeploy policy in getRedeployStrategy.
	 */
	private ReDeployStrategy reDeployAbort = new AbortOnRedeployStrategy();
	private ReDeployStrategy reDeployRestart = new RestartOnRedeployStrategy();
	private ReDeployStrategy reDeployDeny = new DenyReDeployWhenRunning();

	/**
	 * Three slots indexed by the RECOVERY_MODE constants and filled by restart_strategy elements
	 * through their mode attribute; a slot without a configured element stays null and
	 * getRecoveryStrategy then returns null.
	 */
	private RecoveryStrategy[] recoveryMode = new RecoveryStrategy[3];
	/**
	 * Empty placeholders until loadConfiguration loads the configured persistent and volatile
	 * state managers.
	 */
	private ProcessStateManager volatileState = new ProcessStateManagerVolatileEmpty();
	private ProcessStateManager persistentState = new ProcessStateManagerVolatileEmpty();
	/**
	 * Set from SEND_EVENT_ON_ABORT and reported by wantSystemEventOnImplicitAbort.
	 */
	private boolean sendEventOnAbort = false;

	/**
	 * Keeps the alert subscribers and publishes the PROCESS.AVAILABLE and PROCESS.INSTALLED values
	 * for each model reference.
	 */
	private DefaultAlertSubscriptionHandler alertSubscriptions = new DefaultAlertSubscriptionHandler("ProcessEngine");

	/**
	 * Created only when the cluster is active; the distribute, transfer and receive methods call
	 * it without a null check.
	 */
	private ClusterProcessDistributionHandler clusterHandler;

	/**
	 * Revision drawn from a sequence; it is attached to creation events and passed to the abort
	 * and cluster restart routines so they can relate state to the current deployment revision.
	 */
	private transient volatile long updateRevision = -1;

	/**
	 * Handed to the StatefulServiceImpl constructor, naming ProcessModell as the element type this
	 * service works with.
	 */
	static Class[] helper = { ProcessModell.class };

	public ProcessEngineImpl() {
		super(helper);
	}

	/**
	 * Draws the next long from the identity service's SEQUENCE strategy under the
	 * ORC_PROCESS_STATE key, so each call yields a new revision.
	 */
	public void generateNextUpdateValue() throws EpiBaseException {
		IdentityService identityService = (IdentityService) ServiceRegistry.getServiceInstance("IdentityService",
				IdentityService.class);
		updateRevision = identityService.getStrategy("SEQUENCE")
				.getLongIdentifier("ORC_PROCESS_STATE.UPDATE_REVERSION");
	}

	public long getUpdateRevision() {
		return updateRevision;
	}

	/**
	 * Resets the static caches of both FIFO state lists, then lets both state managers react to
	 * container startup, and only afterwards draws a fresh update revision.
	 */
	public void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException {
		VolatileCachedGroupedFifoStateList.onStartup();
		VolatileCachedFifoStateList.onStartup();
		volatileState.onContainerStartup();
		persistentState.onContainerStartup();
		generateNextUpdateValue();
	}

	@Override
	public long getLeaseTime(boolean isAborted) {
		if (isAborted) {
			return errorLeaseTime;
		}
		else {
			return successLeaseTime;
		}
	}

	/**
	 * Returns the state manager attachStrategies chose for the model; a model that was never
	 * attached raises a TechnicalException.
	 */
	public ProcessStateManager getStateManager(Reference<ProcessModell> modell) throws EpiBaseException {
		ProcessStateManager stateManager = (ProcessStateManager) stateManagers.get(modell);
		if (stateManager == null) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_obtain_state_manager"),
					false);
		}
		return stateManager;
	}

	/**
	 * Picks one of the two state managers by persistence alone, with no model lookup, so it also
	 * works for models that are not deployed.
	 */
	public ProcessStateManager getStateManagerByPersistenceType(boolean isPersistent) throws EpiBaseException {
		if (isPersistent) {
			return persistentState;
		}
		else {
			return volatileState;
		}
	}

	/**
	 * Returns the strategy attachStrategies chose for the model and fails the same way as
	 * getStateManager when none was chosen.
	 */
	private ProcessTransactionStrategy getTransactionStrategy(Reference<ProcessModell> modell)
			throws EpiBaseException {
		ProcessTransactionStrategy strategy = (ProcessTransactionStrategy) taStrategy.get(modell);
		if (strategy == null) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_obtain_state_manager"),
					false);
		}
		return strategy;
	}

	/**
	 * Records both per-model choices. Transaction: XA only when a spec exists and is not standard,
	 * otherwise no transaction. State manager: persistent whenever isPersistentStateManager is
	 * true, so a volatile model with redeploy policy 1 is still tracked by the persistent state
	 * manager.
	 */
	private void attachStrategies(ProcessModell modell) throws EpiBaseException {
		if (modell.getTransactionSpec() != null) {
			if (!modell.getTransactionSpec().isStandard()) {
				taStrategy.put(modell.getReference(), xaTransaction);
			}
			else {
				taStrategy.put(modell.getReference(), noTransaction);
			}
		}
		else {
			taStrategy.put(modell.getReference(), noTransaction);
		}

		if (isPersistentStateManager(modell)) {
			stateManagers.put(modell.getReference(), persistentState);
		}
		else {
			stateManagers.put(modell.getReference(), volatileState);
		}
	}

	/**
	 * Volatile policy 1 selects the restart slot regardless of persistence; otherwise a persistent
	 * model gets the empty slot and a volatile one the reset slot.
	 */
	private RecoveryStrategy getRecoveryStrategy(ProcessModell procModell) throws EpiBaseException {
		if (procModell.getVolatilePoicy() == 1) {
			return recoveryMode[RECOVERY_MODE_RESTART];
		}
		else {
			if (procModell.isPersistent()) {
				return recoveryMode[RECOVERY_MODE_EMPTY];
			}
			else {
				return recoveryMode[RECOVERY_MODE_RESET];
			}
		}
	}

	/**
	 * Resolves the recovery strategy through the deployed container, failing with a
	 * TechnicalException when the model is not deployed.
	 */
	private RecoveryStrategy getRecoveryStrategy(Reference<ProcessModell> modell) throws EpiBaseException {
		ModellContainer container = (ModellContainer) deployedModells.get(modell);
		if (container == null) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_obtain_state_manager"),
					false);
		}
		return getRecoveryStrategy(container.getProcessModell());
	}

	@Override
	public void prepareSchedulingForRestart(Reference<ProcessModell> processModellReference, boolean executeImmediately)
			throws TechnicalException, EpiBaseException {
		ModellContainer modelContainer = (ModellContainer) deployedModells.get(processModellReference);
		ProcessModell processModell = null;
		if (modelContainer != null) {
			processModell = modelContainer.getProcessModell();
		}
		else {
			// not deployed
			PersistenceService peristenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
					"PersistenceService", PersistenceService.class);
			ProcessScenario scenario = peristenceService.getProcessScenario(processModellReference
					.getProcessScenarioID());
			processModell = (ProcessModell) scenario.load(processModellReference);
		}
		getScheduleStrategy(processModell).prepareSchedule(processModellReference, executeImmediately);
	}

	@Override
	public void releasePreparedSchedule(Reference<ProcessModell> processModellReference, String processReference)
			throws EpiBaseException {
		ModellContainer modelContainer = (ModellContainer) deployedModells.get(processModellReference);
		ProcessModell processModell = null;
		if (modelContainer != null) {
			processModell = modelContainer.getProcessModell();
		}
		else {
			// not deployed
			PersistenceService peristenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
					"PersistenceService", PersistenceService.class);
			ProcessScenario scenario = peristenceService.getProcessScenario(processModellReference
					.getProcessScenarioID());
			processModell = (ProcessModell) scenario.load(processModellReference);
		}
		getScheduleStrategy(processModell).releasePreparedSchedule(processModellReference, processReference);
	}

	/**
	 * Only a StartProcessEvent start node can compute a group from the variables; any other start
	 * node, or a null or empty result, yields DEFAULT, so a start event that evaluates to "" ends
	 * up in group "DEFAULT".
	 */
	private String computeProcessGroup(ModellContainer modelContainer, VariableContainer variables, int startNodeID)
			throws EpiBaseException {
		ProcessObject processObject = modelContainer.getExecutableModell().getProcessObject(startNodeID);
		String processGroup = DEFAULT_PROCESS_GROUP;
		if (processObject instanceof StartProcessEvent) {
			processGroup = ((StartProcessEvent) processObject).computeProcessGroup(variables);
		}
		if (processGroup == null || processGroup.length() == 0) {
			processGroup = DEFAULT_PROCESS_GROUP;
		}
		return processGroup;
	}

	@Override
	public PreAllocatedProcess preAllocatedRessourcesForProcessCreation(Reference<ProcessModell> processModellReference,
			int startNodeID, VariableContainer variables) throws EpiBaseException {
		if (!BaseNodeData.isClusterActive()) {
			return null;
		}

		if (!deployedModells.containsKey(processModellReference)) {
			throw new TechnicalException("Processmodellname is not deployed", false);
		}

		ModellContainer modelContainer = (ModellContainer) deployedModells.get(processModellReference);
		ProcessModell processModell = modelContainer.getProcessModell();

		if (!processModell.isPersistent()) {
			// only persistent process can be migrated over cluster as of today
			return null;
		}
		if (!processModell.isFifo()) {
			// only fifo process can be migrated over cluster as of today
			return null;
		}

		// Obtain process identifier from TYP (P or V) => System
		ProcessHandler processHandler = getProcessHandler(processModell.isPersistent());
		String processIdentifier = processHandler.preCreateProcessIdentifier(processModell);
		String processGroup = DEFAULT_PROCESS_GROUP;
		if (processModell.isFifo() && processModell.isGroupedFifo()) {
			processGroup = computeProcessGroup(modelContainer, variables, startNodeID);
		}

		getScheduleStrategy(processModell).preAquireScheduleOnCreation(processModellReference, processIdentifier,
				processGroup);
		return new PreAllocatedProcess(processIdentifier, processGroup);
	}

	@Override
	public void preAllocateRessourcesForProcessRestart(Reference<ProcessModell> processModellReference,
			String processIdentifier, String groupName) throws EpiBaseException {
		if (!deployedModells.containsKey(processModellReference)) {
			throw new TechnicalException("Processmodellname is not deployed", false);
		}

		ModellContainer modelContainer = (ModellContainer) deployedModells.get(processModellReference);
		ProcessModell processModell = modelContainer.getProcessModell();
		getScheduleStrategy(processModell).preAquireScheduleOnRestart(processModellReference, processIdentifier,
				groupName);
	}

	@Override
	public ProcessInstance createProcessInstance(String creator, Reference<ProcessModell> processModellName,
			int startEvent, VariableContainer processVariables, ProcessCreationHandler handler,
			OrchestraLink processOwner, String reUseProcessIdentifier, boolean isStandalone, UserInfo userInfo,
			boolean keepOnNode, boolean isClusterRestart, boolean isSchedulingPrepared,
			boolean isPreAllocatedIdentifier, String processGroup, String globalSessionIdentifier)
			throws TechnicalException {
		QualityOfService current = RuntimeContext.obtainContext().getQualityOfService();
		try {
			return intCreateProcessInstance(creator, processModellName, startEvent, processVariables, handler,
					processOwner, reUseProcessIdentifier, isStandalone, userInfo, keepOnNode, isClusterRestart,
					isSchedulingPrepared, isPreAllocatedIdentifier, processGroup, globalSessionIdentifier);
		}
		finally {
			RuntimeContext.obtainContext().setQualityOfService(current);
		}
	}

	/**
	 * Creates, initializes, registers and schedules one process instance. Every exception raised
	 * after the first two checks, TechnicalException included, is rewrapped in a new
	 * TechnicalException.
	 */
	public ProcessInstance intCreateProcessInstance(String creator, Reference<ProcessModell> processModellName,
			int startEvent, VariableContainer processVariables, ProcessCreationHandler handler,
			OrchestraLink processOwner, String reUseProcessIdentifier, boolean isStandalone, UserInfo userInfo,
			boolean keepOnNode, boolean isClusterRestart, boolean isSchedulingPrepared,
			boolean isPreAllocatedIdentifier, String processGroup, String globalSessionIdentifier)
			throws TechnicalException {
		logger.log(Level.INFO, "Creating process instance creator: {0}, process: {1}, event= {2}", new Object[] {
				creator, processModellName.toString(), startEvent });
		// An undeployed model or a start event of -1 is rejected before any state is touched.
		if (!deployedModells.containsKey(processModellName)) {
			throw new TechnicalException("Processmodellname is not deployed", false);
		}
		if (startEvent == -1) {
			throw new TechnicalException(LocalizedStringRepository
					.get("exception.failed_to_start_process._no_start_event_supplied"), false);
		}
		try {
			ModellContainer modelContainer = (ModellContainer) deployedModells.get(processModellName);
			ProcessModell processModell = modelContainer.getProcessModell();
			// The model's persistence decides the quality of service the context is switched to
			// before the handler creates the instance.
			QualityOfService requiredQOS = (processModell.isPersistent() ? QualityOfService.PERSISTENT
					: QualityOfService.VOLATILE);
			TransactionSpec transactionSpec = processModell.getTransactionSpec();

			// check if process modell is active
			if (!isClusterRestart) {
				// The active check is skipped for cluster restarts, so a process moved from
				// another node starts even while its model is inactive here.
				if (!modelContainer.isActive()) {
					throw new TechnicalException(LocalizedStringRepository
							.get("exception.failed_to_start_process._process_modell_is_not_active."), false);
				}
			}

			if (isClusterRestart) {
				// On a cluster restart with a known identifier, the cached instance is invalidated
				// and reloaded; if it still exists it is returned as is, so the process is not
				// created twice.
				if (reUseProcessIdentifier != null) {
					invalidate(reUseProcessIdentifier);
					ProcessInstance instance = getProcessInstanceByExtID(reUseProcessIdentifier);
					if (instance != null) {
						return instance;
					}
				}
			}

			// The start event id must resolve to an EventStart in the model; any other flow object
			// is rejected.
			if (!(processModell.getFlowObjectByID(startEvent) instanceof EventStart)) {
				throw new TechnicalException(LocalizedStringRepository
						.get("exception.failed_to_start_process._event_is_not_of_type_start_event."), false);
			}

			// check transaction constraints
			// => just to be on the safe side, in best effort processing it
			// should be checked before creation
			if (transactionSpec != null) {
				// For non-standard transaction specs the transaction factory checks that a
				// transaction can be started before the instance is created.
				if (!transactionSpec.isStandard()) {
					TransactionFactory transactionFactory = (TransactionFactory) ServiceRegistry.getServiceInstance(
							"TransactionFactory", TransactionFactory.class);
					transactionFactory.checkStartTransaction(transactionSpec);
				}
			}

			// switch the context to read Quality of processing
			RuntimeContext.obtainContext().setQualityOfService(requiredQOS);

			// Get the instance in the correct mode
			ProcessHandler processHandler = getProcessHandler(processModell.isPersistent());
			// The handler may honour reUseProcessIdentifier or issue a new identifier; the
			// comparison further down detects which one happened.
			ProcessInstance processInstance = processHandler.createProcessInstance(creator, processModell, startEvent,
					processOwner, reUseProcessIdentifier, isStandalone, modelContainer.getVersionTag());

			ProcessToken rootToken = processInstance.getRootToken();
			// A pre-allocated identifier is not a restart, so clearing it makes the rest of the
			// method treat the instance as a fresh creation (onProcessStart, CREATE event).
			if (isPreAllocatedIdentifier) {
				// It will be not longer used to log a new number
				reUseProcessIdentifier = null;
			}

			// set global session identifier on root token for database
			// implementation
			if (globalSessionIdentifier == null) {
				// Without a global session identifier the instance's own identifier serves as the
				// session, stored on the root token as GLOBALSESSION.
				globalSessionIdentifier = processInstance.getProcessIdentifier();
			}

			rootToken.setInternalVariable("GLOBALSESSION", globalSessionIdentifier);

			logger.log(Level.INFO, "Processinstance created: {0}, {1}", processInstance.getProcessIdentifier());

			// Informieren über bereits vorhandenen Restart
			if (reUseProcessIdentifier != null
					&& !reUseProcessIdentifier.equals(processInstance.getProcessIdentifier())) {
				// Reached when a restart produced a new identifier: the old identifier is reported
				// as aborted, the state manager is told about the restart, and a warning token
				// event naming the new id is sent; the token event's state text is "VOLATILE:0"
				// for a "V:" identifier and "PERSISTENT:0" otherwise. Clearing
				// reUseProcessIdentifier afterwards makes the new instance follow the
				// fresh-creation path.
				ProcessTokenEvent processEvent = new ProcessTokenEvent(EventType.WARNING, EventSource.PROCESS_ENGINE,
						EventActionsProcess.RESTART_PROCESS, reUseProcessIdentifier,
						reUseProcessIdentifier.startsWith("V:") ? "VOLATILE:0" : "PERSISTENT:0", startEvent, null,
						processModell.getReference(), "Process has been restarted with process id "
								+ processInstance.getProcessIdentifier());
				ProcessEventHelper.submitProcessEvent(new ProcessEvent(EventType.INFO, EventSource.PROCESS_ENGINE,
						EventActionsProcess.ON_ABORT_PROCESS, reUseProcessIdentifier, processModell.getReference()
								.toString(), null));
				// Inform the state manager the process is not restarted
				getStateManager(processModellName).onProcessRestart(reUseProcessIdentifier, true);
				ProcessEventHelper.submitProcessTokenEvent(processEvent, false);
				reUseProcessIdentifier = null;
			}

			rootToken.setInternalVariable(CREATED_BY, creator);

			// Handle priority for all processes
			int processPriority = getPriority(processModell.getPriority(), null);
			if (processModell.isPriorityDerived() && handler != null) {
				processPriority = handler.getDerivedPriority(processPriority);
			}
			processInstance.setPriority(processPriority);

			// initialize global modell parameters
			for (Parameter param : processModell.getProperties()) {
				// Model properties with a default are written to the root token first; a USERINFO
				// property is then overwritten with the caller's userInfo when one is given.
				if (param.getType().getDefault() != null) {
					logger.log(Level.FINE, "Initializing variables with default: {0}", param.getName());
					logger.log(Level.FINE, "                              value: {0}",
							(Object) param.getType().getDefault());
					processInstance.getRootToken().setVariable(param.getName(), param.getType().getDefault());
				}

				// fill automatically userinfo parameter
				if ((userInfo != null) && (param.getType().equals(PropertyTypes.USERINFO))) {
					processInstance.getRootToken().setVariable(param.getName(), userInfo);
				}

			}

			// Group precedence: an explicit (for example pre-allocated) group wins, then a group
			// computed for grouped FIFO models, otherwise DEFAULT.
			if (processGroup != null) {
				processInstance.setProcessGroup(processGroup);
			}
			else {
				 if (processModell.isFifo() && processModell.isGroupedFifo()) {
					 processGroup = computeProcessGroup(modelContainer, processVariables, startEvent);
					processInstance.setProcessGroup(processGroup);
				}
				else {
					processInstance.setProcessGroup(DEFAULT_PROCESS_GROUP);
				}
			}

			// A restarted instance keeps its business key and rebuilds its business event
			// occurrences from the entries the monitoring service recorded under its identifier.
			if (reUseProcessIdentifier == null) {
				processInstance.initBusinessKey(false);
			}
			else {
				processInstance.initBusinessKey(true);
				ProcessMonitoring processMonitoring = (ProcessMonitoring) ServiceRegistry.getServiceInstance(
						"ProcessMonitoring", ProcessMonitoring.class);
				List<BusinessEventEntry> busEvents = processMonitoring.getBusinessEvents(new ProcessIdentifier(
						processInstance.getProcessIdentifier(), null));
				if (busEvents != null) {
					for (BusinessEventEntry entry : busEvents) {
						BusinessEvent busEvent = new BusinessEvent(ReferenceFactory.createReferenceFromQName(QName
								.valueOf(entry.getExternalElement()), ScenarioElement.class), entry.getGroup(), entry
								.isThrowing());
						((ProcessInstanceImpl) processInstance).adjustOccurance(busEvent);
					}
				}
			}

			// The creation handler sees the instance and root token before variables are converted
			// and before the state manager and scheduling run.
			if (handler != null) {
				logger.log(Level.FINE, "Registerig callback handlers for process events");
				handler.onProcessCeration(processInstance, rootToken);
			}

			// For a non-volatile root token every QualityOfServiceAdapter variable is replaced by
			// its persistent form, and AssignmentListener values are told they were assigned to
			// the root token.
			if (!processInstance.getRootToken().isVolatile()) {
				logger.log(Level.INFO, "Converting process process variables to persistent mode");
				// convert all variables to persistent
				Map<String, Object> props = processVariables.getProperties();
				for (String varName : props.keySet()) {
					Object value = props.get(varName);
					logger.log(Level.FINE, "  Variable: {0}", varName);
					if (value instanceof QualityOfServiceAdapter<?>) {
						QualityOfServiceAdapter<?> qosAdapter = (QualityOfServiceAdapter<?>) value;
						value = qosAdapter.makePersistent();
						processVariables.setVariable(varName, value);
					}
					if (value instanceof AssignmentListener) {
						((AssignmentListener) value).onDataAssigned(value, rootToken);
					}
				}
			}

			// The transaction strategy chosen in attachStrategies is told about the creation
			// before the message lock is taken.
			getTransactionStrategy(processModellName).onProcessCreation(processInstance);

			// lock message store
			MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore",
					MessageStore.class);
			// The messages referenced by the variables and the instance are locked under the new
			// process identifier.
			MessageLock messageLock = messageStore.getMessageLock();
			messageLock.lockVariableContainer(processInstance.getProcessIdentifier(), 2,
					processVariables, processInstance.getReferencedMessages());

			// Get the instance returned for process instance creation as state
			// manager
			if (reUseProcessIdentifier == null) {
				// A fresh start registers the instance and its start variables with the state
				// manager; a restart instead tells the state manager to resume the old identifier
				// and publishes a restart warning.
				getStateManager(processModellName).onProcessStart(processInstance, startEvent, processVariables,
						processInstance.getReferencedMessages());
			}
			else {
				getStateManager(processModellName).onProcessRestart(reUseProcessIdentifier, false);
				ProcessEventHelper
						.publishProcessTokenEvent(EventType.WARNING, EventSource.PROCESS_ENGINE,
								EventActionsProcess.RESTART_PROCESS, processInstance.getRootToken(), startEvent, null,
								LocalizedStringRepository.get("exception.process_has_been_restarted"));
			}

			// The process event action is CREATE for fresh starts and RESTART otherwise, and the
			// event carries the current update revision.
			ProcessEvent procEvent = new ProcessEvent(EventType.INFO, EventSource.PROCESS_ENGINE, (reUseProcessIdentifier == null) ? EventActionsProcess.CREATE_PROCESS
					: EventActionsProcess.RESTART_PROCESS, processInstance, processInstance.getRootToken()
					.getTokenIdentifier());
			procEvent.setUpdateRevision(updateRevision);
			ProcessEventHelper.submitProcessEvent(procEvent);

			processVariables.invalidateChangeSet();
			// The change set is cleared just before the creation token event is published with the
			// variables.
			ProcessEventHelper.publishProcessTokenEvent(EventType.INFO, EventSource.PROCESS_ENGINE,
					EventActionsProcess.CREATE_PROCESS, processInstance.getRootToken(), startEvent, processVariables,
					LocalizedStringRepository.get("processEngine.startInfo"));
			// The handler registers the started instance before the schedule strategy dispatches
			// it with the model's cluster mode and the keep-on-node, cluster-restart and prepared
			// flags.
			onProcessStart(processInstance);
			getScheduleStrategy(processModell).scheduleOnCreation(processInstance, processVariables,
					processModell.getClusterMode(), keepOnNode, isClusterRestart, isSchedulingPrepared);

			// Counted as the PROCESS.CREATED KPI only when the surrounding transaction commits.
			onProcessEventOccured(processInstance, "PROCESS.CREATED", 0);

			// publish the correct status after process has been started =>
			// correct lease time in database
			processInstance.save(true);

			return processInstance;
		}
		catch (Exception e) {
			throw new TechnicalException(e, true);
		}
	}

	// process type 1 requires cooperative scheduling
	public void onStartExecution(ProcessInstance processInstance) throws EpiBaseException {
		// Models of process type 1 take cooperative scheduling from the queue engine; every start
		// of execution is counted as the PROCESS.PAUSED_RUNNING KPI.
		ProcessModell modell = processInstance.getModell();
		QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		if (modell.getProcessTyp() == 1) {
			queueFactory.aquireCooperativeScheduling();
		}
		onProcessEventOccured(processInstance, "PROCESS.PAUSED_RUNNING", 0);
	}

	/**
	 * FIFO models get the grouped strategy when they are grouped, else the plain FIFO one; all
	 * other models get best effort. The grouped strategy is null when not configured.
	 */
	public ProcessScheduleStrategy getScheduleStrategy(boolean isFifo, boolean isGroupedFifo) {
		if (isFifo) {
			return isGroupedFifo ? fifoStrategyGroup : fifoStrategy;
		}
		return bestEffortStrategy;
	}

	public ProcessScheduleStrategy getScheduleStrategy(ProcessModell processModell) {
		return getScheduleStrategy(processModell.isFifo(), processModell.isGroupedFifo());
	}

	public ProcessHandler getProcessHandler(boolean isPesistent) {
		return (isPesistent ? persistenthandler : volatileHandler);
	}

	/**
	 * The instance's quality of service, not its model, decides the handler.
	 */
	protected ProcessHandler getProcessHandler(ProcessInstance instance) {
		return getProcessHandler(instance.getQualityOfService() == QualityOfService.PERSISTENT);
	}

	/**
	 * Policy 0 aborts, 1 restarts, 2 denies redeploy while running; any other value falls back to
	 * restart.
	 */
	protected ReDeployStrategy getRedeployStrategy(ProcessModell modell) {
		switch (modell.getRedeployPolicy()) {
		case 0: {
			return reDeployAbort;
		}
		case 1: {
			return reDeployRestart;
		}
		case 2: {
			return reDeployDeny;
		}
		default:
			return reDeployRestart;
		}
	}

	/**
	 * Returns null when the model is not deployed here.
	 */
	public FlowObject getElementByName(QName modell, QName id) {
		Reference<ProcessModell> reference = ReferenceFactory.createReferenceFromQName(modell, ProcessModell.class);
		if (deployedModells.containsKey(reference)) {
			return ((ModellContainer) deployedModells.get(reference)).getProcessModell().getFlowObjectByID(id);
		}
		return null;
	}

	/**
	 * Handler selection follows the instance's quality of service, matching onProcessFinish.
	 */
	public void onProcessStart(ProcessInstance processInstance) throws TechnicalException {
		ProcessHandler processHandler = getProcessHandler(processInstance.getQualityOfService() == QualityOfService.PERSISTENT);
		processHandler.onProcessStart(processInstance.getProcessIdentifier(), processInstance);
	}

	/**
	 * Finishes an instance in a fixed order: mark finished in memory, end the transaction
	 * strategy, synthesize a PROCESS_END signal if none was sent, publish the finish or abort
	 * event, let the schedule strategy, the state manager and then the handler finish it, queue
	 * log deletion, count the KPI, and register a transaction member for the final state.
	 */
	public void onProcessFinish(ProcessInstance processInstance) throws EpiBaseException {
		final ExtendedJavaComponentService extendedJavaComponenteService = (ExtendedJavaComponentService) ServiceRegistry
				.getServiceInstance("ExtendedJavaComponentService", ExtendedJavaComponentService.class);
		ProcessModell processModell = processInstance.getModell();

		// The in-memory finished flag is set before the transaction strategy sees the end.
		processInstance.setInMemoryFinished(true);
		getTransactionStrategy(processModell.getReference()).onProcessEnd(processInstance);

		// process has not taken a exit / return when end event is
		// executed
		if (!processInstance.isSignaled(ProcessAction.PROCESS_END)) {
			// When no PROCESS_END was signaled yet, one is sent with SUCCESS, or for an aborted
			// process with an ERROR signal and the existing default error, or a new ERROR_ABORT
			// error with the abort message. Without a root token a LocalVars container carries the
			// variables.
			ProcessSignal processSignal = ProcessSignal.SUCCESS;
			ProcessToken rootToken = processInstance.getRootToken();
			VariableContainer rootVar = rootToken;
			if (rootVar == null) {
				rootVar = new LocalVars();
			}

			if (processInstance.isAborted()) {
				String errorCode = "ERROR_ABORT";
				String errorMessage = processInstance.getAbortMessage();

				ErrorObject errorObject = rootVar.getDefaultError();
				if (errorObject == null) {
					errorObject = new ErrorObject(errorCode, errorMessage, null, null);
				}
				processSignal = new ProcessSignal(ProcessSignalType.ERROR);

				rootVar.setDefaultError(errorObject);
				if (rootToken != null) {
					rootToken.setDefaultError(errorObject);
				}
			}
			processInstance.signalProcessAction(ProcessAction.PROCESS_END, rootVar, processSignal, false);
		}

		// publish event
		// get object statistics
		Date end = processInstance.getEndTime();
		// Duration in milliseconds from start to end; a start at 1000 and end at 3500 give 2500,
		// which is attached to the event and to the COMPLETED or ABORTED KPI.
		Date start = processInstance.getStartTime();

		long duration = end.getTime() - start.getTime();

		// Aborted instances produce an ERROR event with ON_ABORT_PROCESS carrying the instance's
		// error object; others an INFO event with FINISH_PROCESS.
		ProcessEvent processEvent = new ProcessEvent(processInstance.isAborted() ? EventType.ERROR : EventType.INFO,
				EventSource.PROCESS_ENGINE, processInstance.isAborted() ? EventActionsProcess.ON_ABORT_PROCESS
						: EventActionsProcess.FINISH_PROCESS, processInstance, duration);
		if (processInstance.isAborted()) {
			processEvent.setErrorObject(processInstance.getErrorObject());
		}
		ProcessEventHelper.submitProcessEvent(processEvent);

		ProcessHandler processHandler = getProcessHandler(processInstance.getQualityOfService() == QualityOfService.PERSISTENT);
		// The schedule strategy and state manager are told before the handler removes the instance
		// data.
		getScheduleStrategy(processModell).scheduleOnFinish(processInstance);
		getStateManager(processModell.getReference()).onProcessFinish(processInstance);

		boolean wantException = false;
		// remove persistence data of process instance
		// leave the process instance in the in memory memory map to ensure
		// global session is valid until to the end of transaction
		if (wantException) {
			throw new TechnicalException("X", true);
		}
		processHandler.onProcessFinish(processInstance.getProcessIdentifier(), processInstance, processModell);

		// if process aborted keep execution log
		if (processModell.isDeleteLog() && !processInstance.isAborted()) {
			// Only successful processes of models flagged to delete their log get a deletion work
			// item, queued on the volatile default queue; aborted processes keep their execution
			// log.
			WorkQueueClient wQueue = ((QueueFactory) ServiceRegistry
					.getServiceInstance("QueueEngine", QueueFactory.class)).lookupQueue(
					null, QualityOfService.VOLATILE);
			wQueue.addWorkItem(new WorkItemDeleteProcessLog(processInstance.getProcessIdentifier(), processInstance
					.getProcessModell().getProcessScenarioID()));
		}

		// KPI choice: any open warning gives WARNING_ABORTED, otherwise an instance still in its
		// start state gives PAUSED_ABORTED, otherwise ABORTED or COMPLETED with the duration.
		if (((ProcessInstanceImpl) processInstance).openWarning() > 0) {
			onProcessEventOccured(processInstance, "PROCESS.WARNING_ABORTED", 0);
		}
		else
			// if process leaves with start end event token says => process
			// has been finished with a start event
			if (processInstance.isInStartState()) {
				onProcessEventOccured(processInstance, "PROCESS.PAUSED_ABORTED", 0);
			}
			else {
				onProcessEventOccured(processInstance, processInstance.isAborted() ? "PROCESS.ABORTED"
						: "PROCESS.COMPLETED", duration);
			}

		// The final finished state is set only on commit, together with releasing the extended
		// Java component session; a rollback resets it so the instance is not seen as finished.
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			@Override
			public void commit() throws EpiBaseException {
				((ProcessInstanceImpl) processInstance).setFinalFinished(true);
				if (extendedJavaComponenteService != null) {
					extendedJavaComponenteService.releaseSession(processInstance.getProcessIdentifier());
				}
			}

			@Override
			public void rollback() {
				((ProcessInstanceImpl) processInstance).setFinalFinished(false);
			}
		});
	}

	@Override
	public ProcessObject getDeployedFlowObject(Reference<ProcessModell> reference, int id) {
		if (deployedModells.containsKey(reference)) {
			return ((ModellContainer) deployedModells.get(reference)).getExecutableModell().getProcessObject(id);
		}
		return null;
	}

	/**
	 * Same as the reference variant, with the reference built from the model's QName.
	 */
	public ProcessObject getDeployedFlowObject(QName modell, int id) {
		Reference<ProcessModell> reference = ReferenceFactory.createReferenceFromQName(modell, ProcessModell.class);
		if (deployedModells.containsKey(reference)) {
			return ((ModellContainer) deployedModells.get(reference)).getExecutableModell().getProcessObject(id);
		}
		return null;
	}

	public ProcessInstance getProcessInstanceByExtID(String externalIdentifier) throws EpiBaseException {
		// Identifiers starting with "V:" go to the volatile handler and everything else, "P:" or
		// not, to the persistent handler.
		if (externalIdentifier.startsWith("V:")) {
			return volatileHandler.getProcessInstanceByExtID(externalIdentifier);
		}
		return persistenthandler.getProcessInstanceByExtID(externalIdentifier);
	}

	private ExecutableProcessModell createAndConfigureRuntimeModell(ProcessModell modelToDeploy)
			throws EpiBaseException {
		// If initialization fails, the partly built runtime model is undeployed before the
		// exception is rethrown, so no half-initialized model stays registered.
		ExecutableProcessModell runtimeModell = new ExecutableProcessModell(modelToDeploy);
		try {
			runtimeModell.initializeModell();
			return runtimeModell;
		}
		catch (EpiBaseException e) {
			runtimeModell.unDeploy();
			throw e;
		}
	}

	/**
	 * Installs a model: builds the runtime model, attaches strategies, tells the handler,
	 * registers the container, then loads the stored ProcessMode or builds a default one. The
	 * trace mode default follows the log level: 0 uses defaultTraceMode, any other level N gives N
	 * - 1, so level 3 yields trace mode 2.
	 */
	public void prepareForExecution(ProcessModell processModell) throws EpiBaseException {
		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
				"PersistenceService", PersistenceService.class);
		ScenarioInfo scenarioInfo = persistenceService.getScenarioInfo(processModell.getProcessScenarioID());
		ProcessHandler processHandler = getProcessHandler(processModell.isPersistent());

		ExecutableProcessModell runtimeModell = createAndConfigureRuntimeModell(processModell);
		ModellContainer modellContainer = new ModellContainer(processModell, runtimeModell, scenarioInfo.getVersion());

		attachStrategies(processModell);
		processHandler.onInstallProcessModell(processModell);

		deployedModells.put(processModell.getReference(), modellContainer);

		// Load the runtime config
		ProcessMode processState = statePersistence.loadProcessState(processModell.getReference());
		if (processState == null) {
			processState = new ProcessMode();
			// load the trace state accordingly process model
			if (processModell.getLogLevel() == 0) {
				processState.setTraceMode(defaultTraceMode);
			}
			else {
				processState.setTraceMode((short) (processModell.getLogLevel() - 1));
			}
		}
		((ModellContainer) deployedModells.get(processModell.getReference())).setProcessState(processState);

		// publish event
		EventClient eventClient = ((EventService) ServiceRegistry.getServiceInstance("EventEngine",
				EventService.class)).getEventClient();
		// Install is announced as a system event before the schedule strategy initializes its
		// state for the model.
		eventClient.publishEvent(new SystemEvent(EventType.INFO, EventSource.PROCESS_ENGINE,
				EventActionsProcess.INSTALL_PROCESS_MODELL, processModell.getName(), null, null));

		getScheduleStrategy(modellContainer.getProcessModell()).initialize(processModell.getReference());
	}

	/**
	 * Reads the engine configuration; later parts rely on earlier ones, and any missing mandatory
	 * handler or strategy stops loading with a ConfigurationException.
	 */
	public void loadConfiguration(ConfigurationElement element) throws Exception {
		String errorMode = ConfigurationUtil.getParameterValue(element, NAME_SEND_EVENT_ON_ABORT, "false");
		// Only the text "true", in any case, enables the abort event; any other value disables it.
		if (errorMode.equalsIgnoreCase("true")) {
			sendEventOnAbort = true;
		}
		else {
			sendEventOnAbort = false;
		}

		String traceMode = ConfigurationUtil.getParameterValue(element, NAME_TRACE_MODE, null);
		if (traceMode != null) {
			// A non-numeric DEFAULT_TRACE_MODE raises NumberFormatException out of this method.
			defaultTraceMode = Short.parseShort(traceMode);
		}
		else {
			logger.warning("Using default trace mode " + defaultTraceMode);

		}

		// Get the lock timeout for process instances
		String timeout = ConfigurationUtil.getParameterValue(element, NAME_LOCKTIMEOUT, null);
		if (timeout != null) {
			// Configured values under 20 are raised to 20, so 5 becomes 20 while 45 stays 45.
			defaultLockTimeout = Integer.parseInt(timeout);
			if (defaultLockTimeout < 20) {
				defaultLockTimeout = 20;
			}
		}
		else {
			logger.warning("Using default lock time out " + defaultLockTimeout);
		}

		String eventVarMode = ConfigurationUtil.getParameterValue(element, NAME_PROCESS_EVENT_MODE, null);
		if (eventVarMode != null) {
			// Delta mode is a static setting on ProcessTokenEvent and affects all token events.
			ProcessTokenEvent.setDeltaMode(eventVarMode.equalsIgnoreCase(PROCESS_EVENT_DELTA));
		}
		else {
			logger.warning("using default mode for process event mode delta");
			ProcessTokenEvent.setDeltaMode(true);
		}

		// load process state persistence
		ConfigurationElement persistence = element.getChild(ELEMENT_STATE_PERSISTENCE);
		// A state_persistence element names the class to load; without one the Hibernate
		// implementation is used.
		if (persistence != null) {
			statePersistence = (ProcessStatePersistence) ClassLoaderHelper.loadClassFromConfiguration(persistence);
		}
		else {
			statePersistence = new HibernateProcessStatePersistence();
		}

		// initialize the process handlers
		for (ConfigurationElement elementHandler : element.getChildElements(ELEMENT_PROCESS_HANDLER)) {
			// Each processhandler element is loaded and bound to this engine; its type attribute
			// must be "volatile" or "persistent", and a later element of the same type replaces an
			// earlier one.
			ProcessHandler handler = (ProcessHandler) ClassLoaderHelper.loadClassFromConfiguration(elementHandler);
			handler.assignProcessEngine(this);
			if ((elementHandler.getAttribute(ATTRIBUTE_TYPE)).equals("volatile")) {
				volatileHandler = handler;
			}
			else if ((elementHandler.getAttribute(ATTRIBUTE_TYPE)).equals("persistent")) {
				persistenthandler = handler;
			}
			else {
				throw new ConfigurationException(LocalizedStringRepository.get(
						"exception.only_type_volatile_or_persistent_is_allowed_for_{0}",
						new Object[] { ELEMENT_PROCESS_HANDLER }));
			}
		}

		// Both handler types are mandatory.
		if (volatileHandler == null) {
			throw new ConfigurationException(LocalizedStringRepository.get(
					"exception.{0}_type=lt;volatilegt;_not_configured.", new Object[] { ELEMENT_PROCESS_HANDLER }));
		}
		if (persistenthandler == null) {
			throw new ConfigurationException(LocalizedStringRepository.get(
					"exception.{0}_type=lt;persistentgt;_not_configured.", new Object[] { ELEMENT_PROCESS_HANDLER }));
		}

		// initialize the schedule strategies
		for (ConfigurationElement elementHandler : element.getChildElements(ELEMENT_PROCESS_SCHEDULE)) {
			// Schedule strategies are typed "best_effort", "first_in_first_out" or
			// "first_in_first_out_group"; only the first two are checked as mandatory, the grouped
			// one may be missing.
			ProcessScheduleStrategy strategyHandler = (ProcessScheduleStrategy) ClassLoaderHelper
					.loadClassFromConfiguration(elementHandler);
			if ((elementHandler.getAttribute(ATTRIBUTE_TYPE)).equals("best_effort")) {
				bestEffortStrategy = strategyHandler;
			}
			else if ((elementHandler.getAttribute(ATTRIBUTE_TYPE)).equals("first_in_first_out")) {
				fifoStrategy = strategyHandler;
			}
			else if ((elementHandler.getAttribute(ATTRIBUTE_TYPE)).equals("first_in_first_out_group")) {
				fifoStrategyGroup = strategyHandler;
			}
			else {
				throw new ConfigurationException(LocalizedStringRepository.get(
						"exception.only_type_lt;best_effortgt;_or_lt;first_in_first_outgt;_is_allowed_for_{0}",
						new Object[] { ELEMENT_PROCESS_HANDLER }));
			}
		}

		if (bestEffortStrategy == null) {
			throw new ConfigurationException(LocalizedStringRepository.get(
					"exception.{0}_type=lt;best_effortgt;_not_configured.",
					new Object[] { ELEMENT_PROCESS_SCHEDULE }));
		}
		if (fifoStrategy == null) {
			throw new ConfigurationException(LocalizedStringRepository.get(
					"exception.{0}_type=lt;first_in_first_outgt;_not_configured.", new Object[] {
							ELEMENT_PROCESS_SCHEDULE }));
		}

		// Retrieve the quality element
		ConfigurationElement quality = element.getChild(ELEMENT_QUALITY);
		// maxfifoqueue must be numeric when the quality element exists; without the element the
		// value stays -1.
		if (quality != null) {
			maxFifoQueue = Integer.parseInt(quality.getAttribute(ATTRIBUTE_QUEUE_SIZE));
		}

		for (ConfigurationElement elementSchedule : element.getChildElements(ELEMENT_SCHEDULE_PRIO)) {
			// The type attribute must name a SchedulePriority constant, otherwise valueOf throws;
			// its ordinal selects which PRIORITY_MAPPING entry reads the element.
			SchedulePriority priority = SchedulePriority.valueOf(elementSchedule.getAttribute(ATTRIBUTE_TYPE));
			PRIORITY_MAPPING[priority.ordinal()].initializeFromConfiguration(elementSchedule);
		}

		// Both instance state managers replace the empty placeholders here, so state handling
		// works only after configuration.
		persistentState = (ProcessStateManager) ClassLoaderHelper.loadTypedClassFromConfiguration(
				element.getChild(ELEMENT_INSTANCE_PERSISTENCE), ProcessStateManager.class);
		volatileState = (ProcessStateManager) ClassLoaderHelper.loadTypedClassFromConfiguration(
				element.getChild(ELEMENT_INSTANCE_VOLATILE), ProcessStateManager.class);

		// load the restart strategy
		for (ConfigurationElement strategy : element.getChildElements(ELEMENT_RESTART_STRATEGY)) {
			// The mode attribute defaults to "0" and indexes recoveryMode; a value outside 0 to 2
			// throws ArrayIndexOutOfBoundsException.
			int type = Integer.parseInt(strategy.getAttribute(ATTRIBUTE_MODE, "0"));
			recoveryMode[type] = (RecoveryStrategy) ClassLoaderHelper.loadTypedClassFromConfiguration(strategy,
					RecoveryStrategy.class);
		}

		EnvironmentSettingsService masterDataService = (EnvironmentSettingsService) ServiceRegistry
				.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
		// Lease times are read once here; registering as listener lets settingsChanged reload them
		// later.
		successLeaseTime = loadDuration(masterDataService.getParameterValue(PARAM_HOUSEKEEPING_PROCESS_SUCCESS));
		errorLeaseTime = loadDuration(masterDataService.getParameterValue(PARAM_HOUSEKEEPING_PROCESS_FAILURE));
		masterDataService.registerListener(this);

		recoveryManager = (RecoveryManager) ClassLoaderHelper.loadTypedClassFromConfiguration(
				element.getChild(ELEMENT_RECOVERY_MANAGER), RecoveryManager.class);

		// The cluster handler is built only on an active cluster and expects the persistent
		// handler to be a PersistentProcessHandler.
		if (BaseNodeData.isClusterActive()) {
			clusterHandler = new ClusterProcessDistributionHandler(this, (PersistentProcessHandler) persistenthandler);
		}
	}

	/**
	 * Parses "amount,unit": for "7,X" the text before the comma becomes 7 and the rest is looked
	 * up case-insensitively as a TimeUnit name, null when unknown. Null or empty input returns -1;
	 * input without a comma makes substring throw StringIndexOutOfBoundsException.
	 */
	public long loadDuration(String leaseConfig) {
		if (leaseConfig == null || leaseConfig.length() == 0) {
			return -1;
		}
		int komma = leaseConfig.indexOf(",");
		int delay = Integer.parseInt(leaseConfig.substring(0, komma));
		TimeUnit unit = Enums.searchValueIgnoreCase(leaseConfig.substring(komma + 1),
				TimeUnit.class, null);
		Duration dur = new Duration(delay, unit);

		return dur.getMillis();
	}

	/**
	 * For each durable catching signal event of the old model, the anonymous topic is removed when
	 * the new model has no flow object with that ID, has one that is not an event or not
	 * signal-triggered, or has a non-durable signal trigger there.
	 */
	private void adjustSignals(ProcessModell newModell, ProcessModell oldModell) throws EpiBaseException {
		for (Event event : oldModell.findByType(Event.class)) {
			if (event.getTrigger() instanceof SignalTrigger) {
				SignalTrigger signalTrigger = (SignalTrigger) event.getTrigger();
				// just to be on the safe side
				if (!signalTrigger.isThrowing() && (signalTrigger.isDurable())) {
					FlowObject newSignal = newModell.getFlowObjectByID(event.getID());
					if ((newSignal != null) && (newSignal instanceof Event)) {
						Event evt = (Event) newSignal;
						Trigger trig = evt.getTrigger();
						if ((trig != null) && (trig instanceof SignalTrigger)) {
							SignalTrigger newTrigger = (SignalTrigger) trig;
							if (!newTrigger.isDurable()) {
								removeAnonymousTopic(newModell.getReference(), event);
							}
						}
						else {
							removeAnonymousTopic(newModell.getReference(), event);
						}
					}
					else {
						removeAnonymousTopic(newModell.getReference(), event);
					}
				}
			}
		}
	}

	/**
	 * True only when both versions use redeploy policy 1 and the scheduling configuration changed
	 * between them.
	 */
	public static boolean mustPrepareSchedule(ProcessModell activeModell, ProcessModell newModell)
			throws EpiBaseException {
		if (isRestartOfProcessPossible(activeModell, newModell)) {
			if (!isSchedulingConfigurationStable(activeModell, newModell)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The identifier stays stable exactly when both versions share persistence, since the "V:" or
	 * "P:" prefix follows it.
	 */
	public static boolean isProcessIdentifierStable(ProcessModell activeModell, ProcessModell newModell) {
		return activeModell.isPersistent() == newModell.isPersistent();
	}

	/**
	 * A model needs the persistent state manager when any of these holds: non-standard transaction
	 * spec, persistent model, volatile policy 1, manual restart, or redeploy policy 1.
	 */
	public static boolean isPersistentStateManager(ProcessModell processModell) {
		boolean isXA = false;
		if (processModell.getTransactionSpec() != null) {
			if (!processModell.getTransactionSpec().isStandard()) {
				isXA = true;
			}
		}
		return isXA || processModell.isPersistent()
				|| processModell.getVolatilePoicy() == 1
				|| processModell.isManualRestart()
				|| processModell.getRedeployPolicy() == 1;

	}

	/**
	 * True when both versions need the same kind of state manager, whatever that kind is.
	 */
	public static boolean isStateManagerStable(ProcessModell activeModell, ProcessModell newModell) {
		boolean stateSource = isPersistentStateManager(activeModell);
		boolean stateTarget = isPersistentStateManager(newModell);
		return stateTarget == stateSource;
	}

	/**
	 * A container with only the new model is stored for the duration of the StrategyUtil call, so
	 * code that looks the model up by reference sees the new version; the entry is removed
	 * afterwards.
	 */
	public void doAsynchronousRestartWithSameIDType(ProcessStateManager stateManager,
			Reference<ProcessModell> modellReference, ProcessModell newModell) throws EpiBaseException,
			RuntimeException {
		deployedModells.put(modellReference, new ModellContainer(newModell, null, null));
		StrategyUtil.prepareSchedulingWithRevision(stateManager, modellReference, 0);
		deployedModells.remove(modellReference);
    }

    /**
     * Same temporary container pattern, for a restart that changes the identifier type to the
     * given quality of service.
     */
    public void doAsynchronousRestartWithIdChange(ProcessStateManager stateManager,
            Reference<ProcessModell> modellReference, ProcessModell newModell, QualityOfService qos)
            throws EpiBaseException, RuntimeException {
        deployedModells.put(modellReference, new ModellContainer(newModell, null, null));
        StrategyUtil.prepareSchedulingWithChangeOfIdentifier(stateManager, modellReference, qos, 0, Long.MAX_VALUE);
        deployedModells.remove(modellReference);
    }

	/**
	 * The redeploy strategy of the new model runs while a temporary container for it is
	 * registered; it gets the state manager from before the redeploy and the current one from
	 * getStateManager.
	 */
	public void applyRedeployStrategyAfter(DeploymentManager deploymentManager, ProcessStateManager stateManager,
			Reference<ProcessModell> modellReference, ProcessModell activeModell, ProcessModell newModell)
			throws EpiBaseException, RuntimeException {
		deployedModells.put(modellReference, new ModellContainer(newModell, null, null));
		getRedeployStrategy(newModell).onAfterReDeploy(newModell.getName(), newModell.getReference(), null,
				stateManager, deploymentManager, StrategyUtil.getQualityOfServiceForStartEvent(newModell), activeModell,
				newModell, getStateManager(modellReference));
		deployedModells.remove(modellReference);
	}

	@Override
	public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
		super.onReDeploy(scenario, deploymentManager);
		generateNextUpdateValue();
	}

	@Override
	public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
		super.onDeploy(scenario, deploymentManager);
		generateNextUpdateValue();
	}

	@Override
	public void onUnDeploy(String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
		super.onUnDeploy(scenario, deploymentManager);
		generateNextUpdateValue();
	}

	/**
	 * Redeploys one model: ignore finish signals, save timers, undeploy the old version
	 * internally, deploy the new one, notify the state manager, apply the redeploy strategy,
	 * adjust anonymous signal topics, then restore the saved timers.
	 */
	public void onReDeployScenarioElement(ScenarioElement newVersion, DeploymentManager deploymentManager,
			ScenarioElement oldVersion) throws EpiBaseException {
		Reference<ProcessModell> modellReference = newVersion.getReference();
		ProcessModell newModell = (ProcessModell) newVersion;
		ProcessModell activeModell = (ProcessModell) oldVersion;

		// A placeholder for the old version lets the following lookups by reference work when the
		// model was not deployed here.
		if (!deployedModells.containsKey(modellReference)) {
			deployedModells.put(modellReference, new ModellContainer(activeModell, null, null));
		}

		// ensure that any finished signals from deactivate wil be ignored
		{
			// Both state managers are told, because the old and new versions may use different
			// ones.
			persistentState.ignoreFinishSignal(modellReference);
			volatileState.ignoreFinishSignal(modellReference);
		}

		TimerFactory timerFactory = (TimerFactory) ServiceRegistry.getServiceInstance("TimerService",
				TimerFactory.class);

		// store timers for restart
		Map<QName, Timing> timings = TimerHelper.filterTimings(modellReference.getProcessScenarioID(), "Processmodell");
		// Timings and their paused state are captured before the internal undeploy removes them,
		// so they can be restored afterwards.
		Set<QName> pausedtimings = TimerHelper.getPausedTimings(modellReference.getProcessScenarioID(), "Processmodell");

		// Captured before the redeploy so the redeploy strategy can work with the old state
		// manager.
		ProcessStateManager stateManagerBefore = getStateManager(modellReference);

		// Signals are ignored here; adjustSignals later removes only the topics the new version no
		// longer needs.
		onInternalReDeployScenarioElement(activeModell, deploymentManager, true, newModell);
		// The entry must be gone, otherwise onDeployScenarioElement returns early and skips timer
		// and topic registration.
		deployedModells.remove(modellReference);

		onDeployScenarioElement(modellReference, deploymentManager);

		getStateManager(modellReference).onReDeploy(modellReference);
		applyRedeployStrategyAfter(deploymentManager, stateManagerBefore, modellReference, activeModell, newModell);
		adjustSignals(newModell, activeModell);

		// Only timings that existed before the redeploy are registered again with their old
		// Timing, and those that were paused are paused again.
		for (TimingDesc desc : TimerHelper.filterTimingDesc(modellReference.getProcessScenarioID(), "Processmodell")) {
			if (timings.containsKey(desc.getIdentifier())) {
				timerFactory.registerTiming(desc, (Timing) timings.get(desc.getIdentifier()));
				if (pausedtimings.contains(desc.getIdentifier())) {
					timerFactory.pauseTiming(desc.getIdentifier());
				}
			}
		}

		deployedModells.remove(modellReference);

	}

	/**
	 * Registers a model's runtime artifacts: timings for timer events and, for durable catching
	 * signal triggers without a subscription, an anonymous topic that is created or updated. A
	 * model already in deployedModells returns early, which also skips the PROCESS.AVAILABLE alert
	 * at the end. Any failure is wrapped in a TechnicalException.
	 */
	public void onDeployScenarioElement(Reference<? extends ScenarioElement> processModellRef,
			DeploymentManager deploymentManager) throws EpiBaseException {
		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
				"PersistenceService", PersistenceService.class);
		PersistenceProvider<ProcessModell> persistenceProvider = persistenceService
				.getPersistenceProvider(ProcessModell.class);
		TimerFactory timerFactory = (TimerFactory) ServiceRegistry.getServiceInstance("TimerService",
				TimerFactory.class);

		// Scan for all timer start events in the process model
		ProcessModell processModell = (ProcessModell) persistenceProvider.loadElementByID(processModellRef);

		try {
			// in case of cluster service on a node.
			if (deployedModells.containsKey(processModell.getReference()))
				return;
			for (Event event : processModell.findByType(Event.class)) {
				if (event.getTrigger() instanceof TimerTrigger) {
					TimerTrigger trigger = (TimerTrigger) event.getTrigger();
					timerFactory.registerTiming(TimerHelper.createFromEvent(event), trigger.getTiming());
				}
				else if (event.getTrigger() instanceof SignalTrigger) {
					SignalTrigger signalTrigger = (SignalTrigger) event.getTrigger();
					if ((!signalTrigger.isThrowing()) && (signalTrigger.isDurable())) {
						// A trigger without its own subscription gets a topic named after the
						// event; its service interface is mandatory and supplies the public signal
						// name used for the abonnement.
						if (signalTrigger.getSubscription() == null) {
							// create a unique topic
							EnterpriseServiceRegistry registry = (EnterpriseServiceRegistry) ServiceRegistry
									.getServiceInstance("EnterpriseServiceRegistry",
											EnterpriseServiceRegistry.class);

							PersistenceService persistence = (PersistenceService) ServiceRegistry.getServiceInstance(
									"PersistenceService", PersistenceService.class);
							ProcessScenarioReader reader = persistence.getProcessScenarioReader(processModellRef
									.getProcessScenarioID());

							Reference<ServiceInterface> serviceInterfaceRef = signalTrigger.getServiceInterface();
							if (serviceInterfaceRef == null) {
								throw new ConfigurationException(
										LocalizedStringRepository
												.get("exception.no_service_interface_specified_for_trigger"));
							}

							ServiceInterface serviceInterface = (ServiceInterface) reader.load(serviceInterfaceRef);
							if (!registry.checkTopic(new Abonement(serviceInterface.getPublicSignalName()),
									SignalTrigger.makeTopicName(event))) {
								registry.createTopic(new Abonement(serviceInterface.getPublicSignalName()),
										SignalTrigger.makeTopicName(event), processModell.isEnsureEventFifo(),
										"Anonymous topic created for process model", true);
							}
							else {
								registry.updateTopic(new Abonement(serviceInterface.getPublicSignalName()),
										SignalTrigger.makeTopicName(event), processModell.isEnsureEventFifo(),
										"Anonymous topic created for process model", true);
							}
						}
					}
				}
			}

			// store default runtime activation value for the process
			ProcessMode runtimeConfig = new ProcessMode();
			// The stored default trace mode uses the same log level rule as prepareForExecution.
			if (processModell.getLogLevel() == 0) {
				runtimeConfig.setTraceMode(defaultTraceMode);
			}
			else {
				runtimeConfig.setTraceMode((short) (processModell.getLogLevel() - 1));
			}
			statePersistence.storeRuntimeState(processModell.getReference(), runtimeConfig);

			// publish event
			EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine",
					EventService.class);
			EventClient client = eventService.getEventClient();
			client.publishEvent(new SystemEvent(EventType.INFO, EventSource.PROCESS_ENGINE,
					EventActionsProcess.DEPLOY_PROCESS_MODELL, processModell.getName(), null, null));
		}
		catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_deploy_process_models"), e,
					false);
		}
		alertSubscriptions.onEventOccured(VAR_AVAILABLE, processModellRef, true);
	}

	/**
	 * Installation builds and registers the runtime model, then raises PROCESS.INSTALLED.
	 */
	public void onInstall(ScenarioElement element, DeploymentManager deploymentManager) throws EpiBaseException {
		prepareForExecution((ProcessModell) element);
		alertSubscriptions.onEventOccured(VAR_INSTALLED, element.getReference(), true);
	}

	/**
	 * Does nothing for a model not deployed here; otherwise uninstalls the initializer, tells the
	 * handler and drops the container.
	 */
	public void onUnInstall(Reference<? extends ScenarioElement> processModell, DeploymentManager deploymentManager)
			throws EpiBaseException {
		ModellContainer container = (ModellContainer) deployedModells.get(processModell);
		if (container == null) {
			return;
		}
		if (container.modellInitializer != null) {
			container.modellInitializer.unInstall();
		}

		ProcessHandler processHandler = getProcessHandler(container.getProcessModell().isPersistent());
		processHandler.onUnInstallProcessModell((Reference<ProcessModell>) processModell);
		deployedModells.remove(processModell);
		alertSubscriptions.onEventOccured(VAR_INSTALLED, processModell, false);
	}

	/**
	 * The anonymous topic is removed both from the service registry and as a runtime topic in the
	 * queue engine.
	 */
	private void removeAnonymousTopic(Reference<? extends ScenarioElement> processModellRef, Event event)
			throws EpiBaseException {
		EnterpriseServiceRegistry registry = (EnterpriseServiceRegistry) ServiceRegistry.getServiceInstance(
				"EnterpriseServiceRegistry", EnterpriseServiceRegistry.class);
		QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine",
				QueueFactory.class);
		registry.removeTopic(SignalTrigger.makeTopicName(event));
		queueFactory.deleteTopic(SignalTrigger.makeTopicName(event), "runtime");
	}

	/**
	 * Undeploys one model version: removes timings, optionally destroys anonymous signal topics,
	 * lets the schedule strategy undeploy, aborts running processes, cleans handler structures,
	 * undeploys the initializer and deletes the stored runtime state.
	 */
	public void onInternalUnDeployScenarioElement(ProcessModell activeVersion, DeploymentManager deploymentManager,
			boolean ignoreSignals, boolean isReDeploy) throws EpiBaseException {
		TimerFactory timerFactory = (TimerFactory) ServiceRegistry.getServiceInstance("TimerService",
				TimerFactory.class);
		ModellContainer container = (ModellContainer) deployedModells.get(activeVersion.getReference());

		for (Event event : activeVersion.findByType(Event.class)) {
			if (event.getTrigger() instanceof TimerTrigger) {
				timerFactory.removeTiming(event.getUniqueName());
			}
			else if (event.getTrigger() instanceof SignalTrigger) {
				// destroy anonymous signals
				if (!ignoreSignals) {
					SignalTrigger signalTrigger = (SignalTrigger) event.getTrigger();
					if ((!signalTrigger.isThrowing()) && (signalTrigger.isDurable())) {
						// just to be on the safe side
						if (signalTrigger.getSubscription() == null) {
							// anonymous signal
							removeAnonymousTopic(activeVersion.getReference(), event);
						}
					}
				}

			}
		}

		// delete process data in database
		ProcessHandler processHandler = getProcessHandler(activeVersion.isPersistent());
		// The schedule strategy is told before running processes are aborted.
		getScheduleStrategy(activeVersion).onUndeploy(activeVersion, false);

		processHandler.abortRunningProcessesOnReOrUnDeploy(deploymentManager, this, activeVersion, false, updateRevision);
		processHandler.onCleanupInteralStructures(activeVersion, deploymentManager);
		if (container != null) {
			if (container.modellInitializer != null) {
				container.modellInitializer.unDeploy();
			}
		}

		statePersistence.deleteRuntimeState(activeVersion.getReference());

		// route event
		((EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class)).getEventClient()
				.publishEvent(
						new SystemEvent(EventType.INFO, EventSource.PROCESS_ENGINE,
								EventActionsProcess.UNDEPLOY_PROCESS_MODELL, activeVersion.getQualifiedName()
										.toString(), null, null));
	}

	/**
	 * Scheduling is stable only when FIFO, grouped FIFO, persistence and volatile policy all
	 * match; a FIFO model switching from ungrouped to grouped returns false.
	 */
	public static boolean isSchedulingConfigurationStable(ProcessModell activeVersion, ProcessModell newVersion)
			throws EpiBaseException {
		if (activeVersion.isFifo() != newVersion.isFifo()) {
			return false;
		}
		if (activeVersion.isFifo() == newVersion.isFifo()) // only for FIFO
															// types
		{
			if (activeVersion.isGroupedFifo() != newVersion.isGroupedFifo())
				return false;
		}
		if (activeVersion.isPersistent() != newVersion.isPersistent()) {
			return false;
		}
		if (activeVersion.getVolatilePoicy() != newVersion.getVolatilePoicy()) {
			return false;
		}
		return true;
	}

	/**
	 * Restarting processes across a redeploy needs redeploy policy 1 on both versions.
	 */
	public static boolean isRestartOfProcessPossible(ProcessModell activeVersion, ProcessModell newVersion) {
		if (activeVersion.getRedeployPolicy() != 1) {
			return false;
		}
		if (newVersion.getRedeployPolicy() != 1) {
			return false;
		}
		return true;
	}

	/**
	 * Like the internal undeploy, but signal topics are left alone, the old redeploy strategy runs
	 * first, and running processes are aborted with the restart flag from
	 * isRestartOfProcessPossible.
	 */
	public void onInternalReDeployScenarioElement(ProcessModell activeVersion, DeploymentManager deploymentManager,
			boolean ignoreSignals, ProcessModell newVersion) throws EpiBaseException {
		TimerFactory timerFactory = (TimerFactory) ServiceRegistry.getServiceInstance("TimerService",
				TimerFactory.class);
		ModellContainer container = (ModellContainer) deployedModells.get(activeVersion.getReference());

		// try to unregister all timers and more
		for (Event event : activeVersion.findByType(Event.class)) {
			if (event.getTrigger() instanceof TimerTrigger) {
				timerFactory.removeTiming(event.getUniqueName());
			}
		}

		ProcessHandler processHandler = getProcessHandler(activeVersion.isPersistent());
		getRedeployStrategy(activeVersion).onBeforeReDeploy(activeVersion, newVersion);
		processHandler.abortRunningProcessesOnReOrUnDeploy(deploymentManager, this, activeVersion,
				isRestartOfProcessPossible(activeVersion, newVersion), updateRevision);
		processHandler.onCleanupInteralStructures(activeVersion, deploymentManager);

		// destroy activarted processModell
		if (container != null) {
			if (container.modellInitializer != null) {
				container.modellInitializer.unDeploy();
			}
		}

		statePersistence.deleteRuntimeState(activeVersion.getReference());

		// route event
		((EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class)).getEventClient()
				.publishEvent(
						new SystemEvent(EventType.INFO, EventSource.PROCESS_ENGINE,
								EventActionsProcess.UNDEPLOY_PROCESS_MODELL, activeVersion.getQualifiedName()
										.toString(), null, null));
	}

	/**
	 * Uses the deployed model if present, telling its schedule strategy about the undeploy;
	 * otherwise the last stored version is loaded, so undeploy also works for models not deployed
	 * on this node.
	 */
	public void onUnDeployScenarioElement(Reference<? extends ScenarioElement> processModellRef,
			DeploymentManager deploymentManager) throws EpiBaseException {
		ModellContainer container = deployedModells.get(processModellRef);
		ProcessModell processModell = null;
		Reference<ProcessModell> processReference = (Reference<ProcessModell>) processModellRef;
		// ensure that any finished signals from deactivate wil be ignored
		{
			persistentState.ignoreFinishSignal(processReference);
			volatileState.ignoreFinishSignal(processReference);
		}

		if (container != null) {
			processModell = container.getProcessModell();

			// check validity with scheduling strategy
			// this also imply Strategy is losing control of UNNDEPLOY
			// operation (best effort procedure => retry of Group)
			getScheduleStrategy(container.getProcessModell()).onScenarioStateChange(
					"OPERATION_UNDEPLOY", processReference);
		}
		else {
			PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
					"PersistenceService", PersistenceService.class);
			PersistenceProvider<ProcessModell> persistenceProvider = persistenceService
					.getPersistenceProvider(ProcessModell.class);
			processModell = (ProcessModell) persistenceProvider.loadLastElementByID(processReference);
		}
		// The state manager is notified after the internal undeploy, and the alert variables drop
		// to false last.
		onInternalUnDeployScenarioElement(processModell, deploymentManager, false, false);
		getStateManager(processReference).onUnDeploy(processReference);
		deployedModells.remove(processModellRef);
		alertSubscriptions.onEventOccured(VAR_AVAILABLE, processReference, false);
		alertSubscriptions.onEventOccured(VAR_INSTALLED, processReference, false);
	}

	/**
	 * A deployed model is returned when no version is asked for or the version tag matches;
	 * otherwise it is loaded inside a new runtime context that is committed on success. A load
	 * failure is logged and rolled back, and the method returns null.
	 */
	public ProcessModell getProcessModell(Reference<ProcessModell> processModell, String version) {
		if (deployedModells.containsKey(processModell)) {
			ModellContainer container = (ModellContainer) deployedModells.get(processModell);
			if (version == null || version.equals(container.getVersionTag())) {
				return ((ModellContainer) deployedModells.get(processModell)).getProcessModell();
			}
		}
		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
				"PersistenceService", PersistenceService.class);
		PersistenceProvider persistenceProvider = persistenceService.getPersistenceProvider(ProcessModell.class);

		RuntimeContextHandle contextHandle = RuntimeContext.createContext(true);
		ProcessModell result = null;
		try {
			result = (ProcessModell) persistenceProvider.loadElementByID(processModell, version);
			contextHandle.commit();
			return result;
		}
		catch (EpiBaseException e) {
			LogHelper.logError("ProcessEngineImpl: getProcessModell", e);
			contextHandle.rollback();
		}
		finally {
			contextHandle.close();
		}
		return null;
	}

	@Override
	public ProcessModell getProcessModell(Reference<ProcessModell> processModell) {
		return this.getProcessModell(processModell, null);
	}

	@Override
	public ProcessModell getProcessModell(QName processModell, String version) {
		Reference<ProcessModell> reference = ReferenceFactory
				.createReferenceFromQName(processModell, ProcessModell.class);
		return getProcessModell(reference, version);
	}

	@Override
	public ProcessModell getProcessModell(QName processModell) {
		return getProcessModell(processModell, null);
	}

	public String getName() {
		return "ProcessEngine";
	}

	/**
	 * Returns null for models not deployed here.
	 */
	@Override
	public ProcessMode getRuntimeConfiguration(Reference<ProcessModell> processModell) {
		if (deployedModells.containsKey(processModell)) {
			return ((ModellContainer) deployedModells.get(processModell)).getProcessState();
		}
		return null;
	}

	public void releaseService() {
	}

	public void setRuntimeConfiguration(Reference<ProcessModell> processModell, ProcessMode runtimeConfiguration) {
	}

	/**
	 * When false, onErrorOccured declines every error.
	 */
	private boolean intelligendErrorHandling = true;

	/**
	 * Returns true when the error was dealt with here, either because the token is gone or because
	 * it was suspended for manual recovery; false leaves the error unhandled here.
	 */
	@Override
	public boolean onErrorOccured(String subsystem, TokenReference tokenReference, Exception errorOccured,
			VariableContainer localVariables) throws EpiBaseException {
		// allowed switch off
		if (!intelligendErrorHandling) {
			return false;
		}

		// A missing token means it was aborted, which counts as handled.
		ProcessTokenImpl processToken = (ProcessTokenImpl) tokenReference.getToken();
		if (processToken == null) {
			// Token has been aborted => no further processing required
			return true;
		}
		ProcessObject flowObject = processToken.getCurrentState();
		ProcessInstance process = processToken.getProcessInstance();
		ProcessModell processModell = process.getModell();

		// Recovery applies only to models that enable it and to tokens whose current state is a
		// RecoverableObject.
		if (!processModell.isUseRecovery()) {
			return false;
		}

		// unknown state => abort processing
		if (!(flowObject instanceof RecoverableObject)) {
			return false;
		}

		// no recovery if an error event is attached to the activity
		if (flowObject.getFlowObject() instanceof Activity) {
			Activity activity = (Activity) flowObject.getFlowObject();
			if (activity.getEvents() != null) {
				for (EventIntermediate event : activity.getEvents()) {
					if (event.getTrigger() instanceof ErrorTrigger) {
						return false;
					}
				}
			}
		}
		// Recovery info is stored before the token is suspended, then an engine event and a token
		// event announce that manual recovery is needed.
		recoveryManager.addRecoveryInfo(tokenReference, localVariables);
		((RecoverableObject) flowObject).suspendProcessToken(processToken);

		ProcessEventHelper.submitProcessEvent(new ProcessEvent(EventType.ERROR, EventSource.PROCESS_ENGINE,
				EventActionsProcess.ON_NEED_MANUAL_RECOVERY, process, process.getRootToken().getTokenIdentifier()));
		ProcessEventHelper.publishProcessTokenEvent(EventType.ERROR, EventSource.PROCESS_ENGINE,
				EventActionsProcess.ON_NEED_MANUAL_RECOVERY, processToken, flowObject.getFlowObject().getID(),
				localVariables, null);

		// mark the token as warned
		processToken.setWarned(true);
		return true;
	}

	/**
	 * Counts only the edges of the warning count: the first warning set gives PROCESS.WARNING, the
	 * count falling to 0 on reset gives PROCESS.WARNING_RESUMED, and counts above 1 produce
	 * nothing.
	 */
	public void onWarningStateChanged(ProcessInstance processInstance, boolean warningSet) {
		ProcessInstanceImpl processInstanceImpl = (ProcessInstanceImpl) processInstance;
		int warnCount = processInstanceImpl.openWarning();
		if (warnCount > 1) {
			return;
		}
		if (warnCount == 1 && warningSet) {
			onProcessEventOccured(processInstanceImpl, "PROCESS.WARNING", 0);
		}
		else {
			if (warnCount == 0 && (!warningSet)) {
				onProcessEventOccured(processInstanceImpl, "PROCESS.WARNING_RESUMED", 0);
			}
		}
	}

	public void onProcessEventOccured(final ProcessInstance processInstance, final String kpiClass, final long duration) {
		onProcessEventOccuredForModell(processInstance.getProcessModell(), kpiClass, duration);
	}

	/**
	 * The KPI is applied on commit only, and the container is looked up at that time, so a
	 * rolled-back transaction or a model undeployed meanwhile records nothing.
	 */
	public void onProcessEventOccuredForModell(final Reference<ProcessModell> modellReference, final String kpiClass,
			final long duration) {
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

			@Override
			public void commit() {
				ModellContainer modelContainer = deployedModells.get(modellReference);
				if (modelContainer != null) {
					modelContainer.onProcessEvent(kpiClass, duration);
				}
			}
		});
	}

	@Override
	public RecoveryManager getRecoveryManager() {
		return recoveryManager;
	}

	/**
	 * Only "V:" and "P:" prefixes are accepted; any other identifier raises a TechnicalException.
	 */
	public ProcessReference createFromExtID(String externalIdentifier) throws EpiBaseException {
		QualityOfService qos;
		if (externalIdentifier.startsWith("V:")) {
			qos = QualityOfService.VOLATILE;
		}
		else if (externalIdentifier.startsWith("P:")) {
			qos = QualityOfService.PERSISTENT;
		}
		else {
			throw new TechnicalException(LocalizedStringRepository
					.get("exception.invalid_format_of_process_reference"), false);
		}
		return new ProcessReferenceImpl(qos, externalIdentifier);
	}

	@Override
	public ProcessReference createProcessReferenceFromExtID(String externalIdentifier) throws EpiBaseException {
		return createFromExtID(externalIdentifier);
	}

	@Override
	public TokenReference createTokenReferenceFromExtID(String processIdentifier, String tokenIdentifier)
			throws EpiBaseException {
		// The process part must follow the same prefix rule as createFromExtID.
		return TokenReferenceImpl.createFromUniqueIdentifier(createFromExtID(processIdentifier), tokenIdentifier);
	}

	@Override
	public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
		bestEffortStrategy.onStartup();
		fifoStrategy.onStartup();
		if (fifoStrategyGroup != null) {
			fifoStrategyGroup.onStartup();
		}

		super.startup(deploymentManager);

		// if no max queue size is set, register as QOS info source of the
		// sequential fifo queues
		QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		// Without a configured maximum FIFO queue size, the engine registers itself as QOS info
		// source for both sequential FIFO queues.
		if (maxFifoQueue < 0) {
			queueFactory.lookupQueue("Fifo.Sequential", QualityOfService.VOLATILE).registerQOSInforSource(this);
			queueFactory.lookupQueue("Fifo.Sequential", QualityOfService.PERSISTENT).registerQOSInforSource(this);
		}

		volatileHandler.onStartup();
		persistenthandler.onStartup();
	}

	@Override
	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {
		super.shutdown(deploymentManager);

		QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		if (maxFifoQueue < 0) {
			queueFactory.lookupQueue("Fifo.Sequential", QualityOfService.VOLATILE).removeQOSInforSource(this);
			queueFactory.lookupQueue("Fifo.Sequential", QualityOfService.PERSISTENT).removeQOSInforSource(this);
		}
		volatileHandler.onShutdown();
		persistenthandler.onShutdown();

		bestEffortStrategy.onShutdown();
		fifoStrategy.onShutdown();
		if (fifoStrategyGroup != null) {
			fifoStrategyGroup.onShutdown();
		}
	}

	@Override
	public void onEnsureAccessPolicyProcessInstance(ProcessReference reference) throws EpiBaseException {
		if (reference.isVolatile()) {
			volatileHandler.onEnsureAccessPolicyProcessInstance(reference);
		}
		else {
			persistenthandler.onEnsureAccessPolicyProcessInstance(reference);
		}
	}

	public boolean isSystemStateNormal() {
		return true;
	}

	/**
	 * Expects the model to be deployed, since the container is used without a null check. The
	 * schedule strategy is told first, then the handler, then the container and executable model
	 * are activated, and the recovery strategy runs last.
	 */
	public void onActivate(Reference<? extends ScenarioElement> elementToActivate, DeploymentManager deploymentManager)
			throws EpiBaseException {
		Reference<ProcessModell> processReference = (Reference<ProcessModell>) elementToActivate;
		ModellContainer modellContainer = (ModellContainer) deployedModells.get(elementToActivate);
		getScheduleStrategy(modellContainer.getProcessModell()).onScenarioStateChange(
				"OPERATION_ACTIVATE", processReference);

		// Propagate to handler
		ProcessHandler handler = getProcessHandler(modellContainer.getProcessModell().isPersistent());
		handler.onActivate(this, deploymentManager, modellContainer.getProcessModell());
		modellContainer.setActive(true);
		modellContainer.getExecutableModell().activate();

		ProcessModell processModellElement = modellContainer.getProcessModell();
		getRecoveryStrategy(processReference).onActivation(getStateManager(processReference), processReference,
				StrategyUtil.getQualityOfServiceForStartEvent(modellContainer.getProcessModell()),
				processModellElement.isPersistent(), processModellElement.isFifo());
	}

	/**
	 * Ignores models not deployed here; the model is marked inactive before the schedule strategy
	 * and handler are told.
	 */
	public void onDeActivate(Reference<? extends ScenarioElement> elementToActivate,
			DeploymentManager deploymentManager) throws EpiBaseException {
		Reference<ProcessModell> processReference = (Reference<ProcessModell>) elementToActivate;
		if (!deployedModells.containsKey(processReference)) {
			return;
		}

		ModellContainer modellContainer = (ModellContainer) deployedModells.get(elementToActivate);
		modellContainer.setActive(false);
		modellContainer.getExecutableModell().deActivate();

		getScheduleStrategy(modellContainer.getProcessModell()).onScenarioStateChange(
				"OPERATION_DACTIVATE", processReference);

		// ensure that any finished signals from deactivate wil be ignored
		{
			persistentState.ignoreFinishSignal(processReference);
			volatileState.ignoreFinishSignal(processReference);
		}

		ProcessHandler handler = getProcessHandler(modellContainer.getProcessModell().isPersistent());
		handler.onDeActivate(this, deploymentManager, modellContainer.getProcessModell());
	}

	/**
	 * Loads the stored model, records the local node id and attaches strategies. A deployed model
	 * is activated and its recovery strategy runs on server startup; for a model not deployed here
	 * only the recovery strategy of the loaded model runs.
	 */
	public void onStartup(Reference<? extends ScenarioElement> elementToStart, DeploymentManager deploymentManager)
			throws EpiBaseException {
		Reference<ProcessModell> processReference = (Reference<ProcessModell>) elementToStart;
		PersistenceService peristenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
				"PersistenceService", PersistenceService.class);
		ProcessScenario scenario = peristenceService.getProcessScenario(elementToStart.getProcessScenarioID());

		ProcessModell processModell = (ProcessModell) scenario.load(processReference);

		MasterdataService masterDataService = (MasterdataService) ServiceRegistry.getServiceInstance(
				"MasterdataService", MasterdataService.class);
		localNode = masterDataService.getParameterValue("runtime.nodeid");

		attachStrategies(processModell);

		if (deployedModells.containsKey(processReference)) {
			ModellContainer container = deployedModells.get(processReference);
			container.getExecutableModell().activate();
			container.setActive(true);

			getRecoveryStrategy(processReference).onServerStartup(getStateManager(processReference), processReference,
					StrategyUtil.getQualityOfServiceForStartEvent(processModell),
					container.getProcessModell().isPersistent(), container.getProcessModell().isFifo());
			getScheduleStrategy(container.getProcessModell()).onScenarioStateChange(
					"OPERATION_ACTIVATE", processReference);
		}
		else {
			// model is not deployed => apply the recovery strategy of the
			// loaded model
			getRecoveryStrategy(processModell).onServerStartup(getStateManager(processReference), processReference,
					StrategyUtil.getQualityOfServiceForStartEvent(processModell), processModell.isPersistent(),
					processModell.isFifo());
		}

		alertSubscriptions.onEventOccured(VAR_AVAILABLE, processReference, true);
	}

	/**
	 * Runs a process synchronously: the instance is created through the registry's ProcessEngine
	 * inside its own runtime context, committed so it can run, and the caller then waits on the
	 * response handler up to the timeout.
	 */
	public VariableContainer executeProcess(String creator, int startEventID,
			Reference<ProcessModell> processModell, int startEvent, VariableContainer processVariables,
			long timeout) throws EpiBaseException {
		ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine",
                ProcessEngine.class);

		RuntimeContextHandle handle = RuntimeContext.createContext(false);
		ProcessResponseHandler processResponse = new ProcessResponseHandler();
		SynchronousProcessExecution callbackHandler = new SynchronousProcessExecution("GLOBAL", localNode,
				processResponse);
		try {
			processEngine.createProcessInstance(creator, processModell, startEventID, processVariables, callbackHandler,
					null, null, false, null, false, false, false, false, null, null);
			handle.commit();
		}
		catch (Exception e) {
			// EpiBaseExceptions are rethrown unchanged after rollback; other exceptions are
			// wrapped.
			handle.rollback();
			// avoid clear exception and step out
			if (e instanceof EpiBaseException) {
				throw (EpiBaseException) e;
			}
			throw new TechnicalException(LocalizedStringRepository
					.get("exception.error_during_process_call"), e, true);
		}
		finally {
			handle.close();
		}

		processResponse.waitForResponse(timeout);
		processResponse.release();
		if (processResponse.isSignaled()) {
			// A successful signal returns the response variables; otherwise the error message is
			// extended with the context message when that differs, so "A" with context "B" becomes
			// "A: B".
			if (processResponse.getProcessSignal().getSignalType() == ProcessSignalType.SUCESS) {
				return processResponse.getProcessResponse();
			}
			else if (processResponse.getErrorObject() != null) {
				ErrorObject error = processResponse.getErrorObject();
				String message = error.getErrorMessage();
				ErrorContext errorContext = error.getErrorContext();
				if (errorContext != null) {
					String contextMessage = errorContext.getErrorMessage();
					if (contextMessage != null && !contextMessage.equals(message)) {
						message += ": " + contextMessage;
					}
				}
				throw new TechnicalException(message, true);
			}
		}
		// Reached on timeout, when no signal arrived, or on a failed signal without an error
		// object.
		throw new TechnicalException(LocalizedStringRepository
				.get("exception.error_occurred_during_execution_of_the_process"), true);
	}

	@Override
	public VariableContainer executeProcess(String creator, int startEventID,
			Reference<ProcessModell> processModell, int startEvent, VariableContainer processVariables)
			throws EpiBaseException {
		return executeProcess(creator, startEventID, processModell, startEvent, processVariables, WAIT_INFINITE);
	}

	/**
	 * One mapping per SchedulePriority ordinal, three in all, each built with its own initial
	 * value and refined by schedulepriority configuration elements.
	 */
	private PriorityMapping[] PRIORITY_MAPPING = new PriorityMapping[] { new PriorityMapping(10),
			new PriorityMapping(20), new PriorityMapping(30) };

	@Override
	public int getPriority(SchedulePriority priority, String category) {
		return PRIORITY_MAPPING[priority.ordinal()].getPriority(category);
	}

	/**
	 * Restarts are done through the persistent state manager only.
	 */
	@Override
	public void createProcessInstanceFromTemplate(String processID, VariableContainer overwriteData)
			throws EpiBaseException {
		StrategyUtil.restartProcess(persistentState, processID, overwriteData);

	}

	@Override
	public void saveProcessInstance(ProcessInstance processInstance, boolean firstTime) throws EpiBaseException {
		ProcessHandler processHandler = getProcessHandler(processInstance);
		processHandler.onProcessSave(processInstance, firstTime);
	}

	@Override
	public ProcessRuntimeState getProcessRuntimeState(String processIdentifier) throws EpiBaseException {
		// Runtime state is read from the persistent state manager only.
		return persistentState.getState(processIdentifier);
	}

	/**
	 * Collects start events across every model of the scenario whose trigger is of the required
	 * type; events without a trigger are skipped because isInstance(null) is false.
	 */
	private List<Event> getAllStartEvents(String processScenarioID, Class<? extends Trigger> requiredType)
			throws TechnicalException, EpiBaseException {
		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
				"PersistenceService", PersistenceService.class);
		ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(processScenarioID);
		List<Event> startTriggers = new ArrayList<Event>();
		for (Reference<ProcessModell> modellReference : processScenario.getElements(ProcessModell.class)) {
			ProcessModell processModell = (ProcessModell) processScenario.load(modellReference);
			for (Event event : processModell.findByType(Event.class)) {
				if (!(event instanceof EventStart))
					continue;
				Trigger trigger = event.getTrigger();
				if (requiredType.isInstance(trigger)) {
					startTriggers.add(event);
				}
			}
		}
		return startTriggers;
	}

	/**
	 * Only participants whose type name is "Channel" are touched, and each channel adapter is
	 * stopped or started once even if several start events use it.
	 */
	private void handleSuspendResumeChannel(List<Event> events, boolean suspend) throws EpiBaseException {
		AdapterFramework adapterFramework = (AdapterFramework) ServiceRegistry.getServiceInstance(
				"CommunicationEngine", AdapterFramework.class);
		Set<Reference<?>> invokedChannels = new HashSet<Reference<?>>();
		for (Event event : events) {
			MessageTrigger messageTrigger = (MessageTrigger) event.getTrigger();
			if (!messageTrigger.getParticipant().getTypeName().equals("Channel"))
				continue;
			if (invokedChannels.contains(messageTrigger.getParticipant())) {
				continue;
			}
			if (suspend) {
				adapterFramework.stopAdapter(messageTrigger.getParticipant());
			}
			else {
				adapterFramework.startAdapter(messageTrigger.getParticipant());
			}
			invokedChannels.add(messageTrigger.getParticipant());
		}
	}

	/**
	 * Durable triggers also pause or resume their registry topic; every trigger then pauses or
	 * resumes its runtime queue topic, named by its subscription when set, else by the anonymous
	 * topic name.
	 */
	private void handleSuspendResumeSignal(List<Event> events, boolean suspend) throws EpiBaseException {
		EnterpriseServiceRegistry enterpriseServiceRegistry = (EnterpriseServiceRegistry) ServiceRegistry
				.getServiceInstance("EnterpriseServiceRegistry", EnterpriseServiceRegistry.class);
		for (Event event : events) {
			SignalTrigger signalTrigger = (SignalTrigger) event.getTrigger();
			if (signalTrigger.isDurable()) {
				if (suspend) {
					enterpriseServiceRegistry.pauseTopic(SignalTrigger.makeTopicName(event));
				}
				else {
					enterpriseServiceRegistry.resumeTopic(SignalTrigger.makeTopicName(event));
				}
			}

			QName topic = null;
			if (signalTrigger.getSubscription() != null) {
				topic = signalTrigger.getSubscription();
			}
			else {
				topic = SignalTrigger.makeTopicName(event);
			}
			QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance(
					"QueueEngine", QueueFactory.class);
			if (suspend) {
				queueFactory.pauseTopic(topic, "runtime");
			}
			else {
				queueFactory.resumeTopic(topic, "runtime");
			}

		}
	}

	private void handleSuspendResumeTimer(List<Event> events, boolean suspend) throws EpiBaseException {
		TimerFactory timerFactory = (TimerFactory) ServiceRegistry.getServiceInstance("TimerService",
                TimerFactory.class);
		for (Event event : events) {
			if (suspend) {
				timerFactory.pauseTiming(event.getUniqueName());
			}
			else {
				timerFactory.resumeTiming(event.getUniqueName());
			}
		}
	}

	/**
	 * Each kind of start trigger is handled only when its deployment parameter is true; all
	 * default to false. PERSISTENTSUBSCRIPTION works on the signal start events too.
	 */
	private void suspendResume(String action, Map<String, Object> details, DeploymentManager deploymentManager)
			throws TechnicalException, EpiBaseException {
		String scenarioID = (String) details.get("ProcessScenarioName");
		boolean isSuspend = action.equals("SUSPEND");

		if (deploymentManager.getParameter("TIMING", Boolean.class, false)) {
			handleSuspendResumeTimer(getAllStartEvents(scenarioID, TimerTrigger.class), isSuspend);
		}

		if (deploymentManager.getParameter("CHANNEL", Boolean.class, false)) {
			handleSuspendResumeChannel(getAllStartEvents(scenarioID, MessageTrigger.class), isSuspend);
		}

		if (deploymentManager.getParameter("SIGNAL", Boolean.class, false)) {
			handleSuspendResumeSignal(getAllStartEvents(scenarioID, SignalTrigger.class), isSuspend);
		}

		if (deploymentManager.getParameter("PERSISTENTSUBSCRIPTION", Boolean.class, false)) {
			handleSuspendResumeSubscriptions(getAllStartEvents(scenarioID, SignalTrigger.class), isSuspend);
		}
	}

	@SuppressWarnings("unchecked")
	private void onClusterSwitch(String action, Map<String, Object> details, DeploymentManager deploymentManager)
			throws TechnicalException, EpiBaseException {
		String clusterNode = (String) details.get("CLUSTER.TARGET.NODE");
		DeploymentService deploymentService = (DeploymentService) ServiceRegistry.getServiceInstance(
				"DeploymentService", DeploymentService.class);
		ScenarioLifeCycleManager lifeCycleManager = deploymentService.getScenarioLifeCycleManager();
		Set<String> pendingScenarios = lifeCycleManager.getScenarioPendingOnNode(clusterNode);

		// Inform handler
		volatileHandler.onClusterSwitchOccured(clusterNode);
		persistenthandler.onClusterSwitchOccured(clusterNode);

		// Step through all deployed processes to recovery from volatile
		// processing on the defect cluster node
		for (ModellContainer container : deployedModells.values()) {
			// don't react on changes with pending operations pending
			if (pendingScenarios.contains(container.getProcessModell().getReference().getProcessScenarioID())) {
				continue;
			}

			// If model is volatile invoke the correct recovery
			if (container.getProcessModell().getVolatilePoicy() == 1) {
				// Volatile processes of the failed node are restarted on this node with the
				// model's version tag, its start event quality of service and the current update
				// revision.
				StrategyUtil.onClusterSwitch(clusterNode, BaseNodeData.getNodeId(), container.getProcessModell()
						.getReference());

				StrategyUtil.restartAfterClusterSwitch(persistentState, container.getProcessModell(), container
						.getVersionTag(), 5, true, StrategyUtil
						.getQualityOfServiceForStartEvent(container.getProcessModell()), container.getProcessModell()
						.isFifo(), clusterNode, updateRevision);
			}
		}

		// Ensure the cluster switch for persistent and all fifo models for
		// fifo group and group unspecified
		StrategyUtil.onClusterSwitchFifoScheduling(clusterNode);
		// The cluster-wide switches run once after the per-model loop.
		StrategyUtil.onClusterSwitchGroupedFifoScheduling(clusterNode);
		StrategyUtil.onClusterSwitchRunningPersistent(clusterNode, BaseNodeData.getNodeId());

		bestEffortStrategy.onClusterSwitch(clusterNode);
		fifoStrategy.onClusterSwitch(clusterNode);

		if (fifoStrategyGroup != null) {
			fifoStrategyGroup.onClusterSwitch(clusterNode);
		}

		// log informational event about finished cluster switch
		EventClient eventClient = ((EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class))
				.getEventClient();
		// The finished switch is announced as a warning system event naming the source node and
		// this node.
		eventClient.publishEvent(new SystemEvent(EventType.WARNING, EventSource.PROCESS_ENGINE, EventAction.UNDEFINED,
				"Switching all processes from " + clusterNode + " to " + BaseNodeData.getNodeId(), null, null));
	}

	/**
	 * Handle needed operation if network switch on local cluster occured.
	 *
	 * @throws TechnicalException
	 * @throws EpiBaseException
	 */
	private void onLocalClusterSwitchDetected() throws TechnicalException, EpiBaseException {
		// Inform handler
		volatileHandler.onLocalClusterSwitchOccured();
		// Both handlers hear about a local switch before the strategies; the grouped strategy only
		// when configured.
		persistenthandler.onLocalClusterSwitchOccured();
		bestEffortStrategy.onLocalClusterSwitch();
		fifoStrategy.onLocalClusterSwitch();
		if (fifoStrategyGroup != null) {
			fifoStrategyGroup.onLocalClusterSwitch();
		}
	}

	/**
	 * Dispatches deployment commands by action name; unknown actions are ignored.
	 */
	public void onExtendedCommand(String action, Map<String, Object> details, DeploymentManager deploymentManager)
			throws EpiBaseException {
		if (action.equals("SUSPEND") || action.equals("RESUME")) {
			suspendResume(action, details, deploymentManager);
		}
		else if (action.equals("CLUSTERSWITCH")) {
			onClusterSwitch(action, details, deploymentManager);
		}
		else if (action.equals("CLUSTER_SWITCH_ON_LOCAL_OCCURED")) {
			onLocalClusterSwitchDetected();
		}
		else if (action.equals("CLUSTER.REDEPLOY")) {
			DeploymentService deploymentService = (DeploymentService) ServiceRegistry.getServiceInstance(
					"DeploymentService", DeploymentService.class);
			PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
					"PersistenceService", PersistenceService.class);
			// default operation mode unless given in the details
			int operationMode = 1;
			// The lifecycle manager's operation mode comes from MODE, default 1, and is reset in
			// finally even when the redeploy preparation fails.
			if (details.containsKey("MODE")) {
				operationMode = (Integer) details.get("MODE");
			}
			deploymentService.getScenarioLifeCycleManager().setOperationMode(operationMode);
			try {
				prepareClusterRedeploy(persistenceService
						.getProcessScenario((String) details.get("ProcessScenarioName")), (ProcessScenario) details
						.get("SCENARIO_NEW"));
			}
			finally {
				deploymentService.getScenarioLifeCycleManager().resetOperationMode();
			}
		}
		else if (action.equals("CLUSTER.REDEPLOY.FINISH")) {
			// Only asks the lifecycle manager to reload from the database.
			onDeploymentOperationFinished((String) details.get("ProcessScenarioName"));
		}
		else if (action.equals("CLUSTER.UNDEPLOY")) {
			PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
					"PersistenceService", PersistenceService.class);
			// Each model of the active scenario is undeployed from the schedule strategy and
			// removed.
			prepareClusterUndeploy(persistenceService.getProcessScenario((String) details.get("ProcessScenarioName")));
		}
	}

	/**
	 * Called when the deployment operation on a scenario has finished.
	 *
	 * @throws RuntimeException
	 */
	private void onDeploymentOperationFinished(String scenarioIdentifier) throws EpiBaseException, RuntimeException {
		DeploymentService deploymentService = (DeploymentService) ServiceRegistry.getServiceInstance(
				"DeploymentService", DeploymentService.class);
		// The reload request is the only effect of finishing a deployment operation here.
		deploymentService.getScenarioLifeCycleManager().aquireReloadFromDatabase();
	}

	/**
	 * Cluster-side redeploy: a missing model is registered with a placeholder and strategies so
	 * lookups work; the old redeploy strategy runs, running processes are aborted and cleaned up,
	 * the new version's state manager is chosen, and the redeploy strategy after it runs last.
	 */
	public void onClusterReDeployScenarioElement(ProcessModell activeVersion, DeploymentManager deploymentManager,
			ProcessModell newVersion) throws EpiBaseException {
		if (!deployedModells.containsKey(activeVersion.getReference())) {
			deployedModells.put(activeVersion.getReference(), new ModellContainer(activeVersion, null, null));
			attachStrategies(activeVersion);
		}

		ProcessStateManager stateManagerBefore = getStateManager(activeVersion.getReference());

		ProcessHandler processHandler = getProcessHandler(activeVersion.isPersistent());
		getRedeployStrategy(activeVersion).onBeforeReDeploy(activeVersion, newVersion);
		processHandler.abortRunningProcessesOnReOrUnDeploy(deploymentManager, this, activeVersion,
				isRestartOfProcessPossible(activeVersion, newVersion), updateRevision);
		processHandler.onCleanupInteralStructures(activeVersion, deploymentManager);

		if (isPersistentStateManager(newVersion)) {
			stateManagers.put(newVersion.getReference(), persistentState);
		}
		else {
			stateManagers.put(newVersion.getReference(), volatileState);
		}
		// must be called before next call
		getStateManager(newVersion.getReference()).onReDeploy(newVersion.getReference());

		applyRedeployStrategyAfter(deploymentManager, stateManagerBefore, newVersion.getReference(), activeVersion,
				newVersion);
	}

	/**
	 * Ignores finish signals, tells the schedule strategy about the undeploy when the model is
	 * deployed, otherwise loads the last stored version, then undeploys the strategy and drops the
	 * container.
	 */
	private void onClusterUndeploy(Reference<ProcessModell> reference) throws EpiBaseException {
		ModellContainer container = deployedModells.get(reference);
		ProcessModell processModell = null;

		// ensure that any finished signals from deactivate wil be ignored
		{
			persistentState.ignoreFinishSignal(reference);
			volatileState.ignoreFinishSignal(reference);
		}

		if (container != null) {
			processModell = container.getProcessModell();

			// check validity with scheduling strategy
			// this also imply Strategy is losing control of UNNDEPLOY
			// operation (best effort procedure => retry of Group)
			getScheduleStrategy(container.getProcessModell()).onScenarioStateChange(
					"OPERATION_UNDEPLOY", reference);
		}
		else {
			// not deployed => load the last stored version of the model
			PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
					"PersistenceService", PersistenceService.class);
			PersistenceProvider<ProcessModell> persistenceProvider = persistenceService
					.getPersistenceProvider(ProcessModell.class);
			processModell = (ProcessModell) persistenceProvider.loadLastElementByID(reference);
		}

		getScheduleStrategy(processModell).onUndeploy(processModell, false);
		deployedModells.remove(reference);
	}

	/**
	 * Undeploys every process model of the scenario on this node.
	 */
	public void prepareClusterUndeploy(ProcessScenario activeVersion) throws EpiBaseException {
		for (Reference<ProcessModell> currentModell : activeVersion.getElements(ProcessModell.class)) {
			onClusterUndeploy(currentModell);
		}
	}

	/**
	 * Deletes the active scenario's global topic, redeploys models present in both scenario
	 * versions, and undeploys the schedule and state of models that exist only in the active
	 * version.
	 */
	private void prepareClusterRedeploy(ProcessScenario activeVersion, ProcessScenario newVersion)
			throws EpiBaseException, RuntimeException {
		// remove the global topic of the active scenario
		QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		queueFactory.deleteTopic(QueueConstants.getGlobalTopic(activeVersion.getUnqiueID()), QueueFactory.GROUP_ALL);

		Set<Reference<ProcessModell>> redeploySet = new HashSet<Reference<ProcessModell>>();
		redeploySet.addAll(activeVersion.getElements(ProcessModell.class));
		redeploySet.retainAll(newVersion.getElements(ProcessModell.class));

		for (Reference<ProcessModell> currentModell : redeploySet) {
			ProcessModell activeModell = (ProcessModell) activeVersion.load(currentModell);
			ProcessModell newModell = (ProcessModell) newVersion.load(currentModell);
			onClusterReDeployScenarioElement(activeModell, new DeploymentManager(), newModell);
		}

		for (Reference<ProcessModell> currentModell : activeVersion.getElements(ProcessModell.class)) {
			ProcessModell activeModell = (ProcessModell) activeVersion.load(currentModell);
			if (!redeploySet.contains(currentModell)) {
				getScheduleStrategy(activeModell).onUndeploy(activeModell, false);
				getStateManager(activeModell.getReference()).onUnDeploy(activeModell.getReference());
			}
		}
	}


	/**
	 * Only durable catching signal triggers without a subscription have their registry topic
	 * receiver suspended or resumed.
	 */
	private void handleSuspendResumeSubscriptions(List<Event> events, boolean suspend) throws EpiBaseException {
		EnterpriseServiceRegistry registry = (EnterpriseServiceRegistry) ServiceRegistry.getServiceInstance(
				"EnterpriseServiceRegistry", EnterpriseServiceRegistry.class);
		for (Event event : events) {
			SignalTrigger messageTrigger = (SignalTrigger) event.getTrigger();
			if (!messageTrigger.isDurable())
				continue;
			SignalTrigger signalTrigger = (SignalTrigger) event.getTrigger();

			if (suspend) {
				if ((!signalTrigger.isThrowing()) && (signalTrigger.isDurable())) {
					if (signalTrigger.getSubscription() == null) {
						registry.suspendTopicReceiver(SignalTrigger.makeTopicName(event));
					}
				}
			}
			else {
				if (event.getTrigger() instanceof SignalTrigger) {
					if ((!signalTrigger.isThrowing()) && (signalTrigger.isDurable())) {
						if (signalTrigger.getSubscription() == null) {
							registry.resumeTopicReceiver(SignalTrigger.makeTopicName(event));
						}
					}
				}
			}
		}
	}

	public boolean wantSystemEventOnImplicitAbort() {
		return sendEventOnAbort;
	}

	/**
	 * Both handlers are invalidated because the identifier's prefix is not checked here.
	 */
	@Override
	public void invalidate(String processIndentifier) {
		persistenthandler.invalidate(processIndentifier);
		volatileHandler.invalidate(processIndentifier);
	}

	// ------------------- Variable support interfaces ---------------- //

	public void subscribe(AlertSubscriber subscriber, Set<VariableReference> variableRefs) {
		// Alert subscription calls are delegated to the shared subscription handler.
		alertSubscriptions.subscribe(subscriber, variableRefs);
	}

	public void unsubscribe(AlertSubscriber subscriber) {
		alertSubscriptions.unsubscribe(subscriber);
	}

	public void resendEvents() {
		alertSubscriptions.resendEvents();
	}

	public String getVariableSourceId() {
		return alertSubscriptions.getVariableSourceId();
	}

	/**
	 * Declares the two boolean alert variables with the same scenario, source and group
	 * dimensions.
	 */
	public List<VariableDecl> getVariablesDeclarations() {
		List<VariableDecl> variableDecls = new ArrayList<VariableDecl>();

		Set<VariablePropertyDef> dimensions = new HashSet<VariablePropertyDef>();
		dimensions.add(VariablePropertyDef.SCENARIO_ID);
		dimensions.add(VariablePropertyDef.SCENARIO_NAME);

		dimensions.add(VariablePropertyDef.SOURCE_ID);
		dimensions.add(VariablePropertyDef.SOURCE_NAME);
		dimensions.add(VariablePropertyDef.SOURCE_SUBTYPE);
		dimensions.add(VariablePropertyDef.SOURCE_TYPE);
		dimensions.add(VariablePropertyDef.GROUP_NAME);

		VariableDecl chAvail = new VariableDecl(VAR_AVAILABLE, getVariableSourceId(), dimensions,
				SimpleTypes.BOOLEAN);
		chAvail.setDescription("The process is deployed ");

		VariableDecl stopped = new VariableDecl(VAR_INSTALLED, getVariableSourceId(), dimensions, SimpleTypes.BOOLEAN);
		stopped.setDescription("Is process installed and executable");

		variableDecls.add(chAvail);
		variableDecls.add(stopped);

		return variableDecls;
	}

	public List<String> getAllowedValues(VariableReference variableReference, VariablePropertyDef queryProperty)
			throws EpiBaseException {
		return alertSubscriptions.getAllowedValues(variableReference, queryProperty);
	}

	public int getLockTimeout() {
		return defaultLockTimeout;
	}

	/**
	 * Asks the cluster handler for the next node; another node gets a DistributeProcessOverCluster
	 * work item, while no node or this node gets a local ExecuteSignal marked as first signal with
	 * cache invalidation. Returns whether the process was sent elsewhere.
	 */
	@Override
	public boolean distributeProcessOverClusterAsynchron(TokenReference tokenReference,
			VariableContainer processVariables, boolean isFifoProcess) throws EpiBaseException {
		QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		WorkQueueClient workQueue = queueFactory.lookupQueue(null);
		String node = clusterHandler.getNextAvailableNode();

		WorkItem item = null;
		boolean isTransfered = false;
		if (node != null && !node.equals(BaseNodeData.getNodeId())) {
			item = new DistributeProcessOverCluster(tokenReference, processVariables, -1, node,
					BaseNodeData.getNodeId(), isFifoProcess);
			isTransfered = true;
		}
		else {
			ExecuteSignal executeSignal = new ExecuteSignal(tokenReference, processVariables, -1);
			executeSignal.setFirstSignal(true);
			executeSignal.setInvalidateCache(true);
			executeSignal.setOriginalNode(BaseNodeData.getNodeId());

			item = executeSignal;
			isTransfered = false;
		}
		workQueue.addWorkItem(item);
		return isTransfered;
	}

	@Override
	public boolean distributeProcessOverClusterSynchron(TokenReference tokenReference,
			VariableContainer processVariables, boolean isFifoProcess) throws EpiBaseException {
		// Transfers only when another node is available and returns false otherwise, leaving
		// execution to the caller.
		String node = clusterHandler.getNextAvailableNode();
		if (node != null && !node.equals(BaseNodeData.getNodeId())) {
			return intTransferProcessToNodeAndExecute(tokenReference, processVariables, node, isFifoProcess);
		}
		return false;
	}

	public boolean intTransferProcessToNodeAndExecute(TokenReference tokenReference,
			VariableContainer processVariables, String targetNode, boolean isFifoProcess) throws EpiBaseException {
		return clusterHandler.intTransferProcessToNodeAndExecute(tokenReference, processVariables, targetNode,
				isFifoProcess);
	}

	@Override
	public void receivedProcessFromNode(TokenReference tokenReference, VariableContainer processVariables,
			String sendernNode, String lease, byte[] processImange) throws EpiBaseException {
		clusterHandler.receivedProcessFromNode(tokenReference, processVariables, sendernNode, lease, processImange);

	}

	/**
	 * Ensures the access policy for the referenced process instance and
	 * returns the instance.
	 *
	 * @param reference
	 *            the reference of the process instance
	 * @return the process instance
	 * @throws EpiBaseException
	 */
	@Override
	public ProcessInstance getExclusiveAccessToProcessInstance(ProcessReference reference) throws EpiBaseException {
		onEnsureAccessPolicyProcessInstance(reference);
		return reference.getProcessInstance();
	}

	@Override
	public boolean transferAndExecuteOnOwner(String targetNode, TokenReference tokenReference,
			VariableContainer variableContainer, ProcessSignal processSignal, int activity)
			throws EpiBaseException {
		// Without an active cluster nothing is sent and false is returned; otherwise the signal is
		// sent as a node command and true is returned.
		if (!BaseNodeData.isClusterActive()) {
			return false;
		}
		ClusterService clusterService = (ClusterService) ServiceRegistry.getServiceInstance("ClusterService",
				ClusterService.class);
		TransferExecuteSignalToNode transferCommand = new TransferExecuteSignalToNode(tokenReference,
				variableContainer, processSignal, activity);
		clusterService.executeNodeCommand(targetNode, transferCommand, null);

		return true;
	}

	// generic arrays cannot be created, so the array is cast
	public Class<? extends WorkItem>[] getWorkitemsForAdapterOperstions() {
		// The work item classes of adapter operations.
		Class<?> result[] = new Class<?>[] { WorkItemSendMessage.class, WorkItemServiceTask.class };
		return (Class<? extends WorkItem>[]) result;
	}

	@Override
	public void abortProcessAfterRedeploy(String processIdentifier, Reference<ProcessModell> refProcessModell)
			throws EpiBaseException {
		// "P:" identifiers go to the persistent handler and all others to the volatile one, the
		// opposite default from getProcessInstanceByExtID.
		ProcessHandler processHandler = getProcessHandler(processIdentifier.startsWith("P:"));
		processHandler.abortProcessAfterRedeploy(processIdentifier, refProcessModell);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void freeProcessInformationForRestart(String processIdentifier) throws EpiBaseException {
		// Handler selection uses the same "P:" rule as abortProcessAfterRedeploy.
		ProcessHandler processHandler = getProcessHandler(processIdentifier.startsWith("P:"));
		processHandler.freeProcessInformationForRestart(processIdentifier);
	}

	/**
	 * Only the lease times whose keys appear in the change map are reloaded, each through
	 * loadDuration.
	 */
	public void settingsChanged(Map<String, String> parameters) {
		EnvironmentSettingsService masterDataService = (EnvironmentSettingsService) ServiceRegistry
				.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
		if (parameters.containsKey(PARAM_HOUSEKEEPING_PROCESS_SUCCESS)) {
			successLeaseTime = loadDuration(masterDataService.getParameterValue(PARAM_HOUSEKEEPING_PROCESS_SUCCESS));
		}
		if (parameters.containsKey(PARAM_HOUSEKEEPING_PROCESS_FAILURE)) {
			errorLeaseTime = loadDuration(masterDataService.getParameterValue(PARAM_HOUSEKEEPING_PROCESS_FAILURE));
		}
	}

}
