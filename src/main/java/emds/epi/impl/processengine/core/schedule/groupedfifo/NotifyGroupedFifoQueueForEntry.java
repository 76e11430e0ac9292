/*
 * Serializable cluster command that carries a ScheduleGroup to the node that serves it. When
 * served, it looks up the ProcessEngine service and casts it to ProcessEngineImpl. It then casts
 * that engine's schedule strategy to GroupedFifoProcessSchedule and hands the group to
 * addScheduleNotificationDirect.
 */
package emds.epi.impl.processengine.core.schedule.groupedfifo;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.impl.processengine.core.ProcessEngineImpl;

public class NotifyGroupedFifoQueueForEntry extends TransientClusterCommand<String> {
    private static final long serialVersionUID = 1L;
    private ScheduleGroup scheduleGroup;

    public NotifyGroupedFifoQueueForEntry(ScheduleGroup scheduleGroup) {
        this.scheduleGroup = scheduleGroup;
    }

    @Override
    public String serveMethod() throws EpiBaseException {
        /*need a service instance here*/
        ProcessEngine processEngine = (ProcessEngine) ServiceRegistry
                .getServiceInstance("ProcessEngine", ProcessEngine.class);
        // Both casts throw ClassCastException if the registered engine or its strategy is of
        // another type.
        GroupedFifoProcessSchedule fifoSchedlue = (GroupedFifoProcessSchedule)
                ((ProcessEngineImpl) processEngine).getScheduleStrategy(true, true);

        fifoSchedlue.addScheduleNotificationDirect(scheduleGroup);
        return "ok";
    }

    /**
     * Always answers true.
     */
    public boolean wantExceptionOnMissingNode() {
        return true;
    }
}
