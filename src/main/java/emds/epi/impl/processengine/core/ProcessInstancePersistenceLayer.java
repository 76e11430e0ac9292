/*
 * Stores and reads process instance state rows in the ORC_PROCESSINSTANCE_STATE table for one
 * persistence mode. JDBC statements from the SQL repository write rows through saveProcessInstance
 * and remove them by identifier. loadProcessFromExternal reads a row back through the Hibernate
 * session as a PersistentProcessState. The connection and the session both come from the current
 * RuntimeContext, so callers must run inside a context that holds them; only statements and result
 * sets are closed here. The constructor registers the table with SnapshotDeletion, and snapshot
 * values from it stamp inserted rows and parameterize the per-model count and active-process
 * queries.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.PersistentProcessState;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.PreparedEnforcedStatement;
import emds.util.jdbc.SnapshotDeletion;
import emds.util.jdbc.SnapshotTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

public class ProcessInstancePersistenceLayer
{
	// =================================================================================================================
	// SQL Statements
	// =================================================================================================================

	private static final String SQL_INSERT_PROCESSES = SQLStatementRepository
			.get("emds.epi.impl.processengine.core.SQL_INSERT_PROCESSES");

	private static final String SQL_UPDATE_PROCESSES = SQLStatementRepository
			.get("emds.epi.impl.processengine.core.SQL_UPDATE_PROCESSES");

	private static final String SQL_DELETE_PROCESSES = SQLStatementRepository
			.get("emds.epi.impl.processengine.core.SQL_DELETE_PROCESSES");

	private static final String SQL_LOAD_ACTIVE_PROCESSES = SQLStatementRepository
			.get("emds.epi.impl.processengine.core.SQL_LOAD_ACTIVE_PROCESSES");

	// Count query
	private static final String SQL_COUNT_ACTIVE_PROCESSES = SQLStatementRepository
			.get("emds.epi.impl.processengine.core.SQL_COUNT_ACTIVE_PROCESSES");

	private static final String SQL_DELETE_SNAPSHOT_PREFIX = SQLStatementRepository
			.get("emds.epi.impl.processengine.core.SQL_DELETE_SNAPSHOT_ORC_PROCESSINSTANCE_STATE");

	/**
	 * Persistence mode values. The chosen mode is bound into every inserted or updated row and is
	 * the third parameter of both per-model queries.
	 */
	static final int MODE_PERSISTENT = 0;
	static final int MODE_VOLATILE = 1;

	/** Marker for "true" in column state */
	static final int BOOLEAN_TRUE = 1;

	/** Marker for "false" in column state */
	static final int BOOLEAN_FALSE = 0;
	/**
	 * The table name keys the snapshot registration, the snapshot job and lookups, and the
	 * identity sequence name.
	 */
	static final String PROC_INST_TABLE = "ORC_PROCESSINSTANCE_STATE";

	private SnapshotTable snapshotHandle = null;

	private int mode;

	public ProcessInstancePersistenceLayer(int persistentMode)
	{
		mode = persistentMode;

		// Registers the table with its model, snapshot token and node columns plus the repository
		// delete statement; the returned handle supplies the snapshot value written into each new
		// row.
		snapshotHandle = SnapshotDeletion.getInstance().registerSnapshotTable(PROC_INST_TABLE, "PRS_PROCESSMODELL",
				"PRS_SNAPSHOT_TOKEN", SQL_DELETE_SNAPSHOT_PREFIX, "PRS_NODE");
	}

	public long generateNextSnapshotValue() throws EpiBaseException
	{
		IdentityService triplesIdService = (IdentityService) ServiceRegistry.getServiceInstance("IdentityService",
				IdentityService.class);
		// Draws the next long from the SEQUENCE strategy under the key
		// "ORC_PROCESSINSTANCE_STATE_SNAPSHOT".
		return triplesIdService.getStrategy("SEQUENCE").getLongIdentifier(PROC_INST_TABLE + "_SNAPSHOT");
	}

	/**
	 * Removes the database entries of the given process.
	 * 
	 */
	public void removeProcessInstances(String processIdentifier) throws EpiBaseException, RuntimeException
	{
		// The connection belongs to the runtime context and is not closed here; only the statement
		// is released in the finally block.
		Connection conn = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
				Connection.class);

		PreparedEnforcedStatement sqlDelete = null;

		try
		{
			sqlDelete = new PreparedEnforcedStatement(conn, SQL_DELETE_PROCESSES);
			sqlDelete.setString(1, processIdentifier);
			sqlDelete.executeUpdate();
		}
		catch (SQLException sql)
		{
			// SQL failures are wrapped in TechnicalException, so callers only have to handle
			// EpiBaseException types.
			throw new TechnicalException(sql, true);
		}
		finally
		{
			ResourceHelper.close(sqlDelete);
		}
	}

	/**
	 * Writes the state of the process into the database.
	 */
	public void saveProcessInstance(ProcessInstance processInstance, boolean inserted) throws EpiBaseException
	{
		// no more saving if end state is reached.
		if (processInstance.getEndTime() != null)
		{
			// An ended instance keeps its row as last written; nothing is inserted or updated for
			// it.
			return;
		}

		Connection conn = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
				Connection.class);

		PreparedEnforcedStatement sqlStatement = null;

		// The state wraps the instance and supplies the ID, data bytes, model, node and mode bound
		// below.
		PersistentProcessState processState = new PersistentProcessState(processInstance, this.mode);

		// write the entry into the process table.
		try
		{
			processState.setMode(this.mode);
			// The caller's flag picks the statement. An insert binds all seven columns, including
			// the snapshot value and the callback flag, while an update changes only mode and data
			// for the row matched by ID.
			if (inserted)
			{
				// createEntries
				sqlStatement = new PreparedEnforcedStatement(conn, SQL_INSERT_PROCESSES);
				sqlStatement.setString(1, processState.getID());
				sqlStatement.setBytes(2, processState.getData());
				sqlStatement.setString(3, processState.getProcessModell());
				sqlStatement.setString(4, processState.getNode());
				sqlStatement.setInt(5, processState.getMode());
				sqlStatement.setLong(6, snapshotHandle.getSnapshotValue());
				// The callback flag is stored as BOOLEAN_TRUE (1) or BOOLEAN_FALSE (0).
				sqlStatement.setInt(7, processInstance.hasCallbacksForReUnDeploymentOperation() ? BOOLEAN_TRUE: BOOLEAN_FALSE);

				sqlStatement.executeUpdate();
			}
			else
			{
				sqlStatement = new PreparedEnforcedStatement(conn, SQL_UPDATE_PROCESSES);
				sqlStatement.setInt(1, processState.getMode());
				sqlStatement.setBytes(2, processState.getData());
				sqlStatement.setString(3, processState.getID());

				sqlStatement.executeUpdate();
			}
		}
		catch (SQLException sql)
		{
			throw new TechnicalException("Execption during database operation.", sql, true);
		}
		finally
		{
			ResourceHelper.close(sqlStatement);
		}
	}

	/**
	 * Loads the serialized data from the database.
	 * 
	 */
	public ProcessInstance loadProcessFromExternal(String processIdentifier) throws EpiBaseException
	{
		Session hibSession = (Session) RuntimeContext.obtainContext().getContextObject("HIBERNATE",
				Session.class);

		// try to load the data via Hibernate.
		try
		{
			// Hibernate loads the mapped state by its identifier and returns null when no row
			// exists, which this method passes on as null.
			PersistentProcessState state = (PersistentProcessState) hibSession.get(PersistentProcessState.class,
					processIdentifier);

			if (state == null)
			{
				return null;
			}

			// Evicting detaches the state from the session, so later changes to it are not tracked
			// or flushed by Hibernate.
			hibSession.evict(state);

			return state.getInstance();
		}
		catch (Exception e)
		{
			// Any exception, including one from getInstance, is wrapped as a TechnicalException.
			throw new TechnicalException("Execption during database operation.", e, true);
		}
	}

	/**
	 * Delete all Process for a process Model
	 * 
	 * @param processModellHandle
	 */
	public void deleteAllProcess(Reference<ProcessModell> processModellHandle) throws EpiBaseException, RuntimeException
	{
		Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject(
				"DATABASECONTEXT", Connection.class);

		// No rows are deleted here. A snapshot job is recorded for the model's qualified name, and
		// the removal is left to SnapshotDeletion's job handling.
		SnapshotDeletion.getInstance().writeSnapshotJob(connection, PROC_INST_TABLE, processModellHandle.getQualifiedName().toString());
	}

	/**
	 * Method to get the number of active processes, based on a handle
	 */
	public int getActiveProcessesCount(Reference<ProcessModell> processModellHandle) throws EpiBaseException
	{
		Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject(
				"DATABASECONTEXT", Connection.class);

		ResultSet resSet = null;
		PreparedStatement statement = null;

		try
		{
			statement = connection.prepareStatement(SQL_COUNT_ACTIVE_PROCESSES);

			statement.setString(1, processModellHandle.getQualifiedName().toString());
			// Binds are, in order, the model name, this node's ID, the mode and the model's
			// current snapshot value; the repository statement must expect these four parameters.
			statement.setString(2, BaseNodeData.getNodeId());
			statement.setInt(3, mode);

			statement.setLong(4, SnapshotDeletion.getInstance().getCurrentSnapshotValue(connection, PROC_INST_TABLE,
					processModellHandle.getQualifiedName().toString()));
			resSet = statement.executeQuery();
			// A query returning no row yields 0.
			if (!resSet.next())
			{
				return 0;
			}

			return resSet.getInt(1);
		}
		catch (SQLException sql)
		{
			throw new TechnicalException(LocalizedStringRepository
					.get("exception.failed_to_load_number_of_active_processes"), sql, true);
		}
		finally
		{
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Returns the identifiers of the active processes with callbacks of the
	 * specified model.
	 * 
	 * @param processModellHandle
	 */
	public List<String> getActiveProcessWithCallback(Reference<ProcessModell> processModellHandle)
			throws EpiBaseException, RuntimeException
	{
		Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject(
				"DATABASECONTEXT", Connection.class);

		ResultSet resSet = null;
		PreparedStatement statement = null;
		List<String> activeList = new ArrayList<String>();
		try
		{
			statement = connection.prepareStatement(SQL_LOAD_ACTIVE_PROCESSES);

			statement.setString(1, processModellHandle.getQualifiedName().toString());
			statement.setString(2, BaseNodeData.getNodeId());
			statement.setInt(3, mode);

			// These are the same four parameters, in the same order, as in the count query. The
			// first column of each row is collected, and an empty result gives an empty list.
			statement.setLong(4, SnapshotDeletion.getInstance().getCurrentSnapshotValue(connection, PROC_INST_TABLE,
					processModellHandle.getQualifiedName().toString()));
			resSet = statement.executeQuery();
			while (resSet.next())
			{
				activeList.add(resSet.getString(1));
			}
		}
		catch (SQLException sql)
		{
			throw new TechnicalException(sql, true);
		}
		finally
		{
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}

		return activeList;
	}
}
