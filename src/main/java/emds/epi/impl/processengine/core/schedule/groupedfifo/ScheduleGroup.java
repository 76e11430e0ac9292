/*
 * Serializable notification target naming a process model and either one schedule group or, in
 * bulk mode, all of its groups.
 */
package emds.epi.impl.processengine.core.schedule.groupedfifo;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;

import java.io.Serializable;

public class ScheduleGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    private Reference<ProcessModell> processModell;
    private String groupName;
    private boolean isBulkNotification;

    /**
     * Targets one named group.
     */
    public ScheduleGroup(Reference<ProcessModell> processModell, String groupName) {
        this.processModell = processModell;
        this.groupName = groupName;
        this.isBulkNotification = false;
    }

    /**
     * Bulk form: the group name is null, so consumers must check isBulkNotification before using
     * getGroupName.
     */
    public ScheduleGroup(Reference<ProcessModell> processModell) {
        this.processModell = processModell;
        this.groupName = null;
        this.isBulkNotification = true;
    }

    public Reference<ProcessModell> getProcessModell() {
        return processModell;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isBulkNotification() {
        return isBulkNotification;
    }
}
