/*
 * Keeps the runtime state of each process instance as a row in a database table, reached through
 * the JDBC connection the runtime context holds under DATABASECONTEXT. onProcessStart inserts a
 * row holding a serialized copy of the start variables, the owning node and the current revision
 * counter. Later calls update the state, owner node or revision, delete all rows of a model, or
 * read rows back into ProcessRuntimeState objects. loadConfiguration must run before any start,
 * because it caches the node ID used for new rows and local queries. onContainerStartup must run
 * before revision-based work, since the shared revisionCounter stays -1 until then and is stamped
 * onto inserted and updated rows.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageReference;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessStateManager;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.messagestore.MessageUtils;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.PagedStatement;
import emds.util.jdbc.PreparedEnforcedStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Persistent {@link ProcessStateManager} that stores the process runtime states in the database.
 */
public class ProcessStateManagerPersistent implements ProcessStateManager, ConfigurableObject {
	/**
	 * Name of the used sequence.
	 */
	static final  String SEQUENCE_CATEGORY = "PROCESSINSTANCE";
	
	
	
	/**
	 * SQL string for the insert statement of a new process runtime state.
	 */
	final static String _SQL_INSERT_INTO_PROCESS_STATE_BASE = SQLStatementRepository.get("emds.epi.impl.processengine.processstatemanagerpersistent.SQL_INSERT_INTO_PROCESS_STATE");

	
	/**
	 * Update bound with the current node ID first and the process identifier second; see
	 * receivedProcessFromOtherNode.
	 */
	final static String  SQL_CHANGE_OWNER_NODE = SQLStatementRepository.get("emds.epi.impl.processengine.processstatemanagerpersistent.SQL_CHANGE_OWNER_NODE");
	
	/**
	 * Base select that both getState list variants and the single-row getState extend by appending
	 * their own where clause; its column order must match the positions read in
	 * createProcessRuntimeStateFromResultSet.
	 */
	final static String SQL_QUERY_STATE = SQLStatementRepository.get("emds.epi.impl.processengine.processstatemanagerpersistent.SQL_QUERY_STATE");

	
	/**
	 * SQL string to delete all process states of a process model.
	 */
	final static String SQL_DELETE_ALL = SQLStatementRepository.get("emds.epi.impl.processengine.processstatemanagerpersistent.SQL_DELETE_ALL");

	
	/**
	 * Finish update, bound by onProcessFinish with 1, the process identifier and 0 in that order.
	 */
	final static String SQL_UPDATE_FINISH  = SQLStatementRepository.get("emds.epi.impl.processengine.processstatemanagerpersistent.SQL_UPDATE_FINISH");
	
	/**
	 * Shared by onProcessRestart and changeState; parameters are the new state, the revision
	 * counter and the process identifier, in that order.
	 */
	final static String SQL_UPDATE_STATE   = SQLStatementRepository.get("emds.epi.impl.processengine.processstatemanagerpersistent.SQL_UPDATE_STATE");

	/**
	 * Bulk update bound by changeStateAll with new state, model name, old state, node ID and
	 * revision, in that order.
	 */
	final static String SQL_UPDATE_ALL     = SQLStatementRepository.get("emds.epi.impl.processengine.processstatemanagerpersistent.SQL_UPDATE_ALL");


    /** Store the SQL specialized for the case is a cluster is used. */
    protected String SQL_INSERT_INTO_PROCESS_STATE = _SQL_INSERT_INTO_PROCESS_STATE_BASE;
    
    
    /**
     * Node ID cached by loadConfiguration; written into every inserted row and used as the filter
     * of local getState queries, and null until configuration has run.
     */
    private String nodeID;

    /**
     * Column list pasted as plain text into the ORDER BY of both list queries, so it must be a
     * valid SQL fragment, not a bound value; loadConfiguration sets it to PRS_ID.
     */
    protected String orderByLogicalTime;


    /**
     * Ignores the configuration element and takes the node ID from BaseNodeData; a subclass
     * overriding this should call it first and then adjust the ordering or the insert statement.
     */
    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
      this.nodeID = BaseNodeData.getNodeId();
      this.orderByLogicalTime = "PRS_ID";
    }
    
    
    /**
     * Generate a new number for a process flow store via the identity service
     */
    protected String createNewNumberForPFSID() throws EpiBaseException {
		// Looks the identity service up on each call and asks its HILO strategy for the next long
		// in the PROCESSINSTANCE category; the number is stored as its decimal string, e.g. 4711
		// becomes "4711".
		IdentityService identityService = (IdentityService) ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);  
		return Long.toString(identityService.getStrategy("HILO").getLongIdentifier(SEQUENCE_CATEGORY));
	}

    
    
    /**
     * Translate the Container {@link VariableContainer}
     * 
     * @param convertToBinary Container with input variables that will be converted
     * @return Binary data from local variable container
     * @throws TechnicalException Marshal Error
     */
    public byte[] convertToBinary(VariableContainer convertToBinary) throws TechnicalException {
		// Uses standard Java serialization, so the container and every variable it holds must be
		// Serializable; a NotSerializableException or any other failure comes back wrapped in a
		// TechnicalException.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream oOut = new ObjectOutputStream(out);
			oOut.writeObject(convertToBinary);
			// Closing before toByteArray flushes the object stream's buffered bytes; reading the
			// buffer first could return a truncated stream.
			oOut.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new TechnicalException(e, true);
		}
	}

    /**
    * Convert the data back to the VariableContainer (deserialize)
    * @param toConvert Byte data of container
    *
    * @return Container with user defined variables
    */
    public VariableContainer convertToVariableContainer(byte[] toConvert)
        throws TechnicalException {
        ByteArrayInputStream bIn = null;
        ObjectInputStream oIn = null;

        // Inverse of convertToBinary: the bytes must come from Java serialization of a
        // VariableContainer, and a null array, corrupt data, an unknown class or an object of
        // another type all end as a TechnicalException.
        try {
            bIn = new ByteArrayInputStream(toConvert);
            oIn = new ObjectInputStream(bIn);
            return (VariableContainer) oIn.readObject();
        } catch (Exception e) {
            throw new TechnicalException(e, true);
        } finally {
            // Only the object stream is closed, which also closes the byte stream beneath it.
            ResourceHelper.close(oIn);
        }
    }
    
  /**
   * Generates a {@link ProcessRuntimeState} based on a result set.
   * 
   * @param resSet Result set
   * @return Process runtime state
   * @throws SQLException Raised database exception
   * @throws TechnicalException Raised database exception
   */
  private ProcessRuntimeState createProcessRuntimeStateFromResultSet(ResultSet resSet) throws SQLException, TechnicalException {
    // Reads columns by position, so SQL_QUERY_STATE must return them in this order; positions 1 to
    // 11 mirror the parameter order onProcessStart uses for the insert.
    ProcessRuntimeState processRuntimeState = new ProcessRuntimeState();
    processRuntimeState.setID(resSet.getString(1));
    processRuntimeState.setStartEvent(resSet.getInt(2));
    processRuntimeState.setState(resSet.getInt(3));
    // Column 4 holds the serialized variables and is decoded here, so one unreadable blob makes
    // the whole query fail with a TechnicalException.
    processRuntimeState.setEventVariables(convertToVariableContainer(resSet.getBytes(4)));                          
    processRuntimeState.setProcessReference(resSet.getString(5));
    processRuntimeState.setProcessModell(resSet.getString(6));
    processRuntimeState.setNodeID(resSet.getString(7));
    processRuntimeState.setGlobalTransaction(resSet.getString(8));
    // Per JDBC, SQL NULL reads as false here and as 0 for the revision below.
    processRuntimeState.setStandalone(resSet.getBoolean(9));
    processRuntimeState.setRevision(resSet.getLong(10));
    processRuntimeState.setProcessGroup(resSet.getString(11));
    return processRuntimeState; 
  }

    
    /**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void onProcessStart(ProcessInstance instance, int startEvent,  VariableContainer startData, Set<MessageReference> alreadyWritten) throws EpiBaseException, RuntimeException {
        // The connection belongs to the runtime context and is not closed here; only the statement
        // is released in finally, so commit and rollback stay with the caller's transaction.
        Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
        PreparedStatement statement = null;
        ResultSet resSet = null; 
		try {        
			// The persistent form of the variables is used both for the stored blob and for the
			// lock below, so both see the same container.
			VariableContainer vars = MessageUtils.makePersistent(startData);

			// Prepared from the instance field rather than the static base, so a statement swapped
			// in during configuration applies to every later start.
			statement = connection.prepareStatement(SQL_INSERT_INTO_PROCESS_STATE);
			// Set the persitent ID and the number of the first processing event.
			statement.setString(1, createNewNumberForPFSID());
			statement.setInt(2, startEvent);
			// Every new row starts in state 0; onProcessRestart and onProcessFinish later write 0
			// or 1 through their own updates.
			statement.setInt(3, 0);
			statement.setBytes(4, convertToBinary(vars));
			statement.setString(5, instance.getProcessIdentifier());
			statement.setString(6, instance.getProcessModell().getQualifiedName().toString());

			statement.setString(7, nodeID);
			statement.setString(8, instance.getGlobalTransaction());
			statement.setBoolean(9, instance.isStandalone());
            // Stamps the revision counter current at start time; before onContainerStartup this is
            // -1.
            statement.setLong(10, this.revisionCounter);
            statement.setString(11, instance.getProcessGroup());

			statement.executeUpdate();	
			
			// lock the new variables in the DB.
			Object messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class); 
			MessageLock messageLock = ((MessageStore)messageStore).getMessageLock();		
			// Locking happens only after the insert succeeded; an SQLException from the insert
			// skips it, while EpiBaseExceptions from the lock propagate unwrapped.
			messageLock.lockVariableContainer(instance.getProcessIdentifier(), 2, vars, alreadyWritten);

		} catch (SQLException e) {
		    throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_get_process_state_information"), e, true);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	
	/**
	 * Key is the fixed prefix plus the model's qualified name, e.g. model a.b.C gives
	 * ProcessStateManager.MODE_a.b.C, so the marker is per model.
	 */
	private String getContextName(Reference<ProcessModell> processModell) {
		return "ProcessStateManager.MODE_"+processModell.getQualifiedName().toString();
	}
	/**
	 * Registers that per-model key in the current runtime context; onProcessFinish looks up the
	 * same name and returns early when it finds it.
	 */
	@Override
	public void ignoreFinishSignal(Reference<ProcessModell> processModell) {
		RuntimeContext.obtainContext().addContextObject(getContextName(processModell),"ProcessStateManager.MODE");
	}

	
	/** {@inheritDoc} */
	@Override
	public ProcessRuntimeState getState(String processIndentifier) throws EpiBaseException {
        // Returns the first row matching the process identifier, or null when there is none; any
        // further matching rows are ignored.
        Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
        PreparedStatement statement=null;
        ResultSet  resSet=null;
        try {
		    String sqlSelect = SQL_QUERY_STATE+" where PRS_PROCESS = ?";
		    statement=connection.prepareStatement(sqlSelect);
		    statement.setString(1, processIndentifier);
		    resSet=statement.executeQuery();
		    if (!resSet.next()) {
		        return null;
		    }
		    return createProcessRuntimeStateFromResultSet(resSet);
		} catch (SQLException e) {
		    throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_get_process_state_information"), e, true);
		} finally {
		    ResourceHelper.close(resSet);
		    ResourceHelper.close(statement);
		}
	}
	
	
	/** {@inheritDoc} */
	@Override
	public void changeStateAll(Reference<ProcessModell>processModell, int oldState, int newState,long revisionCounter) throws EpiBaseException, RuntimeException {
	    // Unlike the other updates it takes the node ID live from BaseNodeData and the revision
	    // from the argument rather than from the cached fields, so the caller chooses the revision
	    // bound.
	    Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		PreparedStatement statement=null;
		try {
	        statement=connection.prepareStatement(SQL_UPDATE_ALL);
	        
	        statement.setInt(1, newState);
	        statement.setString(2, processModell.getQualifiedName().toString());
	        statement.setInt(3, oldState);
	        statement.setString(4, BaseNodeData.getNodeId());
	        statement.setLong(5, revisionCounter);
	        statement.execute();
	    } catch (SQLException e) {
	          throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_change_process_state_information"), e, true);
	    } finally {
	          ResourceHelper.close(statement);
	    }
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProcessRestart(String processIdentifier, boolean createdNewProcessIdentifier) throws EpiBaseException, RuntimeException {
	    Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		PreparedStatement statement=null;
		try {
	        statement=connection.prepareStatement(SQL_UPDATE_STATE);
	        
	        // A newly created identifier maps to state 1, otherwise 0; the row is also bound with
	        // the current revision counter.
	        statement.setInt(1, createdNewProcessIdentifier ? 1 : 0);
	        statement.setLong(2, this.revisionCounter);
	        statement.setString(3, processIdentifier);
	        statement.execute();
	    } catch (SQLException e) {
	          throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_restart_process"), e, true);
	    } finally {
	          ResourceHelper.close(statement);
	    }
	}

	
	/** {@inheritDoc} */
	@Override
	public void onProcessFinish(ProcessInstance processInstance) throws EpiBaseException {
		// Skips the database entirely when the per-model name built by getContextName is found as
		// a global context object, the same name ignoreFinishSignal registers.
		if (RuntimeContext.containsGlobalContextObject(getContextName(processInstance.getProcessModell()))) {
			return;
		}
        Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
        PreparedEnforcedStatement statement = null;
        
        try {
		    statement = new PreparedEnforcedStatement(connection, SQL_UPDATE_FINISH);
		    statement.setInt(1, 1);
		    statement.setString(2, processInstance.getProcessIdentifier());
		    statement.setInt(3, 0);
		    statement.executeUpdate();
		} catch (SQLException e) {
		    throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_finish_process"), e, true);
		} finally {
		    ResourceHelper.close(statement);
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUnDeploy(Reference<ProcessModell> processModell) throws EpiBaseException {
	    // Binds only the model's qualified name, so node and revision play no part in which rows
	    // SQL_DELETE_ALL removes.
	    Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		PreparedStatement statement=null;
		try {
            // delete all rows of the process flow store.
	        statement=connection.prepareStatement(SQL_DELETE_ALL);
	        statement.setString(1, processModell.getQualifiedName().toString());
	        statement.execute();
	    } catch (SQLException e) {
	          throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_undeploy_process"), e, true);
	    } finally {
	          ResourceHelper.close(statement);
	    }
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override 
	public void receivedProcessFromOtherNode(String processIdentifier) throws EpiBaseException {
	    // Binds this node's ID as the new owner of the given process, so the row can then match
	    // this node's local getState queries, which filter on the node ID cached at configuration.
	    Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		PreparedStatement statement=null;
		try {
	        statement=connection.prepareStatement(SQL_CHANGE_OWNER_NODE);
	        statement.setString(1, BaseNodeData.getNodeId());
	        statement.setString(2, processIdentifier);
	        statement.execute();
	    } catch (SQLException e) {
	          throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_undeploy_process"), e, true);
	    } finally {
	          ResourceHelper.close(statement);
	    }
	}

	
	/**
	 * Shared revision stamp: -1 until onContainerStartup, then replaced by a fresh value on
	 * startup, incrementRevisionCounter and onReDeploy; volatile so other threads see a new value
	 * without locking.
	 */
	private volatile long revisionCounter = -1;
	
	
	@Override
	public void onContainerStartup() throws EpiBaseException {
		IdentityService identityService = (IdentityService) ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);  
		IdentifierStrategy identityStrategy = identityService.getStrategy("SEQUENCE");
		// Takes the next value of the P:RECOVERY_REVISION_COUNTER sequence from the SEQUENCE
		// strategy; rows inserted or updated afterwards carry it.
		this.revisionCounter = identityStrategy.getLongIdentifier("P:RECOVERY_REVISION_COUNTER");
	}


	@Override
	public void incrementRevisionCounter() throws EpiBaseException {
		// Incrementing means drawing a new sequence value, not adding one to the field.
		onContainerStartup();
	}


	@Override
	public long getCurrentRevisionCounter() {
		return this.revisionCounter;
	}


	/**
	 * Lists rows of one model in one state whose revision is at most the given one, ordered by
	 * orderByLogicalTime; with isLocal only rows owned by the cached node ID are kept. Example:
	 * revision 5 returns rows stamped 3 or 5 but not 6.
	 */
	@Override
	public List<ProcessRuntimeState> getState(Reference<ProcessModell> processModell, int state, boolean isLocal,long revision) throws EpiBaseException, RuntimeException {
	    Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		PreparedStatement statement=null;
		// paramCount follows the optional node filter: without it the revision is parameter 3,
		// with it the node ID takes 3 and the revision moves to 4.
		int paramCount = 1;
		ResultSet resSet=null;
		try {
		    String sqlSelect = SQL_QUERY_STATE+" where PRS_PROCESSMODELL = ? and PRS_STATE = ? and PRS_REVISION <= ? order by "+this.orderByLogicalTime;
		    if (isLocal) {
		        // The node filter sits before the revision here, matching the bind order below;
		        // the paged overload puts it after.
		        sqlSelect = SQL_QUERY_STATE+" where PRS_PROCESSMODELL = ? and PRS_STATE = ? and PRS_NODE_ID = ? and PRS_REVISION <= ? order by "+this.orderByLogicalTime;
		    }
	        statement=connection.prepareStatement(sqlSelect);
	        statement.setString(paramCount++, processModell.getQualifiedName().toString());
	        statement.setInt(paramCount++, state);
	        if (isLocal) {
	            statement.setString(paramCount++, nodeID);
	        }
            statement.setLong(paramCount++, revision);
	        List<ProcessRuntimeState> result = new ArrayList<ProcessRuntimeState>();
        	resSet=statement.executeQuery();
        	while (resSet.next()) {
        	    result.add(createProcessRuntimeStateFromResultSet(resSet));
        	}
            return result;
		} catch (SQLException e) {
		    throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_get_process_state_information"), e, true);
		} finally {
		    ResourceHelper.close(resSet);
		    ResourceHelper.close(statement);
		}
	}
	/**
	 * Redeploying only draws a new revision counter; stored rows of the model stay untouched.
	 */
	@Override
	public void onReDeploy(Reference<ProcessModell> processModell) throws EpiBaseException {
		onContainerStartup();
	}


	/**
	 * Same update as onProcessRestart, but with any state value the caller passes, plus the
	 * current revision counter.
	 */
	public void changeState(String processIdentifier, int newState) throws EpiBaseException, RuntimeException {
	    Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		PreparedStatement statement=null;
		try {
	        statement=connection.prepareStatement(SQL_UPDATE_STATE);
	        
	        statement.setInt(1, newState );
	        statement.setLong(2, this.revisionCounter);
	        statement.setString(3, processIdentifier);
	        statement.execute();
	    } catch (SQLException e) {
	          throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_restart_process"), e, true);
	    } finally {
	          ResourceHelper.close(statement);
	    }
			
	}
	
	
    /**
     * Same filter and ordering as the unpaged list query, but rows come through a PagedStatement
     * built with 0 and fetchSize, and the result holds whatever rows that statement yields.
     */
    @Override
    public List<ProcessRuntimeState> getState(Reference<ProcessModell> processModell, int state, boolean isLocal,long revision,int fetchSize) throws EpiBaseException, RuntimeException {
        Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
        PagedStatement statement=null;
        ResultSet resSet=null;
        try {
            String sqlSelect = SQL_QUERY_STATE+" where PRS_PROCESSMODELL = ? and PRS_STATE = ? and PRS_REVISION <= ? order by "+this.orderByLogicalTime;
            if (isLocal) {
               // Here the node ID is parameter 4 after the revision, so the fixed indexes below
               // need no counter.
               sqlSelect = SQL_QUERY_STATE+" where PRS_PROCESSMODELL = ? and PRS_STATE = ? and PRS_REVISION <= ? and PRS_NODE_ID = ? order by "+this.orderByLogicalTime;
            }
            statement=new PagedStatement(connection, sqlSelect, 0, fetchSize);
            statement.setString(1, processModell.getQualifiedName().toString());
            statement.setInt(2, state);
            statement.setLong(3, revision);
            if (isLocal) {
                statement.setString(4, nodeID);
            }
            List<ProcessRuntimeState> result = new ArrayList<ProcessRuntimeState>();
            resSet=statement.executeQuery();
            while (resSet.next()) {
                result.add(createProcessRuntimeStateFromResultSet(resSet));
            }
            return result;
        } catch (SQLException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_get_process_state_information"), e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }
    }


	/**
	 * Reports true because states are kept in the database rather than only in memory.
	 */
	@Override
	public boolean isPersistent() {
		return true;
	}
}
