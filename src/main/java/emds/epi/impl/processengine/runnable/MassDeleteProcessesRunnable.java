/*
 * Removes, in repeated batches on a worker thread, the process instances that match a cluster
 * node, scenario and state, until the monitoring service reports nothing left or a stop is
 * requested. run() keeps a running count of deleted instances across batches. stop() sets the
 * cancel flag and waits a bounded time for run() to set finished. Both fields are volatile because
 * they are written and read on different threads.
 */
package emds.epi.impl.processengine.runnable;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.MassOperationResult;
import emds.epi.decl.server.security.SecurityContext;
import emds.util.LogHelper;

import java.util.logging.Logger;

/**
 * Helper class for mass delete in ProcessEngine monitoring.
 *
 */
public class MassDeleteProcessesRunnable implements Runnable {
    private static Logger logger = Logger.getLogger( "emds.epi" );

    private static final int THREAD_STOP_TIMEOUT_MS = 1 * 60 * 1000; // 1 Minute
    private volatile boolean cancelled = false;
    private volatile boolean finished = false;

    private String clusterNode;
    private ScenarioIdentifier scenarioID;
    private int state;

    private MassOperationResult massOperationResult = null;
    /**
     * Running total over all batches, e.g. batches of 100, 100 and 40 give 240.
     */
    private int currentlyRemoved = 0;

    public MassDeleteProcessesRunnable(String clusterNode, ScenarioIdentifier scenarioID, int state) {
        this.clusterNode = clusterNode;
        this.scenarioID = scenarioID;
        this.state = state;
    }

    @Override
    public void run() {
        try {
            // Impersonating Server
            SecurityContext.assignAndImpersonateServer();

            // Getting ProcessMonitoring service
            ProcessMonitoring processMonitoring = (ProcessMonitoring) ServiceRegistry.getServiceInstance( "ProcessMonitoring", ProcessMonitoring.class );

            // Iterating to delete all instances
            do {
                // Each call handles one batch; a cancel request is noticed only after this batch
                // and the following sleep.
                massOperationResult = processMonitoring.deleteAllProcessInstances( clusterNode, scenarioID, state );
                currentlyRemoved += massOperationResult.getNumberOrRecords();
                // Sleeping a while
                try {
                    // One-second pause between batches; an interrupt just ends the pause early and
                    // the loop goes on.
                    Thread.sleep( 1000 );
                } catch ( InterruptedException e ) {
                }
                logger.fine( "Mass Delete Processes Runnable [ClusterNode: " + clusterNode + ", ScenarioId: " + scenarioID + ", state: " + state + "] Number of processes deleted so far: " + currentlyRemoved );
            } while ( !cancelled && massOperationResult.isHasMoreResults() );
        }
        // Error handling
        catch ( EpiBaseException e ) {
            LogHelper.logError( "Exception during PROCESSES MASS DELETE Runnable thread execution", e );
        } finally {
            // Set on normal end and after a logged EpiBaseException alike, so stop() can return
            // before its timeout.
            finished = true;
        }
    }

    /*
     * Stops the current operation and returns the current state
     */
    public synchronized MassOperationResult stop() {
        cancelled = true;

        long limitTime = System.currentTimeMillis() + THREAD_STOP_TIMEOUT_MS;

        // Polls every 500 ms for at most 60000 ms, then returns even if run() is still busy.
        while ( !finished && System.currentTimeMillis() < limitTime ) {
            try {
                Thread.sleep( 500 );
            } catch ( InterruptedException e ) {
            }
        }

        return getCurrentMassOperationResult();
    }

    public MassOperationResult getCurrentMassOperationResult() {
        // Once cancelled, the stored result is replaced by one built from -1 and true instead of
        // the running total.
        if ( cancelled ) {
            massOperationResult = new MassOperationResult( -1, true );
        } else {
            // Before the first batch completes this is null and null is returned.
            if ( massOperationResult != null ) {
                massOperationResult.setNumberOrRecords( currentlyRemoved );
            }
        }

        return massOperationResult;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFinished() {
        return finished;
    }

}
