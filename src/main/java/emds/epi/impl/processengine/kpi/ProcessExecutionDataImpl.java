/*
 * Accumulates run counts, total and extreme durations, and first and last run times for one
 * process model between resets. updateProcessExecution adds a single run and
 * addExecutionDataAfterError merges a whole snapshot. getExecutionDataAndResetDirty hands out a
 * snapshot and zeroes everything. All three run under the object's monitor, and isDirty tells a
 * collector whether anything changed since the last reset.
 */
package emds.epi.impl.processengine.kpi;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.monitor.data.ProcessExecutionData;

import java.util.Date;

/**
 * holds process execution counters for one process modell
 */
public class ProcessExecutionDataImpl {

    private Reference<ProcessModell> processModell;

    private long totalProcessCount;

    private long totalProcessDuration;

    private Date firstRun;

    private Date lastRun;

    private long minDuration;

    private long maxDuration;

    /**
     * Set by both update methods and cleared only by getExecutionDataAndResetDirty, so a collector
     * can skip entries that recorded nothing new.
     */
    private boolean isDirty;

    public ProcessExecutionDataImpl(Reference<ProcessModell> processModell) {
        this.processModell = processModell;
    }

    /**
     * Copies the fields into a new ProcessExecutionData, turning the model's qualified name into
     * the model ID and wrapping its scenario ID in a ScenarioIdentifier; no counter is reset here.
     */
    public ProcessExecutionData getPlainData() {
        ProcessExecutionData data = new ProcessExecutionData();
        data.setFirstRun(this.firstRun);
        data.setLastRun(this.lastRun);
        data.setMaxDuration(this.maxDuration);
        data.setMinDuration(this.minDuration);
        data.setProcessModelID(this.processModell.getQualifiedName().toString());
        data.setScenarioID(new ScenarioIdentifier(this.processModell.getProcessScenarioID()));
        data.setTotalCount(this.totalProcessCount);
        data.setTotalDuration(this.totalProcessDuration);
        return data;
    }

    /**
     * is true, if data have been updated
     * 
     * @return
     */
    public boolean isDirty() {
        return this.isDirty;
    }

    /**
     * returns the current data and resets all counters
     * 
     * @return
     */
    public synchronized ProcessExecutionData getExecutionDataAndResetDirty() {
        // The snapshot is taken before zeroing, inside the same lock that updateProcessExecution
        // uses, so no run can slip in between the copy and the reset and be lost.
        ProcessExecutionData result = this.getPlainData();
        this.isDirty = false;
        this.totalProcessCount = 0;
        this.totalProcessDuration = 0;
        this.firstRun = null;
        this.lastRun = null;
        this.minDuration = 0;
        this.maxDuration = 0;
        return result;
    }

    public synchronized void updateProcessExecution(long duration) {
        this.totalProcessCount++;
        this.totalProcessDuration += duration;
        if (this.firstRun == null) {
            this.firstRun = new Date();
        }
        this.lastRun = new Date();
        // the first run since the last reset sets the minimum
        if (this.totalProcessCount == 1 || duration < this.minDuration) {
            this.minDuration = duration;
        }
        if (duration > this.maxDuration) {
            this.maxDuration = duration;
        }
        this.isDirty = true;
    }

    public synchronized void addExecutionDataAfterError(ProcessExecutionData data) {
        this.totalProcessCount += data.getTotalCount();
        this.totalProcessDuration += data.getTotalDuration();
        // First and last run are only filled while still null, so times already recorded here win
        // over the merged snapshot's times.
        if (this.firstRun == null) {
            this.firstRun = data.getFirstRun();
        }
        if (this.lastRun == null) {
            this.lastRun = data.getLastRun();
        }
        // without own runs the given minimum is taken over
        if (this.totalProcessCount == data.getTotalCount() || data.getMinDuration() < this.minDuration) {
            this.minDuration = data.getMinDuration();
        }
        if (data.getMaxDuration() > this.maxDuration) {
            this.maxDuration = data.getMaxDuration();
        }
        this.isDirty = true;
    }

    /**
     * @return the processModell
     */
    public Reference<ProcessModell> getProcessModell() {
        return this.processModell;
    }

    /**
     * @return the totalProcessCount
     */
    public long getTotalProcessCount() {
        return this.totalProcessCount;
    }

    /**
     * @return the totalProcessDuration
     */
    public long getTotalProcessDuration() {
        return this.totalProcessDuration;
    }

    /**
     * @return the firstRun
     */
    public Date getFirstRun() {
        return this.firstRun;
    }

    /**
     * @return the lastRun
     */
    public Date getLastRun() {
        return this.lastRun;
    }

    /**
     * @return the minDuration
     */
    public long getMinDuration() {
        return this.minDuration;
    }

    /**
     * @return the maxDuration
     */
    public long getMaxDuration() {
        return this.maxDuration;
    }

}
