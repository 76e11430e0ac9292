/*
 * Moves persistent process instances between cluster nodes and restarts them on the receiving
 * node. A target is chosen round-robin from a cached list of nodes that is refreshed at most once
 * per 30 seconds. The sender writes a new lease onto the instance's database row, serializes the
 * instance with GZIP-compressed Java serialization, and sends a TransferProcessToNode command. The
 * receiver claims ownership by matching the same lease and sender node, caches the instance,
 * notifies the scheduler strategy and state manager, and queues a first ExecuteSignal locally. All
 * SQL runs on the connection held in the runtime context, and only the lease assignment commits
 * explicitly.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.decl.server.state.data.OrchestraInstance;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.core.cluster.TransferProcessToNode;
import emds.epi.impl.processengine.queue.ExecuteSignal;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ClusterProcessDistributionHandler
{
    private static Logger logger = Logger.getLogger("emds.epi");
    /**
     * Refresh interval for the cached node list, in milliseconds.
     */
    private static final int STATE_UPDATE_PERIOD = 30000;
    private int stateUpdatePeriod = STATE_UPDATE_PERIOD;
    /**
     * Time of the last successful refresh; the initial 0 forces a refresh on the first call.
     */
    private long lastClusterState = 0;
    /**
     * Set under the monitor, so only one thread queries the cluster service at a time.
     */
    private boolean updateInProgress = false;
    /**
     * Holds the nodes of only the first OrchestraInstance that the cluster service reports.
     */
    private List<OrchestraNodeInfo> nodeInfos = null;
    /**
     * Round-robin cursor, advanced before each check, so the first pick is index 1.
     */
    private int nodeCounter = 0;
    private ProcessEngineImpl processEngineImpl = null;
    private PersistentProcessHandler persistentHandler = null;

    private static final String SQL_ASSIGN_LEASE_TIME = SQLStatementRepository.get("emds.epi.impl.processengine.core.ClusterProcessDistributionHandler.SQL_ASSIGN_LEASE_TIME");
    private static final String SQL_REVOKE_LEASE_TIME = SQLStatementRepository.get("emds.epi.impl.processengine.core.ClusterProcessDistributionHandler.SQL_REVOKE_LEASE_TIME");
    private static final String SQL_AQUIRE_OWNERSHIP  = SQLStatementRepository.get("emds.epi.impl.processengine.core.ClusterProcessDistributionHandler.SQL_AQUIRE_OWNERSHIP");

    public ClusterProcessDistributionHandler(ProcessEngineImpl processEngineImpl, PersistentProcessHandler persistentHandler)
    {
        this.processEngineImpl = processEngineImpl;
        this.persistentHandler = persistentHandler;
    }

    /**
     * Returns false only while another thread is refreshing, which makes the caller fall back to
     * the local node. For example, with a refresh at 100000 ms, a call at 125000 keeps the cache
     * (100000 > 95000), while a call at 131000 refreshes it.
     */
    private boolean checkOrupdateClusterState() throws EpiBaseException
    {
        synchronized(this)
        {
            if (updateInProgress)
            {
                return false;
            }
            if (lastClusterState > (System.currentTimeMillis() - stateUpdatePeriod))
            {
                return true;
            }
            updateInProgress = true;
        }

        try
        {
            ClusterService clusterService = null;
            clusterService = (ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
            List<OrchestraInstance> instances = clusterService.getServerInfo();
            // The list is swapped outside the monitor; only the flag and timestamp checks are
            // synchronized.
            nodeInfos = instances.get(0).getOrchestraNodes();
            lastClusterState = System.currentTimeMillis();
        }
        finally
        {
            // The flag is cleared even when the lookup throws; the timestamp then stays old, so
            // the next call retries the lookup.
            updateInProgress = false;
        }
        return true;
    }

    /**
     * With three nodes and the cursor at 0, the nodes at indexes 1, 2 and 0 are checked, and each
     * is checked at most once. The first with runtime state 1 is returned; an empty list or no
     * match returns the local node id.
     */
    public String getNextAvailableNode() throws EpiBaseException
    {
        if (!checkOrupdateClusterState())
        {
            return BaseNodeData.getNodeId();
        }

        int maxIteration = nodeInfos.size();
        while (maxIteration > 0)
        {
            nodeCounter = (nodeCounter+1) % nodeInfos.size();
            if (nodeInfos.get(nodeCounter).getRuntimeState()==1)
            {
                return nodeInfos.get(nodeCounter).getNodeID();
            }
            --maxIteration;
        }

        // no node found executing local
        return BaseNodeData.getNodeId();
    }

    /**
     * Returns false when the caller should keep running the process locally. That happens when the
     * target is this node, when this node is not the owner, when the lease cannot be written, or
     * when the send fails and the lease is revoked. It returns true when the instance is gone or
     * has been handed over.
     */
    public boolean intTransferProcessToNodeAndExecute(TokenReference tokenReference, VariableContainer processVariables,
                                                       String targetNode, boolean isFifoProcess) throws EpiBaseException
    {
        String processIdentifier = tokenReference.getProcessReference().getProcessIdentifier() ;
        
        if (targetNode.equals(BaseNodeData.getNodeId()))
        {
            // we are alone we need to circumvent this method otherwise we will be locked.
            return false;
        }

        ProcessInstance instance = persistentHandler.getProcessInstanceByExtID(processIdentifier);
        // A missing instance is taken as already finished, so there is nothing to transfer.
        if (instance==null)
        {
            // process has finished
            return true;
        }
        if (instance.getQualityOfService()!=QualityOfService.PERSISTENT)
        {
            throw new TechnicalException("Failed to transfer process. Process instance is not persistent." + instance.getProcessIdentifier(), false);
        }
        // little extra check
        if (!instance.getOwnerNode().equals(BaseNodeData.getNodeId()))
        {
            return false;
        }

        // aquire lease time
        String lease = aquireLease();
        // The lease is written only if exactly one row matches this identifier and owner node;
        // otherwise no command is sent.
        if (!assignClusterLeaseTime(processIdentifier, lease))
        {
            return false;
        }

        ClusterService clusterService =	(ClusterService)ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
        try
        {
            // The compressed instance image travels with the command, so the receiver can skip a
            // database load.
            clusterService.executeNodeCommand(targetNode, new TransferProcessToNode(tokenReference, processVariables, BaseNodeData.getNodeId(), lease, convertToBinary(instance)), null);
        }
        catch (EpiBaseException e)
        {
            // If the revoke updates one row, this node still owns the process and runs it itself.
            // If it matches nothing, the exception is swallowed and the method continues as after
            // a successful send.
            boolean iAmTheOwner = revokeClusterLeaseTime(processIdentifier, lease);
            if (iAmTheOwner)
            {
                return false;
            }
        }

        // The event records the target node and is submitted with the forced variant.
        ProcessEventHelper.submitProcessEventForced(new ProcessEvent(emds.epi.decl.server.event.EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.SEND_PROCESS_TO_NODE, instance, targetNode, null));

        return true;
    }

    public void receivedProcessFromNode(TokenReference tokenReference, VariableContainer processVariables,
                                        String sendernNode, String lease, byte[] processImange) throws EpiBaseException
    {
        String processIdentifier = tokenReference.getProcessReference().getProcessIdentifier() ;
        // Ownership is taken only when the row still carries the sender node and the lease; any
        // other result leaves the call with no effect.
        boolean iAmTheOwner = aquireOwnershipForCluster(processIdentifier, lease, sendernNode);
        if (iAmTheOwner)
        {
            ProcessInstance processInstance = null;
            // A null image makes the instance load through the persistent handler instead of being
            // deserialized.
            if (processImange!=null)
            {
                // no need to lock the process variables here because the sender is not allowed to change them
                processInstance = convertFromBinary(processImange);

                persistentHandler.attachToCache(processIdentifier, processInstance);
            }
            else
            {
                // process was present very shortly on this instance. so we can try to load it from local cache
                processInstance = persistentHandler.getProcessInstanceByExtID(processIdentifier);
            }
            // Both the schedule strategy and the state manager are told about the arrival before
            // execution is queued.
            processEngineImpl.getScheduleStrategy(processInstance.getModell()).receivedProcessFromOtherNode(processInstance);
            processEngineImpl.getStateManager(processInstance.getProcessModell()).receivedProcessFromOtherNode(processIdentifier);

            ProcessEventHelper.submitProcessEvent(new ProcessEvent(EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.RECV_PROCESS_FROM_NODE, processInstance, BaseNodeData.getNodeId(), null));
            ExecuteSignal executeSignal = new ExecuteSignal(processInstance.getRootToken(), processVariables, -1);
            executeSignal.setFirstSignal(true);

            QueueFactory queueFactory = (QueueFactory)ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
            WorkQueueClient workQueue = queueFactory.lookupQueue(null);
            // The signal is marked to invalidate the cache and records this node as its original
            // node before it enters the local queue.
            executeSignal.setInvalidateCache(true);
            executeSignal.setOriginalNode(BaseNodeData.getNodeId());
            workQueue.addWorkItem(executeSignal);
        }
    }

    public boolean assignClusterLeaseTime(String processIdentifier, String leasetime) throws EpiBaseException
    {
        Connection connection = (Connection)RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
        PreparedStatement statement = null;
        try
        {
            statement = connection.prepareStatement(SQL_ASSIGN_LEASE_TIME);
            // Binds the lease, the process identifier and this node id; the result is true only
            // when exactly one row changes, and the change is committed immediately.
            statement.setString(1, leasetime);
            statement.setString(2, processIdentifier);
            statement.setString(3, BaseNodeData.getNodeId());
            boolean result = (statement.executeUpdate()==1);
            connection.commit();
            return result;
        }
        catch (SQLException sql)
        {
            throw new emds.epi.decl.exceptions.TechnicalException("Failed to change owner node of process instance",sql, true);
        }
        finally
        {
            ResourceHelper.close(statement);
        }
    }

    public boolean revokeClusterLeaseTime(String processIdentifier, String leasetime) throws EpiBaseException
    {
        Connection connection = (Connection)RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
        PreparedStatement statement = null;

        try
        {
            // Binds only the identifier and this node id and does not commit, so the change rides
            // on the context connection's transaction.
            statement = connection.prepareStatement(SQL_REVOKE_LEASE_TIME);
            statement.setString(1, processIdentifier);
            statement.setString(2, BaseNodeData.getNodeId());
            return (statement.executeUpdate()==1);
        }
        catch (SQLException sql)
        {
            throw new emds.epi.decl.exceptions.TechnicalException("Failed to change owner node of process instance",sql, true);
        }
        finally
        {
            ResourceHelper.close(statement);
        }
    }

    public boolean aquireOwnershipForCluster(String processIdentifier, String leaseTime, String senderNode) throws EpiBaseException
    {
        Connection connection = (Connection)RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
        PreparedStatement statement = null;
        try
        {
            // Binds the new owner (this node), the identifier, the sender node and the lease; a
            // single updated row means ownership moved.
            statement = connection.prepareStatement(SQL_AQUIRE_OWNERSHIP);
            statement.setString(1, BaseNodeData.getNodeId());
            statement.setString(2, processIdentifier);
            statement.setString(3, senderNode);
            statement.setString(4, leaseTime);
            return (statement.executeUpdate()==1);
        }
        catch (SQLException sql)
        {
            throw new emds.epi.decl.exceptions.TechnicalException("Failed to change owner node of process instance",sql, true);
        }
        finally
        {
            ResourceHelper.close(statement);
        }
    }

    private String aquireLease() throws EpiBaseException
    {
        IdentityService identifierService;
        identifierService = (IdentityService)ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
        IdentifierStrategy identifierStrategy;
        // The lease is a string identifier from the LOCALIDENT strategy, under the key
        // CLUSTERLEASE with the prefix LEASE_.
        identifierStrategy = identifierService.getStrategy("LOCALIDENT");
        return identifierStrategy.getStringIdentifier("CLUSTERLEASE", "LEASE_");
    }

    public byte[] convertToBinary(ProcessInstance instance)  throws  TechnicalException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gOut = new GZIPOutputStream( out );
            ObjectOutputStream oOut = new ObjectOutputStream(gOut);
            oOut.writeObject(instance);
            // Closing the object stream finishes the GZIP trailer before the bytes are read;
            // reading them before close would give a truncated image.
            oOut.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            throw new emds.epi.decl.exceptions.TechnicalException(e, true);
        }
      }


      public ProcessInstance convertFromBinary(byte[] binaryProcessRep)  throws  emds.epi.decl.exceptions.TechnicalException
      {
          ByteArrayInputStream bIn = null;
          ObjectInputStream oIn = null;
          GZIPInputStream gIn = null;

          try
          {
              bIn = new ByteArrayInputStream(binaryProcessRep);
              gIn = new GZIPInputStream(bIn);
              oIn = new ObjectInputStream(gIn);
              return (ProcessInstance)oIn.readObject();
          }
          catch (Exception e)
          {
              // A failed read is logged as a warning and rethrown, so the receiver aborts before
              // taking any further step.
              logger.log(Level.WARNING, LocalizedStringRepository.get("exception.failed_to_load_processinstance"), e);
              throw new emds.epi.decl.exceptions.TechnicalException(e, true);
          }
          finally
          {
              // Closing the outer object stream also closes the GZIP and byte streams beneath it.
              ResourceHelper.close(oIn);
          }
      }
}
