/*
 * Serves the FIFO lists in two ways. The static staticHandleFifoList runs one attempt in its own
 * runtime context and queues the model again on any failure. Each handler thread loops on the
 * shared queue and runs the same attempt through handleFifoList. Both paths use handleStatic,
 * which returns true when the next entry should be tried at once. The thread keeps the models that
 * failed and retries them after 15 seconds instead of putting them back on the queue.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.exceptions.ClusterConcurrentModificationFifoListException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.LogHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FifoScheduleHandler extends Thread
{

    /**
     * The singleton logger of the server. The logger is a component of the Java Logging-API and is used for logging
     * issues.
     */
    private static Logger logger = Logger.getLogger("emds.epi");
    /**
     * This is the processActions queue of the owning schedule, shared with the other handler
     * threads.
     */
    private LinkedBlockingQueue<Reference<ProcessModell>> processActions;
    private FifoProcessSchedule processSchedule;
    /**
     * Read and written only by this thread, in handleFifoList and run.
     */
    private Set<Reference<ProcessModell>> errors = new HashSet<Reference<ProcessModell>>();
    /**
     * -1 means no failure is waiting for a retry; otherwise it holds the time of the latest
     * failure in milliseconds.
     */
    private long lastError = -1;

    public FifoScheduleHandler(LinkedBlockingQueue<Reference<ProcessModell>> processActions,
            FifoProcessSchedule processSchedule)
    {
        super();
        this.processActions = processActions;
        this.processSchedule = processSchedule;
    }

    private Reference<ProcessModell> getNextEntry()
    {
        try
        {
            // The 15 second timeout makes run check the running flag and the error retry at least
            // that often, even with an empty queue.
            return processActions.poll(15, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            // An interrupt, which shutdown sends, gives null, so run rechecks the running flag.
            return null;
        }
    }

    /**
     * Tries to schedule the next process of the fifo list directly; on failure the list is handed to the
     * background thread.
     */
    public static void staticHandleFifoList(FifoProcessSchedule processSchedule, Reference<ProcessModell> processModell)
    {
      //noinspection UnusedAssignment
        RuntimeContextHandle context = null;
        FifoStateList fifoList = null;

        boolean scheduleState = false;
        // The attempt runs in a new context of its own, which is committed or rolled back and
        // always closed.
        context = RuntimeContext.createContext(false);
        try
        {
            fifoList = processSchedule.getOrCreateFifoList(processModell);
            scheduleState = handleStatic(processSchedule, fifoList, processModell);

            context.commit();
        }
        catch (Exception e)
        {
          
          // The cluster concurrent-modification exception is not logged, but the model is still
          // queued again like any other failure.
          if(!(e instanceof ClusterConcurrentModificationFifoListException))
            {
          	logger.log(Level.WARNING, "Failed to schedule process direct. Sending it to the background thread." , e);
            }
          
            context.rollback();
            // Any failure queues the model for the background threads.
            scheduleState = true;
        }
        finally
        {
            context.close();
        }

        if (scheduleState)
        {
           processSchedule.addScheduleNotificationDirect(processModell);
        }
    }

    /**
     * Tries to start the head of the list. It returns true only when a stale head was released, or
     * when its process instance is missing, so the caller queues the model again; it returns false
     * when nothing can be scheduled or a start was issued.
     */
    private static boolean handleStatic(FifoProcessSchedule processSchedule, FifoStateList fifoList,
            Reference<ProcessModell> processModell) throws EpiBaseException
    {
        // The list is locked before any check or read in this attempt.
        fifoList.lockIt();
        if (!fifoList.canScheduleNext())
        {
            return false;
        }
        // The context uses the list's quality of service for the work done here.
        RuntimeContext.obtainContext().setQualityOfService(fifoList.getQualityOfService());
        ProcessData topValue = fifoList.peek();
        if (topValue == null)
        {
            // empty fifolist
            return false;
        }
        // A running head blocks the list in FIFO order; the next attempt comes from
        // scheduleOnFinish when it ends.
        if (topValue.isRunning())
        {
            return false;
        }
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance(
                "ProcessEngine", ProcessEngine.class);
        ProcessInstance processInstance = processEngine.getExclusiveAccessToProcessInstance(topValue
                .getTokenReference().getProcessReference());
        if (processInstance == null)
        {
            // A head with no process instance is released only if this node owns it; true is
            // returned either way, so the model is tried again.
            if (topValue.getOwnerNode().equals(BaseNodeData.getNodeId()))
            {
                LogHelper.logError("missing token; must release process "
                        + topValue.getTokenReference().getProcessReference().getProcessIdentifier());
                fifoList.releaseProcess(topValue.getTokenReference().getProcessReference());
            }
            return true;
        }
        else if (processInstance.isProcessFinishedOrAborted())
        {
            LogHelper.logError("process already ended; must release process "
                    + topValue.getTokenReference().getProcessReference().getProcessIdentifier());
            // A finished or aborted head is released, so the following entry can come first on the
            // next pass.
            fifoList.releaseProcess(topValue.getTokenReference().getProcessReference());
            return true;
        }
        // A start counts as done: false means no new attempt is queued.
        processSchedule.startExecution(fifoList, topValue);
        return false;
    }

    /**
     * Volatile because shutdown clears it from another thread while run reads it.
     */
    private volatile boolean running = false;

    /**
     * Works like staticHandleFifoList, but on failure the model goes into errors for a delayed
     * retry instead of being queued again.
     */
    private void handleFifoList(Reference<ProcessModell> processModell)
    {
      //noinspection UnusedAssignment
        RuntimeContextHandle context = null;
        FifoStateList fifoList = null;

        boolean scheduleState = false;
        context = RuntimeContext.createContext(false);
        try
        {
            fifoList = processSchedule.getOrCreateFifoList(processModell);
            scheduleState = handleStatic(processSchedule, fifoList, processModell);

            context.commit();
        }
        catch (Exception e)
        {
            LogHelper.logError("Fehler", e);
            lastError = System.currentTimeMillis();
            errors.add(processModell);
            scheduleState = false;
            context.rollback();
        }
        finally
        {
            context.close();
        }

        if (scheduleState)
        {
          processSchedule.addScheduleNotificationDirect(processModell);
        }
    }

    public void shutdown()
    {
      // The flag is cleared before the interrupt, so run sees it false as soon as the poll wakes
      // up.
      running = false;
        interrupt();
        try
        {
            // Blocks until run returns.
            join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {
      setName(this.getClass().getCanonicalName());
        // The thread acts as the server for all the attempts it makes.
        SecurityContext.assignAndImpersonateServer();
        running = true;
        while (running)
        {
            // blocking
            Reference<ProcessModell> nextListToServe = getNextEntry();
            if (!running)
            {
                break;
            }

            // retry failed lists after 15 seconds
            if (lastError > 0 && (System.currentTimeMillis() - lastError > 15000))
            {
              List<Reference<ProcessModell>> checkRef = new ArrayList<Reference<ProcessModell>>(errors);
                // The set is cleared before the retry, so models that fail again are recorded with
                // a new timestamp.
                lastError = -1;
                errors.clear();

                for (Reference<ProcessModell> errorEntry : checkRef)
                {
                    handleFifoList(errorEntry);
                }
            }
            if (nextListToServe != null)
            {
                handleFifoList(nextListToServe);
                continue;
            }

        }
    }

}
