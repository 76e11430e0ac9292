/*
 * Re-queues stored process instances for restart and rewrites process-state, work-queue and
 * FIFO-schedule rows in the database, mostly when processes move between cluster nodes. The
 * restart paths build a WorkItemRestartProcess from a stored ProcessRuntimeState. They then either
 * add it to the "Fifo.Sequential" queue under a topic made from the process model name, or call
 * its process() method directly. Each database method takes its JDBC Connection from the current
 * RuntimeContext under "DATABASECONTEXT", wraps SQLException in TechnicalException and closes its
 * statements in finally; none of them commits or closes the connection. restartAfterClusterSwitch
 * chains the helpers in a fixed order for each entry: rewrite the schedule row, rewrite the
 * runtime-state row, write a log row, emit an event, then queue the restart.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessTokenEvent;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessStateManager;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.epi.impl.processengine.core.VolatileProcessHandler;
import emds.epi.impl.processengine.queue.WorkItemAbortProcess;
import emds.epi.impl.processengine.queue.WorkItemRestartProcess;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LexicalOrderedCounter;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.xml.namespace.QName;

public class StrategyUtil
{ 
	
	/**
	 * Filter appended after a WHERE clause; it skips runtime-state rows whose process model
	 * belongs to a scenario that has a row in ORC_DEPLOYMENT_LIFECYCLE_JOB, so those models are
	 * left where they are.
	 */
	final static String SQL_NOT_TOUCHABLE_MODELLS = " and PRS_PROCESSMODELL not in( select distinct PMO_UNIQUE_NAME from ORC_DEPLOYMENT_LIFECYCLE_JOB lj, ORC_PROCESS_MODELLS pm where pm.PMO_SCENARIO = lj.DLJ_SCENARIO )";
	/**
	 * Scenario filter for the FIFO schedule tables; the leading " and" lets it be concatenated
	 * directly after an existing condition.
	 */
	final static String SQL_NOT_IN_DEPLOYMENT =	" and PFS_SCENARIO not in( select distinct DLJ_SCENARIO from ORC_DEPLOYMENT_LIFECYCLE_JOB )";
	/**
	 * Parameter 1 is the node written into PFS_TARGET_NODE and parameter 2 the node matched, as
	 * onClusterSwitchFifoScheduling binds them.
	 */
	final static String SQL_CLUST_SWITCH_A = "update ORC_PROCESS_FIFO_SCHEDULE set PFS_TARGET_NODE = ? where PFS_TARGET_NODE = ?" + SQL_NOT_IN_DEPLOYMENT;
	/**
	 * Same reassignment for PFS_OWNER_NODE; run as a separate statement after the target-node
	 * update.
	 */
	final static String SQL_CLUST_SWITCH_B = "update ORC_PROCESS_FIFO_SCHEDULE set PFS_OWNER_NODE = ? where PFS_OWNER_NODE = ?" + SQL_NOT_IN_DEPLOYMENT;

	final static String SQL_NOT_IN_DEPLOYMENT_GRP =	" and PFS_SCENARIO not in( select distinct DLJ_SCENARIO from ORC_DEPLOYMENT_LIFECYCLE_JOB )";
	/**
	 * Grouped-schedule counterpart of SQL_CLUST_SWITCH_A on ORC_PROCESS_FIFO_SCHEDULE_GRP, bound
	 * by onClusterSwitchGroupedFifoScheduling.
	 */
	final static String SQL_CLUST_SWITCH_GROUP_A = "update ORC_PROCESS_FIFO_SCHEDULE_GRP set PFS_TARGET_NODE = ? where PFS_TARGET_NODE = ?" + SQL_NOT_IN_DEPLOYMENT;
	/**
	 * Owner-node counterpart for the grouped schedule table, executed after
	 * SQL_CLUST_SWITCH_GROUP_A.
	 */
	final static String SQL_CLUST_SWITCH_GROUP_B = "update ORC_PROCESS_FIFO_SCHEDULE_GRP set PFS_OWNER_NODE = ? where PFS_OWNER_NODE = ?" + SQL_NOT_IN_DEPLOYMENT;
	
		
	/**
	 * Queues a restart of an already loaded state entry, passing null as the process reference of
	 * the work item and false as its ninth constructor argument; nothing is written to the
	 * database here.
	 */
	public  static void restartProcess( ProcessRuntimeState processState, String processIdentifier, VariableContainer container) throws EpiBaseException 
	{
		ProcessEngine processEngine = ( ProcessEngine ) ServiceRegistry.getServiceInstance( "ProcessEngine", ProcessEngine.class );
		
		//build the variable space to be used to restart the process from the previous state and the additional information passed
			LocalVars vars = new LocalVars();
			// Stored start-event variables are appended before the caller's container, so the
			// restarted process receives the original input plus the extra data.
			vars.append(processState.getEventVariables());
			vars.append(container);
		
		// The stored model name is parsed by QName.valueOf, which accepts "{namespace}local" as
		// well as a bare local name; the same string is parsed again for the model lookup.
		Reference<ProcessModell> processModellRef = ReferenceFactory.createReferenceFromQName(QName.valueOf( processState.getProcessModell() ), ProcessModell.class );
		
		//get the definition  of the process
		ProcessModell processModell = processEngine.getProcessModell( QName.valueOf( processState.getProcessModell() ) );  
		
		// The queue's quality of service comes from the model via
		// getQualityOfServiceForStartEvent, while the work item itself is always marked
		// PERSISTENT.
		QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		WorkQueueClient queueClient = queueFactory.lookupQueue("Fifo.Sequential", getQualityOfServiceForStartEvent(processModell)	);
		
		// The topic is derived from the model name string, in the same way as in the other
		// queueing paths of this class.
		QName startTopic = QueueConstants.makeTopicForProcessModell(processState.getProcessModell());	                						
		queueClient.addWorkItem(
								new WorkItemRestartProcess(
										0,
										null,
										EventSource.PROCESS_ENGINE, 
										ProcessEngine.IDENTIFIER, 
										processModellRef, 
										vars, 
										processState.getStartEvent(),
										QualityOfService.PERSISTENT,
										false,
										processState.getProcessGroup(),
										null
			                    ), 
			                    startTopic
		                       );
	}
	
	
	/**
	 * Variant that first loads the state by identifier from the state manager, then builds and
	 * queues the same restart item as the overload above.
	 */
	public  static void restartProcess( ProcessStateManager stateManager,  String processIdentifier, VariableContainer container) throws EpiBaseException 
	{
		//lookup the process state
		ProcessRuntimeState processState = stateManager.getState(processIdentifier);
		
		// A missing state stops the restart before anything is queued; unlike the SQL failures
		// below, the exception is created with false as its flag.
		if(processState == null)
			throw new TechnicalException( LocalizedStringRepository.get("exception.failed_to_restart_process._no_state_information_available"), false );
		
		//Important: No code in the process triggering further transactions of whatever this might be in between !!!
		
		//get a reference to the process engine
		ProcessEngine processEngine = ( ProcessEngine ) ServiceRegistry.getServiceInstance( "ProcessEngine", ProcessEngine.class );
		
		//build the variable space to be used to restart the process from the previous state and the additional information passed
		
			LocalVars vars = new LocalVars();
			vars.append(processState.getEventVariables());
			vars.append(container);
		
		Reference<ProcessModell> processModellRef = ReferenceFactory.createReferenceFromQName(QName.valueOf( processState.getProcessModell() ), ProcessModell.class );
		
		//get the definition  of the process
		ProcessModell processModell = processEngine.getProcessModell( QName.valueOf( processState.getProcessModell() ) ); 
		
		QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		WorkQueueClient queueClient = queueFactory.lookupQueue("Fifo.Sequential",getQualityOfServiceForStartEvent(processModell));
		
		QName startTopic = QueueConstants.makeTopicForProcessModell(processState.getProcessModell());	                						
		queueClient.addWorkItem(
								new WorkItemRestartProcess(
										0,
										null,
										EventSource.PROCESS_ENGINE, 
										ProcessEngine.IDENTIFIER, 
										processModellRef, 
										vars, 
										processState.getStartEvent(),
										QualityOfService.PERSISTENT,
										false,
										processState.getProcessGroup(),
										null
			                    ), 
			                    startTopic
		                       );
	}
	

	
	

	/**
	 * Moves every runtime-state row of one model from oldState to newState on all nodes, because
	 * the statement has no node filter. Example: oldState 0 and newState 4 change only rows whose
	 * PRS_STATE is 0. If no row matches, nothing changes and no error is raised.
	 */
	public static void changeStateAllInCluster( Reference<ProcessModell> processModell, int oldState, int newState) throws EpiBaseException, RuntimeException {
		
		Connection connection = (Connection)RuntimeContext.obtainContext().getContextObject( "DATABASECONTEXT", Connection.class );
		PreparedStatement statement = null;
		
		try
		{
			
			statement = connection.prepareStatement("update ORC_PROCESS_RUNTIME_STATE set PRS_STATE = ? where PRS_PROCESSMODELL = ? and PRS_STATE = ?");
			
			statement.setInt(1, newState);
			// The model is matched on QName.toString() of its qualified name, which must equal the
			// text stored in PRS_PROCESSMODELL.
			statement.setString(2, processModell.getQualifiedName().toString());
			statement.setInt(3, oldState);
			
			// execute() is used, so the number of affected rows is not checked.
			statement.execute();
			
		}
		catch ( SQLException e )
		{
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_change_process_state_information"), e, true);
		}
		finally
		{
			ResourceHelper.close( statement );
		}
	}
	
	
	
	
	/**
	 * Returns PERSISTENT when the model is persistent or its volatile policy equals 1, otherwise
	 * VOLATILE. Example: a non-persistent model with policy 0 gets VOLATILE.
	 */
	public static QualityOfService getQualityOfServiceForStartEvent( ProcessModell processModell )
	{					
		if( processModell.isPersistent() || processModell.getVolatilePoicy() == 1 ) 	return QualityOfService.PERSISTENT;
		else 																		return QualityOfService.VOLATILE;
	}
	
	/**
	 * Renames the runtime-state row of oldProcess to newProcess, sets its state to 6 and claims it
	 * for this node. restartAfterClusterSwitch calls it right after the schedule rewrite, so both
	 * tables refer to the same new identifier.
	 */
	public static void changeProcessRuntimeState( String newProcess,  String oldProcess) throws EpiBaseException, RuntimeException {
	
		String SQL_ABORT_PROC = "update ORC_PROCESS_RUNTIME_STATE set PRS_STATE = ?, PRS_NODE_ID = ?, PRS_PROCESS = ? where PRS_PROCESS = ?";
		
		Connection connection = (Connection)RuntimeContext.obtainContext().getContextObject( "DATABASECONTEXT", Connection.class );	
		ResultSet resSet = null;
		PreparedStatement statement = null;
				
		try
		{
			
			statement = connection.prepareStatement(SQL_ABORT_PROC);
		
			// The state is written as the literal 6, whatever state the row had before.
			statement.setInt(1, 6);
			// The row is claimed by the node running this code, not by a node passed in.
			statement.setString( 2, BaseNodeData.getNodeId() );
			statement.setString(3, newProcess);
			statement.setString(4, oldProcess);
			
			statement.executeUpdate();
			
		}
		catch ( SQLException sql )
		{
			throw new TechnicalException("Failed to change fifo scheduling due to cluster switch", sql, true );
		}
		finally
		{
			ResourceHelper.close( resSet );
			ResourceHelper.close( statement );
		}
	}
	
	/**
	 * Points the FIFO schedule entry of oldProcess at newProcess, gives it the PFS_ID newID and
	 * sets PFS_STATE to 'RESTART'. If no entry references oldProcess, nothing changes and no error
	 * is raised.
	 */
	public static void changeFifoSchedule( String newProcess, String newID, String oldProcess) throws EpiBaseException, RuntimeException {
		
		String SQL_UPDATE_FIFO = "update ORC_PROCESS_FIFO_SCHEDULE set PFS_PROCESS_REFERENCE = ?,  PFS_ID = ?, PFS_STATE = 'RESTART' where PFS_PROCESS_REFERENCE = ?";
		
		Connection connection = (Connection)RuntimeContext.obtainContext().getContextObject( "DATABASECONTEXT", Connection.class );	
		ResultSet resSet = null;
		PreparedStatement statement = null;
				
		try
		{
			
			statement = connection.prepareStatement(SQL_UPDATE_FIFO);
			// Parameters 1 and 2 are the new reference and ID; parameter 3 is the old reference
			// being matched.
			statement.setString(1, newProcess);
			statement.setString( 2, newID);
			statement.setString(3, oldProcess);
			
			statement.executeUpdate();
			
		}
		catch ( SQLException sql )
		{
			throw new TechnicalException("Failed to change fifo scheduling due to cluster switch", sql, true );
		}
		finally
		{
			ResourceHelper.close( resSet );
			ResourceHelper.close( statement );
		}
	}
	
	
	/**
	 * Same rewrite on ORC_PROCESS_FIFO_SCHEDULE_GRP; restartAfterClusterSwitch picks this one when
	 * the model reports isGroupedFifo().
	 */
	public static void changeGroupedFifoSchedule( String newProcess, String newID, String oldProcess) throws EpiBaseException, RuntimeException {
		
		String SQL_UPDATE_FIFO = "update ORC_PROCESS_FIFO_SCHEDULE_GRP set PFS_PROCESS_REFERENCE = ?,  PFS_ID = ?, PFS_STATE = 'RESTART' where PFS_PROCESS_REFERENCE = ?";
		
		Connection connection = (Connection)RuntimeContext.obtainContext().getContextObject( "DATABASECONTEXT", Connection.class );	
		ResultSet resSet = null;
		PreparedStatement statement = null;
				
		try
		{
			
			statement = connection.prepareStatement(SQL_UPDATE_FIFO);
			statement.setString(1, newProcess);
			statement.setString( 2, newID);
			statement.setString(3, oldProcess);
			
			statement.executeUpdate();
			
		}
		catch ( SQLException sql )
		{
			throw new TechnicalException("Failed to change fifo scheduling due to cluster switch", sql, true );
		}
		finally
		{
			ResourceHelper.close( resSet );
			ResourceHelper.close( statement );
		}
	}
	
	
	/**
	 * Inserts one monitor row using SQL text looked up in SQLStatementRepository. The nine
	 * parameters are bound by position, so the stored statement must declare its placeholders in
	 * exactly this order.
	 */
	private static void createLogEntry(String processID, String processModell, String name, String scenarioID, int action, String verstion, long updateRevision ) throws EpiBaseException {
				
		final String SQL_INSERT_ENTRY = SQLStatementRepository.get("emds.epi.impl.processengine.processmonitorevent.SQL_INSERT_ENTRY");
		Connection connection = null;
		PreparedStatement checkStmet = null;
		
		try
		{
			connection = (Connection)RuntimeContext.obtainContext().getContextObject( "DATABASECONTEXT", Connection.class );
		
			checkStmet = connection.prepareStatement( SQL_INSERT_ENTRY );
			checkStmet.setString( 1, processID );
			checkStmet.setString( 2, processModell );	
			checkStmet.setString( 3, name );								
			// The timestamp is taken at insert time, not from the process state.
			checkStmet.setTimestamp( 4, new Timestamp( System.currentTimeMillis() ) );
			checkStmet.setString( 5, scenarioID );
			checkStmet.setInt( 6, action );
			checkStmet.setString( 7, verstion );
			// The node column is always this node's id, whichever node the process came from.
			checkStmet.setString( 8, BaseNodeData.getNodeId() );
			checkStmet.setLong(9, updateRevision);
			checkStmet.executeUpdate();
			
		}
		catch ( SQLException sql )
		{
			throw new TechnicalException( LocalizedStringRepository.get("exception.failed_to_set_business_key"), sql, true );
		}
		finally
		{
			ResourceHelper.close( checkStmet );
		}
	
		
			
	}
	
	/**
	 * For each standalone entry of the model in requiredState, creates a new process identifier,
	 * rewrites the schedule and runtime-state rows to it, logs the change, emits a warning event
	 * and queues a restart. Entries that are not standalone are skipped with no database change.
	 * All updates share the context connection, so if a later step throws, the earlier updates
	 * stay in effect unless that connection's transaction is rolled back.
	 */
	public static void restartAfterClusterSwitch( ProcessStateManager stateManager, ProcessModell processModell, String versionTag, int requiredState, boolean isLocal, QualityOfService qualityOfService, boolean prepareSchedulingOnRestart, String targetNode, long updateRevision) throws EpiBaseException
	{
		//lookup the process state
		List<ProcessRuntimeState> stateEntries = stateManager.getState(processModell.getReference(), requiredState, isLocal, Long.MAX_VALUE);
		
		QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		// Here the queue's quality of service comes from the caller, unlike restartProcess, which
		// derives it from the model.
		WorkQueueClient queueClient = queueFactory.lookupQueue("Fifo.Sequential", qualityOfService);
		
		// Each nextValue() supplies the PFS_ID of one rewritten schedule entry, in the order
		// stateEntries is iterated; the counter is local, so the sequence starts afresh on every
		// call.
		LexicalOrderedCounter lexicalOrder = new LexicalOrderedCounter("", "000000000000000000000", 8);
			
		for(ProcessRuntimeState processState : stateEntries){
			QName startTopic;
			if(processState.isStandalone()){
				startTopic = QueueConstants.makeTopicForProcessModell(processState.getProcessModell());
			} else {
				//only standalone processes are restarted
				continue;
			}
			
			//doing the repairs in the database
			String newProcessReference = VolatileProcessHandler.createNewProcessIdentifier();
			
			// The table is chosen by the model passed in, not by anything in the individual state
			// entry.
			if(processModell.isGroupedFifo()) {
				changeGroupedFifoSchedule( newProcessReference, lexicalOrder.nextValue(), processState.getProcessReference());
			} else {
				changeFifoSchedule( newProcessReference, lexicalOrder.nextValue(), processState.getProcessReference());
			}
			// Must follow the schedule rewrite, because both updates match on the old process
			// reference and this one replaces it in the runtime-state table.
			changeProcessRuntimeState( newProcessReference, processState.getProcessReference());
			// Logged under the new identifier, with the ordinal of ON_ABORT_PROCESS as the action
			// code.
			createLogEntry( newProcessReference, processModell.getReference().getQualifiedName().toString(), processModell.getName(), processModell.getReference().getProcessScenarioID(), EventActionsProcess.ON_ABORT_PROCESS.ordinal(), versionTag, updateRevision );
			
			// The message carries the old process reference, so the restarted instance can be
			// traced back to the one it replaces.
			ProcessTokenEvent processEvent = new ProcessTokenEvent( EventType.WARNING, EventSource.PROCESS_ENGINE, EventActionsProcess.RESTART_PROCESS, newProcessReference, "VOLATILE:0", processState.getStartEvent(), null, processModell.getReference(), "Process has been restarted from process id "+processState.getProcessReference());
			ProcessEventHelper.submitProcessTokenEvent(processEvent, false);
			
			// Built with the new identifier and only the stored event variables; the ninth
			// argument is the caller's prepareSchedulingOnRestart flag.
			WorkItemRestartProcess restartProcessItem = new WorkItemRestartProcess(
					0,
					newProcessReference, 
					EventSource.PROCESS_ENGINE, 
					ProcessEngine.IDENTIFIER, 
					processModell.getReference(), 
					processState.getEventVariables(), 
					processState.getStartEvent(),
					QualityOfService.PERSISTENT,
					prepareSchedulingOnRestart,
					processState.getProcessGroup(),
					null
        );
			// Forces business keys to be written again when the restarted item runs.
			restartProcessItem.setForceUpdateOfBusinessKeys(true);
			queueClient.addWorkItem( restartProcessItem, startTopic);
		}
	}

	
	//Persistent Processes have to be moved without re-submitting but changing the state
	public static void onClusterSwitchRunningPersistent( String fromNode, String targetNode) throws EpiBaseException, RuntimeException 
	{
		// Moves runtime rows whose process id starts with 'P' and whose state is 0 from fromNode
		// to targetNode. Models under deployment are excluded; no work is re-submitted.
		String SQL_CLUST_PERSISTENT = "update ORC_PROCESS_RUNTIME_STATE set PRS_NODE_ID = ? where PRS_PROCESS like 'P%' and PRS_NODE_ID = ? and PRS_STATE = ? " + SQL_NOT_TOUCHABLE_MODELLS;

		// Moves the matching instance-state rows to targetNode with the same deployment filter,
		// but without the 'P' prefix or state condition.
		String SQL_CLUST_PERSISTENT_STATE = "update ORC_PROCESSINSTANCE_STATE set PRS_NODE = ? where PRS_NODE = ? " + SQL_NOT_TOUCHABLE_MODELLS;
		
		Connection connection = (Connection)RuntimeContext.obtainContext().getContextObject( "DATABASECONTEXT", Connection.class );	
		ResultSet resSet = null;
		PreparedStatement statement = null;
				
		try
		{
			statement = connection.prepareStatement(SQL_CLUST_PERSISTENT);
			
			statement.setString( 1, targetNode);
			statement.setString(2, fromNode);
			statement.setInt(3, 0);
	
			statement.executeUpdate();
			
			// The first statement is closed and set to null before the second is prepared, so the
			// finally block closes only the one still open.
			statement.close();statement = null;
			
			statement = connection.prepareStatement(SQL_CLUST_PERSISTENT_STATE);
			
			statement.setString( 1, targetNode);
			statement.setString(2, fromNode);
			
			statement.executeUpdate();
		}
		catch ( SQLException sql )
		{
			throw new TechnicalException("Failed to change fifo scheduling due to cluster switch", sql, true );
		}
		finally
		{
			ResourceHelper.close( resSet );
			ResourceHelper.close( statement );
		}
	}
	
	/**
	 * Runs three updates in order for one model. It marks queued restart items for fromNode as
	 * STATE -9, sets the ORC_PROCESS_STATE rows of the model's processes on fromNode whose runtime
	 * state is not 1 to the ON_ABORT_PROCESS ordinal, then moves standalone runtime rows in states
	 * 0, 6 or 4 to targetNode with state 5.
	 */
	public static void onClusterSwitch( String fromNode, String targetNode, Reference<ProcessModell> processModell) throws EpiBaseException, RuntimeException 
	{
		String SQL_ABORT_PROC = "update ORC_PROCESS_STATE set PRS_STATE = ? where PRS_PROCESS_ID in ( select PRS_PROCESS from ORC_PROCESS_RUNTIME_STATE where PRS_NODE_ID = ? and PRS_STATE <> ? and PRS_PROCESSMODELL = ? )";
		String SQL_UPDATE_WORKQUEUE = "update ORC_WORK_QUEUE set STATE = -9 where TARGET_NODE = ? and ITEMTYPE = ? and ORC_TOPIC_ID = ?";
		
		String SQL_CLUSTER_SWITCH = "update ORC_PROCESS_RUNTIME_STATE set PRS_STATE = ?, PRS_NODE_ID = ? where PRS_NODE_ID = ? and PRS_STATE in (?,?,?) and PRS_PROCESSMODELL = ? and PRS_IS_STANDALONE = 1";
		
		Connection connection = (Connection)RuntimeContext.obtainContext().getContextObject( "DATABASECONTEXT", Connection.class );	
		ResultSet resSet = null;
		PreparedStatement statement = null;
				
		try
		{
			//No tasks on the queue 
			statement = connection.prepareStatement(SQL_UPDATE_WORKQUEUE);
			statement.setString(1, fromNode);	
			// Only work items whose ITEMTYPE equals the simple class name "WorkItemRestartProcess"
			// are matched; renaming that class changes which rows this update hits.
			statement.setString(2, WorkItemRestartProcess.class.getSimpleName());	
			// The topic text must equal what was stored when the items were queued for this model.
			statement.setString(3, QueueConstants.getTopicForReference( processModell ).toString());
			statement.executeUpdate();
		
			ResourceHelper.close( statement );
			//Running tasks on another node will be aborted
			statement = connection.prepareStatement(SQL_ABORT_PROC);
			// The enum ordinal is written as the state, so reordering EventActionsProcess changes
			// the stored value.
			statement.setInt(1, EventActionsProcess.ON_ABORT_PROCESS.ordinal());
			statement.setString(2, fromNode);
			// Processes whose runtime row has PRS_STATE 1 are left untouched by the abort step.
			statement.setInt(3, 1);	
			statement.setString(4, processModell.getQualifiedName().toString());	
			statement.executeUpdate();
			
			ResourceHelper.close( statement );
			
			statement = connection.prepareStatement(SQL_CLUSTER_SWITCH);
			// Example: a standalone row on fromNode in state 6 is moved to targetNode with state
			// 5, while a row in state 1 keeps its node and state.
			statement.setInt( 1, 5);
			statement.setString(2,targetNode);
			statement.setString(3,fromNode);
			 
			statement.setInt(4,0);
			statement.setInt(5,6);
			statement.setInt(6,4);
			statement.setString(7, processModell.getQualifiedName().toString());
			statement.executeUpdate();
			ResourceHelper.close( statement );
			//NEW and RESTART Jobs can always be switched
			
			
		}
		catch ( SQLException sql )
		{
			throw new TechnicalException("Failed to change fifo scheduling due to cluster switch", sql, true );
		}
		finally
		{
			ResourceHelper.close( resSet );
			ResourceHelper.close( statement );
		}
	}
	
	
	/**
	 * Pulls FIFO schedule entries onto this node: both updates write BaseNodeData.getNodeId() and
	 * match the node passed as targetNode. Example: called on node B with "A", rows targeting or
	 * owned by A become B's, except for scenarios under deployment.
	 */
	public static void onClusterSwitchFifoScheduling( String targetNode) throws EpiBaseException 
	{
		
		Connection connection = (Connection)RuntimeContext.obtainContext().getContextObject( "DATABASECONTEXT", Connection.class );	
		ResultSet resSet = null;
		PreparedStatement statement = null;
		try
		{
			statement = connection.prepareStatement(SQL_CLUST_SWITCH_A);
			
			statement.setString( 1, BaseNodeData.getNodeId());
			statement.setString(2, targetNode);
			statement.executeUpdate();
			
			ResourceHelper.close( statement );
			// The owner column is updated separately after the target column, with the same two
			// values.
			statement = connection.prepareStatement(SQL_CLUST_SWITCH_B);
			statement.setString( 1, BaseNodeData.getNodeId());
			statement.setString(2, targetNode);
			statement.executeUpdate();
		}
		catch ( SQLException sql )
		{
			throw new TechnicalException("Failed to change fifo scheduling due to cluster switch", sql, true );
		}
		finally
		{
			ResourceHelper.close( resSet );
			ResourceHelper.close( statement );
		}
	}
	
	/**
	 * Same pull onto this node for the grouped schedule table, using the GROUP statements.
	 */
	public static void onClusterSwitchGroupedFifoScheduling(String targetNode) throws EpiBaseException 
	{
		Connection connection = (Connection)RuntimeContext.obtainContext().getContextObject( "DATABASECONTEXT", Connection.class );	
		ResultSet resSet = null;
		PreparedStatement statement = null;
				
		try
		{
			statement = connection.prepareStatement(SQL_CLUST_SWITCH_GROUP_A);
			
			statement.setString( 1, BaseNodeData.getNodeId());
			statement.setString(2, targetNode);
			statement.executeUpdate();
			
			ResourceHelper.close( statement );
			statement = connection.prepareStatement(SQL_CLUST_SWITCH_GROUP_B);
			statement.setString( 1, BaseNodeData.getNodeId());
			statement.setString(2, targetNode);
			statement.executeUpdate();
		}
		catch ( SQLException sql )
		{
			throw new TechnicalException("Failed to change fifo scheduling due to cluster switch", sql, true );
		}
		finally
		{
			ResourceHelper.close( resSet );
			ResourceHelper.close( statement );
		}
		
	}
	
	/**
	 * Restarts one batch of up to fetchSize local entries at the given revision, each inside its
	 * own executeWithStandardException call. Standalone entries run a restart item directly; the
	 * others run an abort item and then have their prepared schedule released. Returns true when
	 * interrupted or when the batch was full. Example: fetchSize 100 with 100 entries returns
	 * true, with 37 returns false, so callers repeat until false.
	 */
	public static boolean restartProcessesWithRevision( ProcessStateManager stateManager, final Reference<ProcessModell> processModell, int requiredState, QualityOfService qualityOfService, boolean canStartDirect, int x, long revision, final int fetchSize ) throws EpiBaseException
	{
		//lookup the process state
		List<ProcessRuntimeState> stateEntries = stateManager.getState(processModell, requiredState, true, revision, fetchSize);
		
		final ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		
		for(ProcessRuntimeState processStateEntry: stateEntries)
		{
			// Checked before each entry; isInterrupted() leaves the flag set, and the early true
			// tells the caller that entries remain.
			if(Thread.currentThread().isInterrupted())
				return true;
			// Final copy so the anonymous ContextExec can capture the current entry.
			final ProcessRuntimeState processState = processStateEntry;
			
			RuntimeContext.executeWithStandardException( new ContextExec() {
				@Override
				public void executeMethod() throws Exception
				{		
					if(processState.isStandalone())
					{
						WorkItemRestartProcess itemToStart = new WorkItemRestartProcess(
								0,
								processState.getProcessReference(), 
								EventSource.PROCESS_ENGINE, 
								ProcessEngine.IDENTIFIER, 
								processModell, 
								processState.getEventVariables(), 
								processState.getStartEvent(),
								QualityOfService.PERSISTENT,
								true,
								processState.getProcessGroup(),
								null
						);	                
						// Runs immediately in this thread instead of being queued, with true as
						// the ninth argument.
						itemToStart.process();
					}
					else
					{
						WorkItem itemForAbort = new WorkItemAbortProcess(0, processState.getProcessReference(), EventSource.PROCESS_ENGINE, ProcessEngine.IDENTIFIER, processModell, QualityOfService.PERSISTENT);	
			            // The schedule entry is released only after the abort has been processed.
			            itemForAbort.process();
			            //close the schedule entry
			            processEngine.releasePreparedSchedule(processModell, processState.getProcessReference());
					}
				}
			});
			
		}
		//return if there are more entries to process
		return (stateEntries.size() > 0 && stateEntries.size() == fetchSize);
	}
	

	/**
	 * Pre-allocates restart resources for every standalone local entry of the model in
	 * requiredState, up to the state manager's current revision counter; entries that are not
	 * standalone are ignored and no state is changed.
	 */
	public static void prepareSchedulingWithRevision( ProcessStateManager stateManager, final Reference<ProcessModell> processModell, int requiredState) throws EpiBaseException
	{
		//lookup the process state
		List<ProcessRuntimeState> stateEntries = stateManager.getState(processModell, requiredState, true, stateManager.getCurrentRevisionCounter());
		
		ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
		
		for(ProcessRuntimeState processState : stateEntries)
		{
			if(processState.isStandalone())
				processEngine.preAllocateRessourcesForProcessRestart(processModell, processState.getProcessReference(), processState.getProcessGroup());
		}
	}
	
	/**
	 * Queues restart items for standalone entries on "Fifo.Sequential" and abort items for the
	 * other entries on the best-effort queue, then moves every entry in requiredState up to the
	 * given revision to state 4. The same revision bounds both the lookup and that final state
	 * change.
	 */
	public static void prepareSchedulingWithChangeOfIdentifier( ProcessStateManager stateManager, Reference<ProcessModell> processModell, QualityOfService qos, int requiredState, long revision) throws EpiBaseException
	{
		//lookup the process state
		List<ProcessRuntimeState> stateEntries = stateManager.getState(processModell, requiredState, true, revision);
		
		QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		
		//All entries in the schedule are now abandonned and new restart items are put on the queue
		WorkQueueClient queueClient = queueFactory.lookupQueue("Fifo.Sequential", qos);
		// Abort items go to the best-effort queue with the same quality of service as the restart
		// queue.
		WorkQueueClient queueClientBE = queueFactory.lookupQueue(QueueConstants.QUEUE_NAME_BEST_EFFORT, qos);
		
		for(ProcessRuntimeState processState : stateEntries)
		{
			if(processState.isStandalone())
			{
				//It is save to restart
				WorkItemRestartProcess itemToStart = new WorkItemRestartProcess(
																0,
																processState.getProcessReference(), 
																EventSource.PROCESS_ENGINE, 
																ProcessEngine.IDENTIFIER, 
																processModell, 
																processState.getEventVariables(), 
																processState.getStartEvent(),
																QualityOfService.PERSISTENT,
																false,
																processState.getProcessGroup(),
																null
														   );
			
				// The topic is built from the entry's own stored model name, not from the
				// processModell argument.
				QName startTopic = QueueConstants.makeTopicForProcessModell(processState.getProcessModell());	                						
				queueClient.addWorkItem(itemToStart,startTopic);
			}
			else
			{
				WorkItem itemForAbort = new WorkItemAbortProcess(0, processState.getProcessReference(), EventSource.PROCESS_ENGINE, ProcessEngine.IDENTIFIER, processModell, QualityOfService.PERSISTENT);	
	            QName startTopic = QueueConstants.makeTopicForProcessModell(processState.getProcessModell());
	            queueClientBE.addWorkItem(itemForAbort, startTopic);
			}
			
		}
		
		//move all handled entries out of the required state
		stateManager.changeStateAll(processModell, requiredState, 4, revision);
		
	}

	
}
