package emds.epi.impl.processengine.core.schedule.groupedfifo;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * grouped FIFO state list volatile implementation, its cache is cleared
 * on a cluster switch
 */
public class VolatileCachedGroupedFifoStateList extends PersistentGroupedFifoStateListBase 
{

    /** ***************************************************************
     * Volatile Cache Specific
     ** ***************************************************************/
    private static final String SQL_CLEANUP = SQLStatementRepository.get(
            "emds.epi.impl.processengine.core.schedule.groupedfifo.VolatileCachedGroupedFifoStateList.SQL_CLEANUP");

    
	/**
	 * Same persistent base logic as the plain variant, bound to its own cache table; that table is
	 * emptied per node on startup and on a cluster switch.
	 */
	public VolatileCachedGroupedFifoStateList() 
	{
		super("ORC_PROCESS_FIFO_SCHED_GRP_CAC");
	}
	
    /**
     * clears cache entries left by this node
     */
    public static void onStartup() throws EpiBaseException {
        // Removes rows left by an earlier run of this node, so that none of them block their
        // groups after a restart.
        cleanupOnClusterSwitch(BaseNodeData.getNodeId());
    }

    /**
     * Uses the connection of the current runtime context, so the delete commits or rolls back with
     * the caller's transaction. The statement is always closed, and an SQL failure becomes a
     * TechnicalException.
     */
    private static void cleanupOnClusterSwitch(String node) throws EpiBaseException, RuntimeException {
        // on a switch to an other node we clean cache by restart
        Connection connection = (Connection) RuntimeContext
                .obtainContext()
                .getContextObject(
                        "DATABASECONTEXT",
                        Connection.class);
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(SQL_CLEANUP);
            statement.setString(1, node);
            statement.execute();
        } catch (SQLException sql) {
            throw new TechnicalException("failed to clear fifo cache on database", sql, true);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /**
     * handles a cluster switch and clears the cache entries of the former node
     */
    @Override
    public void onClusterSwitchOccured(String fromNode) throws EpiBaseException, RuntimeException {
        // The base handling runs first, and only then are the former node's cache rows deleted.
        super.onClusterSwitchOccured(fromNode);
        // on a switch to an other node we clean cache by restart
        cleanupOnClusterSwitch(fromNode);
    }
}
