/*
 * Drains the shared queue of ScheduleGroups in a thread and also offers the static path used by
 * the post-processing step. Each entry is handled in a new RuntimeContext: the model's list is
 * fetched, locked and checked for a free slot, the first waiting process is peeked and passed to
 * startExecution, and the context is committed. A true result from handleStatic means the group
 * must be re-checked, so it is put back on the queue. On failure the static path re-queues the
 * group at once, while the thread keeps the group in an error set and retries it after 15 seconds.
 */
package emds.epi.impl.processengine.core.schedule.groupedfifo;

import emds.epi.decl.exceptions.ClusterConcurrentModificationFifoListException;
import emds.epi.decl.exceptions.EpiBaseException;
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

/**
 * Bearbeitet in einem eigenen Thread die Warteschlange der zu behandelnden
 * Schedule-Gruppen.
 */
public class GroupedFifoScheduleHandler extends Thread {

    private static Logger logger = Logger.getLogger("emds.epi");
    private LinkedBlockingQueue<ScheduleGroup> processActions;
    private GroupedFifoProcessSchedule processSchedule;
    /**
     * Failed groups and the time of the last failure; the retry in run copies and clears them
     * together.
     */
    private Set<ScheduleGroup> errors = new HashSet<ScheduleGroup>();
    private long lastError = -1;
    /**
     * Volatile so that the flag set by shutdown from another thread is seen by the loop in run.
     */
    private volatile boolean running = false;

    public GroupedFifoScheduleHandler(LinkedBlockingQueue<ScheduleGroup> processActions,
            GroupedFifoProcessSchedule processSchedule) {
        super();
        this.processActions = processActions;
        this.processSchedule = processSchedule;
    }

    private ScheduleGroup getNextEntry() {
        try {
            // Waits at most 15 seconds; null means a timeout or an interrupt, and the caller then
            // checks the running flag.
            return processActions.poll(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Entry point of the post-processing step; it opens a context of its own so its commit or
     * rollback does not touch the caller's context.
     */
    static public void staticHandleFifoList(GroupedFifoProcessSchedule processSchedule, ScheduleGroup scheduleGroup) {
        RuntimeContextHandle context = null;
        GroupedFifoStateList fifoList = null;
        boolean scheduleState = false;


        context = RuntimeContext.createContext(false);

        try {
            fifoList = processSchedule.getOrCreateFifoList(scheduleGroup.getProcessModell());
            scheduleState = handleStatic(processSchedule, fifoList, scheduleGroup);
            context.commit();
        } catch (Exception e) {
            // Concurrent modification of a cluster list is expected, so it is not logged, but it
            // is rolled back and re-queued like any other failure.
            if (e instanceof ClusterConcurrentModificationFifoListException == false) {
                logger.log(Level.WARNING, "Failed to schedule process direct. Sending it to the background thread.", e);
            }
            context.rollback();
            scheduleState = true;
        } finally {
            context.close();
        }

        if (scheduleState) {
            processSchedule.addScheduleNotificationDirect(scheduleGroup);
        }
    }

    /**
     * Returns true when the group should be re-checked, because a stuck or ended entry was
     * released; false when the group is full, empty, already running or started now.
     */
    private static boolean handleStatic(GroupedFifoProcessSchedule processSchedule, GroupedFifoStateList fifoList, ScheduleGroup scheduleGroup) throws EpiBaseException {
        fifoList.lockIt();
        if (fifoList.canScheduleNext(scheduleGroup.getGroupName()) == false) {
            return false;
        }
        //setzte die aktuelle Qualität der Dienstes (je nach dem)
        //in den Context Informationen zur TX ab.
        RuntimeContext.obtainContext().setQualityOfService(fifoList.getQualityOfService());
        //ermittle den ersten Prozess
        ProcessData topValue = fifoList.peek(scheduleGroup.getGroupName());
        //gibt es keinen Prozess in der Queue?
        if (topValue == null) {
            return false;
        }
        //wird der Prozess schon ausgeführt?
        if (topValue.isRunning()) {
            //Prozess wird schon ausgeführt
            //do nothing und den Handling Thread beenden
            return false;
        }
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);
        // Null means no exclusive access was obtained; only the owning node releases the entry,
        // and either way the group is queued again so the next process is tried.
        ProcessInstance processInstance = processEngine.getExclusiveAccessToProcessInstance(topValue.getTokenReference().getProcessReference());
        if (processInstance == null) {
            //nur der besitzende Node gibt den Prozess frei

            if (topValue.getOwnerNode().equals(BaseNodeData.getNodeId())) {
                LogHelper.logError("missing token; must release process " + topValue.getTokenReference().getProcessReference().getProcessIdentifier());
                fifoList.releaseProcess(topValue.getTokenReference().getProcessReference(), topValue.getProcessGroup());
            }
            return true;
        }
        // A process that already ended still holds an entry; releasing it and returning true lets
        // the next process of the group start.
        if (processInstance.isProcessFinishedOrAborted()) {
            LogHelper.logError("process already ended; must release process " + topValue.getTokenReference().getProcessReference().getProcessIdentifier());
            //Prozess aus der Warteschlange freischalten
            fifoList.releaseProcess(topValue.getTokenReference().getProcessReference(), topValue.getProcessGroup());
            return true;
        }

        // False, because the start is under way; the next entry is scheduled by the notification
        // sent when this process finishes.
        processSchedule.startExecution(fifoList, topValue);
        return false;
    }

    private void handleFifoList(ScheduleGroup scheduleGroup) {
        RuntimeContextHandle context = null;
        GroupedFifoStateList fifoList = null;
        boolean scheduleState = false;


        context = RuntimeContext.createContext(false);

        try {
            fifoList = processSchedule.getOrCreateFifoList(scheduleGroup.getProcessModell());
            scheduleState = handleStatic(processSchedule, fifoList, scheduleGroup);
            context.commit();
        } catch (Exception e) {
            // No immediate re-queue here; the group waits in the error set for the timed retry in
            // run.
            LogHelper.logError("Fehler", e);
            lastError = System.currentTimeMillis();
            errors.add(scheduleGroup);
            scheduleState = false;
            context.rollback();
        } finally {
            context.close();
        }

        if (scheduleState) {
            processSchedule.addScheduleNotificationDirect(scheduleGroup);
        }
    }

    public void shutdown() {
        running = false;
        // The interrupt ends a poll that is waiting, and join blocks until run has left its loop.
        interrupt();
        try {
            join();
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "failed to shutdown GroupedFifoScheduleHandler", e);
        }
    }

    /**
     * Turns a model-wide notification into one entry per group the list reports as waiting, all
     * read while the list is locked.
     */
    public void loadPendingGroupsForList(ScheduleGroup scheduleGroup) {
        RuntimeContextHandle context = null;
        GroupedFifoStateList fifoList = null;
        boolean scheduleState = false;


        context = RuntimeContext.createContext(false);

        try {
            fifoList = processSchedule.getOrCreateFifoList(scheduleGroup.getProcessModell());
            fifoList.lockIt();
            List<String> waitingGroups = fifoList.getWaitingGroups();
            for (String group : waitingGroups) {
                processActions.add(new ScheduleGroup(scheduleGroup.getProcessModell(), group));
            }
            context.commit();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while loading pending schedule groups", e);
            lastError = System.currentTimeMillis();
            errors.add(scheduleGroup);
            scheduleState = false;
            context.rollback();
        } finally {
            context.close();
        }

        if (scheduleState) {
            processSchedule.addScheduleNotificationDirect(scheduleGroup);
        }

    }

    @Override
    public void run() {
        // Runs as the server user so that scheduling does not depend on the user who caused the
        // notification.
        setName(this.getClass().getCanonicalName());

        //als Server-Benutzer ausführen
        SecurityContext.assignAndImpersonateServer();
        running = true;
        while (running) {
            //ermittle den nächsten Eintrag in der Warteschlange
            ScheduleGroup nextListToServe = getNextEntry();
            // Checked after the poll, so an entry taken during shutdown is not processed.
            if (running == false) {
                break;
            }
            //fehlgeschlagene Gruppen nach 15 Sekunden erneut behandeln
            if (lastError > 0 && (System.currentTimeMillis() - lastError) > 15000) {
                List<ScheduleGroup> checkRef = new ArrayList<ScheduleGroup>(errors);
                lastError = -1;
                errors.clear();
                for (ScheduleGroup scheduleGroup : checkRef) {
                    if (scheduleGroup.isBulkNotification()) {
                        loadPendingGroupsForList(scheduleGroup);
                    } else {
                        handleFifoList(scheduleGroup);
                    }
                }
            }
            // The timeout only gives the loop a chance to check the flag and run the retry.
            if (nextListToServe == null) {
                //Timeout: kein Eintrag vorhanden
                continue;
            }

            if (nextListToServe.isBulkNotification()) {
                loadPendingGroupsForList(nextListToServe);
            } else {
                handleFifoList(nextListToServe);
            }
        }
    }
}
