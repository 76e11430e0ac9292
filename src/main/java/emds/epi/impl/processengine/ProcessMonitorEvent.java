/*
 * Receives engine events, keeps a per-process state table in the database up to date, feeds KPI
 * counters and hands token traces to a log persistence component. processEvent is the single entry
 * point: token events are traced according to the model's trace mode and may record a
 * first-occurrence business event, while process events are mapped by action to a KPI callback
 * plus one or more JDBC writes. All JDBC work uses the connection held by the current
 * RuntimeContext, so events must be processed inside a context that provides it. loadConfiguration
 * must run first, since it builds the log persistence and registers the instance for setting
 * changes and server actions, which later replace or stop that persistence.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingListener;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServerStateManager;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventProcessor;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.ProcessTokenEvent;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessMode;
import emds.epi.decl.server.processengine.ProcessVariable;
import emds.epi.decl.server.processengine.monitor.ProcessExecutionHandler;
import emds.epi.decl.server.processengine.monitor.ProcessKPIManager;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.core.monitor.ProcessLogPersistence;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.serverstate.ServerActionListener;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Enums;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.PreparedEnforcedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * This monitor is the central component of the process monitoring. 
 * It is a listener and receives the process events during the process execution.
 * Process events and business events are handled directly and the result is persisted.
 * Trace events are handed to the LogPersistence component. 
 * 
 * Handled events:
 * 1) Trace-Event
 * 2) Technical Process-Event
 * 3) BusinessEvent
 * 
 * Core function is to maintain a simple internal process state representation (DB)
 * and to calculate KPIs (push based).
 */
public class ProcessMonitorEvent implements EventProcessor, ConfigurableObject, EnvironmentSettingListener, ServerActionListener {
	public static String NAME = "ProcessMonitorEvent";

	/**
	 * Configuration attribute read by loadConfiguration to override maxMessageListSize.
	 */
	final static String ATT_MAX_MESS_LIST_SIZE = "maxMessageListDepth";

	/**
	 * Upper bound in characters for a single business key value; assignBusinessKey keeps only the
	 * first 20000 characters of a longer value.
	 */
	private static final int BUSINESSKEY_VALUE_MAX_LENGTH = 20000;
	/**
	 * Applied in updateBusinessKey, which keeps only the first 1024 characters of the info field
	 * before the update.
	 */
	private static final int BUSSINESSKEY_NAME_VALUE_LIST_LENGTH = 1024; // max length of the business key info field
	private String name = null;

	/**
	 * Also the point at which flatenAndAddMessageList stops and writes a truncation marker; with
	 * 25, entries 0 to 24 are logged and the next one becomes the marker.
	 */
	private int maxMessageListSize = 25; // maximum depth of message list to monitor

	/**
	 * Pads message list indexes to four digits so variable names sort in index order, e.g. index 7
	 * gives "[0007]"; indexes from 10000 on get five digits.
	 */
	private DecimalFormat highValue = new DecimalFormat("0000");
	// Kpi Manager to calculate KPI
	private ProcessKPIManager kpiManagerInstance = null;

	/** The execution handler for storing the number of process executions. */
	private ProcessExecutionHandler executionHandler;

	// Log persistence for tracing the process states
	private ProcessLogPersistence logPersistence;

	/**
	 * Returns the configured name, or the canonical class name when the attribute is absent; null
	 * until loadConfiguration has run.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Reads the instance name and message list depth, then builds the log persistence before
	 * registering as listener, so settingsChanged and notifyServerAction find a persistence to
	 * replace or stop. A non-numeric depth attribute makes Integer.parseInt throw
	 * NumberFormatException out of this method.
	 */
	@Override
	public void loadConfiguration(ConfigurationElement element) throws Exception {
		if (element.hasAttribute("name"))
			name = element.getAttribute("name");
		else
			name = getClass().getCanonicalName();

		if (element.hasAttribute(ATT_MAX_MESS_LIST_SIZE))
			maxMessageListSize = Integer.parseInt(element.getAttribute(ATT_MAX_MESS_LIST_SIZE));
		
		logPersistence = new ProcessLogPersistence();
		logPersistence.configureLogPersistence();
		// Register for environment setting changes
		EnvironmentSettingsService environmentSettingService = (EnvironmentSettingsService) ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
		environmentSettingService.registerListener(this);
		ServerStateManager stateManager = (ServerStateManager) ServiceRegistry.getServiceInstance("ServerStateManager", ServerStateManager.class);
		// The server state manager is optional; when it is absent this instance is not registered
		// for server actions and notifyServerAction is not called through it.
		if (stateManager != null)
		  stateManager.registerGeneralStateListener(this);
	}

	/**
	 * Resolves the KPI manager and the execution handler from the ProcessMonitoring service on
	 * first use, with a second null check inside the lock so concurrent callers fetch each only
	 * once. Besides returning the KPI manager it sets executionHandler, which
	 * saveProcessExecutionData uses without its own lookup, so this has to run before any finish
	 * or abort handling.
	 */
	private ProcessKPIManager getKpiManager() {

		// lazily obtain the KPI manager
		if (kpiManagerInstance == null) {
			synchronized (this) {
				if (kpiManagerInstance == null) {
					ProcessMonitoring processMonitoring = (ProcessMonitoring) ServiceRegistry.getServiceInstance(
							"ProcessMonitoring", ProcessMonitoring.class);
					kpiManagerInstance = processMonitoring.getKPIManager();
				}
			}
		}

		// lazily obtain the execution handler
		if (executionHandler == null) {
			synchronized (this) {
				if (executionHandler == null) {
					ProcessMonitoring processMonitoring = (ProcessMonitoring) ServiceRegistry.getServiceInstance(
							"ProcessMonitoring", ProcessMonitoring.class);
					executionHandler = processMonitoring.getExecutionHandler();
				}
			}
		}

		return kpiManagerInstance;

	}

	/**
	 * Compares by ordinal because events carry their action as an int.
	 */
	private boolean isProcessStartEvent(ProcessTokenEvent event) {
		return event.getEventAction() == EventActionsProcess.START_EXECUTION.ordinal();
	}

	/**
	 * Prepare Logentry for process token event
	 * 
	 * @param event
	 * @param traceMode
	 * @return
	 * @throws EpiBaseException
	 */
	private ProcessTokenEventLog prepareProcessTokenLogData(ProcessTokenEvent event, final short traceMode) throws EpiBaseException {
		// Trace mode 3 adds the process variables, 4 adds the local variables as well, and below 3
		// both sets stay null. A start event is raised to 4, so at trace mode 2 it still gets both
		// sets while other token events get none.
		ProcessTokenEvent processTokenEvent = event;
		short tracemode = traceMode;

		Set<ProcessVariable> localVariable = null;
		Set<ProcessVariable> processVariable = null;

		// start events are always traced with process and local variables
		if (isProcessStartEvent(processTokenEvent))
			tracemode = 4;

		if (tracemode >= 3) {
			processVariable = new HashSet<ProcessVariable>();
			traversAndAdjustVariables(processTokenEvent.getProcessVariables(), processVariable);
		}
		if (tracemode >= 4) {
			localVariable = new HashSet<ProcessVariable>();
			traversAndAdjustVariables(processTokenEvent.getLocalVariables(), localVariable);
		}

		return new ProcessTokenEventLog(processTokenEvent, localVariable, processVariable);
	}

	/**
	 * Check if process event is interessting for KPIs and internal state
	 * 
	 * @param processAction
	 * @return
	 */
	private boolean isInteresting(EventActionsProcess processAction) {
		// Lists the actions that processProcessEvent handles; every other action yields false and
		// the event is ignored for KPIs and the state table.
		switch (processAction) {
			case CREATE_PROCESS:
			case ON_NEED_MANUAL_RECOVERY:
			case ON_ABORT_PROCESS:
			case FINISH_PROCESS:
			case ON_RECOVER:
			case ON_SKIP:
			case ON_ASSIGN_BUSINESS_KEY:
			case START_EXECUTION:
			case RESTART_PROCESS:
			case SEND_PROCESS_TO_NODE:
			case RECV_PROCESS_FROM_NODE:
			case ON_INIT_BUSINESS_KEY:
				return true;
		}

		return false;
	}

	/**
	 * Extract process modell from process event
	 * @param processEvent
	 * @return
	 */
	public Reference<ProcessModell> extractProcessModell(ProcessEvent processEvent) {
		// Converts the model name carried by the event into a typed model reference.
		return ReferenceFactory.createReferenceFromStringName(processEvent.getProcessModell(), ProcessModell.class);
	}

	/**
	 * Extract scenario ID from process event
	 * @param processEvent
	 * @return
	 */
	public String extractScenarioID(ProcessEvent processEvent) {
		// The scenario is the part of the model namespace before the first ':'
		QName modellId = QName.valueOf(processEvent.getProcessModell());
		// The model string is parsed as a QName, e.g. "{abc:orders}Model" has namespace
		// "abc:orders" and yields scenario "abc". A namespace without ':' makes indexOf return -1
		// and substring throw StringIndexOutOfBoundsException.
		return modellId.getNamespaceURI().substring(0, modellId.getNamespaceURI().indexOf(':'));
	}

	/**
	 * SQL texts are looked up once by key when the class is initialized; the binding order in each
	 * method has to match the placeholders of the stored statement.
	 */
	static final String SQL_INSERT_ENTRY = SQLStatementRepository
			.get("emds.epi.impl.processengine.processmonitorevent.SQL_INSERT_ENTRY");

	/**
	 * Inserts the initial state row for a newly created process, recording model, model name,
	 * creation time, scenario, action, version tag, this node's id and the update revision. The
	 * result is always false and callers ignore it.
	 */
	private boolean createLogEntry(ProcessEvent processEvent) throws EpiBaseException {
		Connection connection = null;
		PreparedStatement checkStmet = null;
		try {
			// The connection comes from the current runtime context; no commit is issued and the
			// connection is left open here, only the statement is closed.
			connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);

			checkStmet = connection.prepareStatement(SQL_INSERT_ENTRY);
			checkStmet.setString(1, processEvent.getProcessID());
			checkStmet.setString(2, processEvent.getProcessModell());
			checkStmet.setString(3, processEvent.getProcessModellName());
			// Unlike the other writers this converts the date directly instead of through adjust,
			// so it needs a non-null date.
			checkStmet.setTimestamp(4, new Timestamp(processEvent.getDate().getTime()));
			checkStmet.setString(5, extractScenarioID(processEvent));
			checkStmet.setInt(6, processEvent.getEventAction());
			checkStmet.setString(7, processEvent.getVersionTag());
			checkStmet.setString(8, BaseNodeData.getNodeId());
			checkStmet.setLong(9, processEvent.getUpdateRevision());
			
			checkStmet.executeUpdate();
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_business_key"),
					sql, true);
		}finally{
			ResourceHelper.close(checkStmet);
		}

		return false;
	}

	static final String SQL_START_EXEC = SQLStatementRepository
			.get("emds.epi.impl.processengine.processmonitorevent.SQL_START_EXEC");

	/**
	 * Write start execution
	 * 
	 * @param processEvent
	 * @return
	 * @throws EpiBaseException
	 */
	private boolean createStartExecution(ProcessEvent processEvent) throws EpiBaseException {
		// Called for START_EXECUTION: stores the action as state, the business key carried in the
		// info field and the start time for the process id.
		Connection connection = null;
		PreparedEnforcedStatement checkStmet = null;
		try {
			connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			checkStmet = new PreparedEnforcedStatement(connection,SQL_START_EXEC);

			checkStmet.setInt(1, processEvent.getEventAction());
			checkStmet.setString(2, processEvent.getInfoField()); // contains business key
			// adjust keeps an existing Timestamp as is, so sub-millisecond precision survives, and
			// passes a null date through as null.
			checkStmet.setTimestamp(3, adjust(processEvent.getDate()));
			checkStmet.setString(4, processEvent.getProcessID());
			checkStmet.executeUpdate();
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_business_key"),
					sql, true);
		}finally{
			ResourceHelper.close(checkStmet);
		}

		return false;
	}

	static final String SQL_END_EXEC = SQLStatementRepository
			.get("emds.epi.impl.processengine.processmonitorevent.SQL_END_EXEC");

	/**
	 * Write end execution
	 * 
	 * @param processEvent
	 * @return
	 * @throws EpiBaseException
	 */
	private boolean createFinish(ProcessEvent processEvent) throws EpiBaseException {
		// Writes the final action and end time for the process; FINISH_PROCESS and
		// ON_ABORT_PROCESS both use it, so the stored action is what tells the two end states
		// apart.
		Connection connection = null;
		PreparedEnforcedStatement statement = null;
		try {
			connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);

			statement = new PreparedEnforcedStatement(connection,SQL_END_EXEC);
			
			statement.setInt(1, processEvent.getEventAction());
			statement.setTimestamp(2, adjust(processEvent.getDate()));
			statement.setString(3, processEvent.getProcessID());
			statement.executeUpdate();
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_write_process_finish"),
					sql, true);
		}finally{
			ResourceHelper.close(statement);
		}

		return false;
	}

	static final String SQL_UPD_STATE = SQLStatementRepository
			.get("emds.epi.impl.processengine.processmonitorevent.SQL_UPD_STATE");

	/**
	 * Update State
	 * 
	 * @param processEvent
	 * @return
	 * @throws EpiBaseException
	 */
	private boolean updateState(ProcessEvent processEvent) throws EpiBaseException {
		// Stores the event's action as the process state; the recover, skip and restart branches
		// rewrite the action first so a different state than the incoming one is stored.
		Connection connection = null;
		PreparedStatement checkStmet = null;
		try {
			connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);

			checkStmet = connection.prepareStatement(SQL_UPD_STATE);
			checkStmet.setInt(1, processEvent.getEventAction());
			checkStmet.setString(2, processEvent.getProcessID());
			checkStmet.executeUpdate();
		}
		 catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_business_key"),
					sql, true);
		}finally{
			ResourceHelper.close(checkStmet);
		}

		return false;
	}
	static final String SQL_UPD_BUSINESS = SQLStatementRepository
			.get("emds.epi.impl.processengine.processmonitorevent.SQL_UPD_BUSINESS");
	
	/**
	 * Updated business Key
	 * 
	 * 
	 * @param processEvent
	 * @return
	 * @throws EpiBaseException
	 */

	private boolean updateBusinessKey(final ProcessEvent processEvent) throws EpiBaseException {
			// Writes the info field as the summary business key of the process, cut to 1024
			// characters; a null info field is bound unchanged.
			Connection connection = null;
			PreparedEnforcedStatement checkStmet = null;
			try {
				connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
				String businessKey=processEvent.getInfoField();
				if(businessKey!=null && businessKey.length() > BUSSINESSKEY_NAME_VALUE_LIST_LENGTH)
					businessKey=businessKey.substring(0,BUSSINESSKEY_NAME_VALUE_LIST_LENGTH );
				
				checkStmet = new PreparedEnforcedStatement(connection,SQL_UPD_BUSINESS);
				checkStmet.setString(1, businessKey); // contains business key
				checkStmet.setString(2, processEvent.getProcessID());
				checkStmet.executeUpdate();
			} catch (SQLException sql) {
				throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_business_key"),
						sql, true);
			}finally{
				ResourceHelper.close(checkStmet);
			}
			return false;
	}
	
	/**
	 * Inline SQL: moves the process row to the node named in the event's info field.
	 */
	static final String SQL_UPDATE_ODE = "update ORC_PROCESS_STATE set PRS_NODE = ? where PRS_PROCESS_ID = ?";
	
	/**
	 * Update the node assignment of the process
	 * 
	 * 
	 * @param processEvent
	 * @throws EpiBaseException
	 */
	public void updateProcessNode(final ProcessEvent processEvent) throws EpiBaseException {
			// Used for SEND_PROCESS_TO_NODE, where the info field carries the receiving node id.
			// Unlike the other writers the error text here is a fixed string rather than a
			// localized one.
			Connection connection = null;
			PreparedStatement checkStmet = null;
			try {
				connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
				checkStmet = connection.prepareStatement(SQL_UPDATE_ODE);
				checkStmet.setString(1, processEvent.getInfoField()); // node
				checkStmet.setString(2, processEvent.getProcessID());
				checkStmet.executeUpdate();
			} catch (SQLException sql) {
				throw new TechnicalException("Faile to change node assignment of process",
						sql, true);
			}finally{
				ResourceHelper.close(checkStmet);
			}
	}


	/**
	 * Handle process events, prepare internal and KPI data
	 * - Update process status data
	 * - Store KPI data
	 * 
	 * 
	 * @param processEvent
	 * @throws EpiBaseException
	 */
	private void processProcessEvent(ProcessEvent processEvent) throws EpiBaseException {
		// Maps the action ordinal to the enum, returns early for uninteresting actions, then per
		// action updates KPIs before touching the database. EpiBaseExceptions pass through
		// unchanged; any other exception, such as an SQLException from saveProcessExecutionData or
		// a failed cast of the additional data, is wrapped in a TechnicalException.
		EventActionsProcess processAction = null;

		// Must run before the switch, since it also sets the executionHandler needed by the finish
		// and abort branches.
		ProcessKPIManager kpiManager = getKpiManager();
		try {
			processAction = (EventActionsProcess) Enums.fromOrdinal(processEvent.getEventAction(),
					EventActionsProcess.class);

			if (!isInteresting(processAction)) {
				return;
			}

			switch (processAction) {
				case CREATE_PROCESS:
					kpiManager.onProcessCreated(extractScenarioID(processEvent));
					createLogEntry(processEvent);
					break;
				case ON_NEED_MANUAL_RECOVERY:
					kpiManager.onNeedManualRecovery(extractScenarioID(processEvent));
					updateState(processEvent);
					break;
				case ON_ABORT_PROCESS:
					// Abort passes the process id to the KPI manager, unlike finish; both then
					// record the end and forward the duration.
					kpiManager.onAbort(extractScenarioID(processEvent),processEvent.getProcessID());
					createFinish(processEvent);
					saveProcessExecutionData(processEvent);
					break;
				case FINISH_PROCESS:
					kpiManager.onFinish(extractScenarioID(processEvent));
					createFinish(processEvent);
					saveProcessExecutionData(processEvent);
					break;
				case ON_RECOVER:
				case ON_SKIP:
					kpiManager.onSkipRescover(extractScenarioID(processEvent));
					// The event object is changed in place, so the stored state becomes
					// START_EXECUTION and any later reader of this event sees that action instead
					// of the recover or skip.
					processEvent.setEventAction(EventActionsProcess.START_EXECUTION.ordinal());// reset Process
																								// Status
					updateState(processEvent);
					break;
				case ON_ASSIGN_BUSINESS_KEY:
					updateBusinessKey(processEvent);
					// The additional data is expected to be a map from key name to value; the raw
					// cast is unchecked, so a wrong entry type only fails when an entry is read.
					assignBusinessKey(processEvent.getProcessID(), (Map) processEvent
							.getAdditionlData());
					break;
				case START_EXECUTION:
					kpiManager.onStartExecution(extractScenarioID(processEvent));
					createStartExecution(processEvent);// use as start and set execution mode
					break;
				case RESTART_PROCESS:
					kpiManager.onProcessRestarted(extractScenarioID(processEvent),processEvent.getProcessID());
					// A restart resets the stored state to CREATE_PROCESS, again by changing the
					// event in place.
					processEvent.setEventAction(EventActionsProcess.CREATE_PROCESS.ordinal());// reset Process
																								// Status
					updateState(processEvent);
					break;	
				case SEND_PROCESS_TO_NODE:
					kpiManager.onProcessRemovedFromNode(extractScenarioID(processEvent));
					updateProcessNode(processEvent);
					break;
				case RECV_PROCESS_FROM_NODE:
					// A process arriving from another node counts as created for the KPIs, but no
					// state row is written in this branch.
					kpiManager.onProcessCreated(extractScenarioID(processEvent));
					break;
				case ON_INIT_BUSINESS_KEY:
					// The additional data here is a set of key names; null makes initBusinessKey
					// return without writing.
					initBusinessKey(processEvent.getProcessID(), (Set<String>) processEvent.getAdditionlData());
					break;
			}
		} catch (Exception e) {
			if (e instanceof EpiBaseException) {
				throw (EpiBaseException) e;
			}
			throw new TechnicalException(e,true);
		}

	}

	private static final String SQL_INSERT_KEY = SQLStatementRepository
			.get("emds.epi.impl.processengine.processmonitorevent.SQL_INSERT_KEY");
	private static final String SQL_UPDATE_KEY = SQLStatementRepository
			.get("emds.epi.impl.processengine.processmonitorevent.SQL_UPDATE_KEY");
	/**
	 * Runs one update per map entry, binding value, process id and key name in that order; values
	 * over 20000 characters are shortened. A null map fails on entrySet and reaches the caller as
	 * a TechnicalException through processProcessEvent, while an empty map writes nothing.
	 */
	private void assignBusinessKey(String processID, Map<String, String> businessKey)
			throws EpiBaseException {
		Connection connection = null;
		PreparedEnforcedStatement updateStatement = null;
		try {
			connection = (Connection) RuntimeContext.obtainContext().getContextObject(
					"DATABASECONTEXT", Connection.class);

			updateStatement = new PreparedEnforcedStatement(connection,SQL_UPDATE_KEY);
			// Update the value of each business key
			for (Map.Entry<String,String> entry  : businessKey.entrySet() ) {
				String value = entry.getValue();
				if(value != null && value.length() > BUSINESSKEY_VALUE_MAX_LENGTH)
					value = value.substring(0, BUSINESSKEY_VALUE_MAX_LENGTH);
				updateStatement.setString(1, value);
				updateStatement.setString(2, processID);
				updateStatement.setString(3, entry.getKey());
				updateStatement.executeUpdate();
			}
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_business_key"),
					sql, true);
		}finally{
			ResourceHelper.close(updateStatement);
			
			}

	}

	/**
	 * Inserts one row per key name with a null value and sends them together in a single batch; a
	 * null set returns without touching the database, an empty set executes an empty batch.
	 */
	private void initBusinessKey(String processID, Set<String> businessKeys) throws EpiBaseException {
		if (businessKeys == null)
			return;
		Connection connection = null;
		PreparedStatement insertStatement = null;
		try {
			connection = (Connection) RuntimeContext.obtainContext().getContextObject(
					"DATABASECONTEXT", Connection.class);
			insertStatement = connection.prepareStatement(SQL_INSERT_KEY);
			for (String key : businessKeys) {
				insertStatement.setString(1, processID);
				insertStatement.setString(2, key);
				insertStatement.setNull(3, java.sql.Types.VARCHAR);
				insertStatement.addBatch();
			}

			insertStatement.executeBatch();
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_business_key"),
					sql, true);
		}finally{
			ResourceHelper.close(insertStatement);

		}
	}
	/**
	 * Forward the process duration to the execution handler.
	 * 
	 * @param processEvent
	 * @throws SQLException
	 * @throws EpiBaseException
	 */

	private void saveProcessExecutionData(ProcessEvent processEvent) throws SQLException, EpiBaseException {

		// Relies on getKpiManager having set executionHandler; the model name and the event's
		// duration are forwarded.
		executionHandler.updateProcessExecution(processEvent.getProcessModell(), processEvent.getDuration());
	}

	/**
	 * Converts a Date for JDBC: null stays null, an existing Timestamp is returned unchanged to
	 * keep its nanoseconds, and any other Date becomes a Timestamp with the same millisecond
	 * value.
	 */
	public static Timestamp adjust(Date date) {

		if (date == null)
			return null;

		if (date instanceof Timestamp)
			return (Timestamp) date;

		return new Timestamp(date.getTime());
	}

	/**
	 * Add all source variables to the target set. Message lists and error objects
	 * are replaced by their flattened entries.
	 *  
	 * @param source
	 * @param target
	 * @throws EpiBaseException
	 */
	private void traversAndAdjustVariables(Set<ProcessVariable> source, Set<ProcessVariable> target)
			throws EpiBaseException {

		// Copies every variable first, then replaces each message list or error object by its
		// expanded entries; the loop walks source rather than target, so removing from target
		// during expansion does not disturb the iteration.
		if (source == null)
			return;

		target.addAll(source);

		for (ProcessVariable var : source) {
			if (var.getData() instanceof MessageList) {
				flatenAndAddMessageList(var, (MessageList) var.getData(), target);
				continue;
			}

			if (var.getData() instanceof ErrorObject) {
				expandErrorObject(var, var.getProcessID(), (ErrorObject) var.getData(), target);
			}
		}

	}

	/**
	 * Expand single error info into the log entry
	 * 
	 * @param variable
	 * @param processid
	 * @param errorObject
	 * @param target
	 * @throws EpiBaseException
	 */
	private void expandErrorObject(ProcessVariable variable, String processid, ErrorObject errorObject,
			Set<ProcessVariable> target) throws EpiBaseException {
		// Removes the original variable and adds name.getCode() and name.getDetail(), plus
		// name.getMessage() only when the message is non-null; e.g. a variable err yields
		// err.getCode() and err.getDetail(). Each new variable takes the process id of the
		// original.
		target.remove(variable);

		ProcessVariable newVar = null;

		newVar = new ProcessVariable(variable.getName() + ".getCode()", errorObject.getErrorCode());

		newVar.setProcessID(variable.getProcessID());
		target.add(newVar);
		
		newVar = new ProcessVariable(variable.getName() + ".getDetail()", errorObject.getErrorMessage());

		newVar.setProcessID(variable.getProcessID());
		target.add(newVar);
		
	if(errorObject.getMessage()!=null){
		newVar = new ProcessVariable(variable.getName() + ".getMessage()", errorObject.getMessage());

		newVar.setProcessID(variable.getProcessID());
		target.add(newVar);
	}		

	}

	/**
	 * expand message list into log entry
	 * 
	 * @param variable
	 * @param messagelist
	 * @param target
	 * @throws EpiBaseException
	 */
	private void flatenAndAddMessageList(ProcessVariable variable, MessageList messagelist,
			Set<ProcessVariable> target) throws EpiBaseException {
		// Replaces the list variable by one variable per entry named with a padded index, holding
		// the message id or a placeholder text when the entry has no message. After
		// maxMessageListSize entries one more variable with the truncation text is added under the
		// next index and the loop stops; with 25 and 40 entries that gives msgs[0000] to
		// msgs[0024] plus msgs[0025] as marker.
		int i = 0;
		target.remove(variable);

		for (MessageListEntry messageEntry : messagelist.searchAll(null)) {
			ProcessVariable newVar = null;
			if (i >= maxMessageListSize) { // limit to the configured maximum number of entries
				newVar = new ProcessVariable(variable.getName() + "[" + highValue.format(i++) + "]",
						"Monitor output of message list truncated");
				newVar.setProcessID(variable.getProcessID());
				target.add(newVar);
				break;
			}
			Message message = messageEntry.getMessage();

			newVar = new ProcessVariable(variable.getName() + "[" + highValue.format(i++) + "]",
					message == null ? "no messsage found" : message.getMessageID());
			newVar.setProcessID(variable.getProcessID());
			// Marks only entries backed by a real message, so the placeholder text is not treated
			// as a message object.
			newVar.setObjectIsMessage(message != null);
			target.add(newVar);
		}
	}

	/**
	 * Entry point for all events; anything that is neither a token event nor a process event is
	 * dropped. Every exception, EpiBaseException included, is wrapped in a new TechnicalException.
	 */
	@Override
	public void processEvent(Event event) throws EpiBaseException {

		Reference<ProcessModell> processModell;
		try {
			// we process token events and process events - nothing else
			if (!(event instanceof ProcessTokenEvent) && !(event instanceof ProcessEvent))
				return;

			if (event instanceof ProcessTokenEvent) {
				ProcessTokenEvent processTokenEvent = (ProcessTokenEvent) event;
				ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance(
						"ProcessEngine", ProcessEngine.class);

				// if runtime configuration exist for the process model use the trace mode from it
				processModell = ReferenceFactory.createReferenceFromQName(QName.valueOf(processTokenEvent
						.getProcessModell()), ProcessModell.class);

				ProcessMode mode = processEngine.getRuntimeConfiguration(processModell);

				// Without a runtime configuration the trace mode defaults to 2, which logs the
				// token event without variables.
				short traceMode = mode != null ? mode.getTraceMode() : (short) 2;

				// Start events are logged even at trace modes below 2, and then always with both
				// variable sets.
				if (traceMode >= 2 || isProcessStartEvent(processTokenEvent)) {
					logPersistence.addLogEntry(prepareProcessTokenLogData(processTokenEvent,traceMode));
				}
				
				// The business event check runs for every token event, whatever the trace mode.
				handleBusinessEvent(processTokenEvent);
			}

			// Checked separately from the token branch, so an event of both kinds is traced and
			// then also processed as a process event.
			if (event instanceof ProcessEvent) {
				processProcessEvent((ProcessEvent) event);
			}
		} catch (Exception e) {
			throw new TechnicalException(e,true);

		}
	}
	
	private static String SQL_INSERT_BUS_EVENT = SQLStatementRepository
			.get("emds.epi.impl.processengine.processmonitorevent.SQL_INSERT_BUS_EVENT");
	/**
	 * Persist the first occurrence of a business event
	 * @param processTokenEvent 
	 * @throws EpiBaseException 
	 */
	private void handleBusinessEvent(ProcessTokenEvent processTokenEvent) throws EpiBaseException {
		// Inserts a row only on the first occurrence of a business event; repeats and tokens
		// without a business event are skipped. It stores the process id, the external element's
		// qualified name and type, the business group or SQL NULL when absent, and whether the
		// event is thrown.
		Connection connection = null;
		PreparedStatement checkStmet = null;

		BusinessEvent businessEvent = processTokenEvent.getBusinessEvent();
		
		if(businessEvent ==null || !businessEvent.isFirstOccurance())
			return;
		
		try {
			connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);

			checkStmet = connection.prepareStatement(SQL_INSERT_BUS_EVENT);
			checkStmet.setString(1, processTokenEvent.getProcessID());
			checkStmet.setString(2, businessEvent.getExternalElement().getQualifiedName().toString());
			checkStmet.setString(3, businessEvent.getExternalElement().getTypeName());
			
			if(businessEvent.getBusinessGroup() !=null)
				checkStmet.setString(4,businessEvent.getBusinessGroup());
			 else
				checkStmet.setNull(4,java.sql.Types.VARCHAR);
			
			checkStmet.setBoolean(5, businessEvent.isThrowing());
			checkStmet.executeUpdate();
		}
		 catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_handle_business_event"),
					sql, true);
		}finally{
			ResourceHelper.close(checkStmet);
		}
	}


	/**
	 * Builds and configures a new log persistence before swapping it in, so the old one keeps
	 * working if configuration fails; only after the swap is the old one terminated. A failure is
	 * logged as a warning and reported as an event rather than thrown, and the old persistence
	 * then stays active.
	 */
	@Override
	public void settingsChanged(Map<String, String> parameters) {
		if (ProcessLogPersistence.isProcessMonitoringAffected(parameters)) {
			ProcessLogPersistence changedPersistence = new ProcessLogPersistence();
			ProcessLogPersistence oldPersistenceLayer = logPersistence;
			try {
			  changedPersistence.configureLogPersistence();
			  logPersistence = changedPersistence;
			  oldPersistenceLayer.terminateLogPersistence();
			} catch (EpiBaseException e) {
				String actionDesc = LocalizedStringRepository.get("exception.apply_settings_for_process_monitoring");
				LogHelper.logWarning(actionDesc, e);
				EventHelper.logException(EventType.WARNING, EventSource.UNDEFINED, EventAction.UNDEFINED, actionDesc, null,
						EventHelper.createFromThrowable(actionDesc, e));
			}
		}
	}

	/**
	 * Reacts only to the container shutdown action by stopping the log persistence and waiting for
	 * it, passing 10000 as the limit to waitForShutdown; all other actions are ignored.
	 */
	@Override
	public void notifyServerAction(String action, Map<String, Object> details,
			DeploymentManager deploymentManager) throws EpiBaseException {
		if (!action.equals("CONTAINER.SHUTDOWN"))
			return;
		if (logPersistence != null) {
			logPersistence.terminateLogPersistence();
			logPersistence.waitForShutdown(10000L);
		}
	}

}
