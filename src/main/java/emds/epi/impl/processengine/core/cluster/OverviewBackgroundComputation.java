/*
 * Runs a worker thread that drains a queue of OverviewJob entries. For each job whose scenario key
 * has no cached value in the owning ProcessMonitoringCluster, it computes the scenario's process
 * counts from the database and passes the resulting ProcessOverviewInfo back through
 * assignScenarioResult. The owner supplies the queue, so jobs are added elsewhere and consumed
 * here. shutdown clears the running flag and waits up to ten seconds. Because poll can block for
 * up to 30 seconds, the thread may still be alive when shutdown returns.
 */
package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.kpi.ProcessOverviewKPIBase;
import emds.epi.impl.processengine.kpi.ProcessOverviewKPICached;

import java.sql.Connection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Computes process overview KPIs in background
 */
public class OverviewBackgroundComputation extends Thread
{
    private static Logger logger = Logger.getLogger("emds.runtime");
    
    /**
     * Shared with the owner, which supplies it through the constructor.
     */
    private LinkedBlockingQueue<OverviewJob> waitingOverviewComputation;
    /** if we are running, then this flag is true */
    private transient boolean running = true;
    /** reference to the owner to insert the compute overviews */
    private ProcessMonitoringCluster owner;
    
    public OverviewBackgroundComputation(ProcessMonitoringCluster owner, LinkedBlockingQueue<OverviewJob> waitingOverviewComputation)
    {
        this.waitingOverviewComputation = waitingOverviewComputation;
        this.owner = owner;
    }
    
    public void shutdown()
    {
        running = false;
        // wait for the worker loop to end, without interrupting it
        try
        {
            // Waits at most 10000 ms. The loop notices the cleared flag only after its current
            // poll or computation ends, which can take longer.
            join(10000l);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Compute the KPIs of a scenario for a node
     * @param scenarioKey the key to store the result under
     * @param scenario
     * @param nodeIdentifier
     */
    void computeOverviewForScneario(final String scenarioKey, final ScenarioInfo scenario, final String nodeIdentifier)
    {
          // executeWithoutException returns a failure instead of throwing it. A failed job is
          // logged, stores no result and is not queued again.
          Exception e = RuntimeContext.executeWithoutException(new ContextExec()
        {
            public void executeMethod() throws Exception
            {
                // The JDBC connection comes from the runtime context set up by
                // executeWithoutException, under the DATABASECONTEXT key.
                Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
                // compute the KPIs:
                ProcessOverviewKPIBase.KPIEntry kpiEntry = ProcessOverviewKPICached.computeKPIOverviewForScenario(connection, nodeIdentifier, scenario.getScenarioIdentifier());

                // compute the process counts:
                ProcessOverviewInfo processInfo = new ProcessOverviewInfo();

                // Each count is cast to int, so a value outside int range would not be kept as is.
                processInfo.setAbortedProcesses((int) kpiEntry.aborted);
                processInfo.setFinishedProcesses((int) kpiEntry.finished);
                processInfo.setWarningProcesses((int) kpiEntry.warning);
                processInfo.setNodeId(nodeIdentifier);
                processInfo.setPausedProcesses((int) kpiEntry.paused);
                processInfo.setRunningProcesses((int) kpiEntry.running);
                processInfo.setScenarioID(new ScenarioIdentifier(scenario.getScenarioIdentifier()));
                processInfo.setScenarioName(scenario.getName());
                processInfo.setState(0);
                processInfo.setGroups(scenario.getGroups());

                // The result is stored under the job's key, which makes isCachedValueAvailabe true
                // for later jobs with that key.
                owner.assignScenarioResult(scenarioKey, processInfo);
            }
        });
        
	   if (e != null)
       {
           logger.log(Level.SEVERE, "Failed to compute process overview", e);
       }
    }
    
    @Override
    public void run()
    {
        while (running)
        {
            try
            {
                // Times out after 30 seconds with null, which lets the loop check the running flag
                // again.
                OverviewJob jobToCompute = waitingOverviewComputation.poll(30, TimeUnit.SECONDS);
                // The cache is checked when the job is taken, so queued duplicates are skipped
                // once an earlier job with the same key has stored its result.
                if (jobToCompute != null && !owner.isCachedValueAvailabe(jobToCompute.getScenarioKey()))
                {
                    computeOverviewForScneario(jobToCompute.getScenarioKey(), jobToCompute.getScenario(), jobToCompute.getNodeIdentifier());
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the thread only after shutdown; otherwise it is ignored and
                // polling resumes.
                if (!running) return;
            }
        }
    }
}
