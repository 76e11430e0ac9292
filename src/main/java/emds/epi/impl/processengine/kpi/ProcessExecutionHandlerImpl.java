/*
 * Keeps one ProcessExecutionDataImpl per process model in a map keyed by model references built
 * from qualified-name strings. Run updates and merged snapshots go to the entry found or created
 * by getOrCreate. getListOfDirtyData drains changed entries, while getProcessExecutionData reads
 * one scenario's entries without resetting them. Entries leave the map through
 * deleteProcessExecutionData or after a committed undeploy. Every map access in this class locks
 * the map itself, while counters change under each entry's own monitor.
 */
package emds.epi.impl.processengine.kpi;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.monitor.ProcessExecutionHandler;
import emds.epi.decl.server.processengine.monitor.data.ProcessExecutionData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * implementation of ProcessExecutionHandler
 */
public class ProcessExecutionHandlerImpl implements ProcessExecutionHandler {

    /**
     * A plain HashMap guarded by synchronizing on the map object, so each reader and writer in
     * this class takes that lock.
     */
    private Map<Reference<ProcessModell>, ProcessExecutionDataImpl> processData = new HashMap<>();

    /**
     * {@inheritDoc}
     *
     * @see emds.epi.decl.server.processengine.monitor.ProcessExecutionHandler#updateProcessExecution(java.lang.String,
     *      long)
     */
    @Override
    public void updateProcessExecution(String modell, long duration) {
        // QName.valueOf parses the string in its {namespace}local form before the reference is
        // built.
        Reference<ProcessModell> modellRef = ReferenceFactory.createReferenceFromQName(QName.valueOf(modell),
                ProcessModell.class);
        synchronized (this.processData) {
            // Holding the map lock across lookup and update keeps deleteProcessExecutionData from
            // removing the entry between the two steps.
            ProcessExecutionDataImpl data = this.getOrCreate(modellRef);
            data.updateProcessExecution(duration);
        }
    }

    public void addExecutionDataAfterError(ProcessExecutionData data) {
        Reference<ProcessModell> modellRef = ReferenceFactory.createReferenceFromQName(
                QName.valueOf(data.getProcessModelID()), ProcessModell.class);
        synchronized (this.processData) {
            ProcessExecutionDataImpl dataImpl = this.getOrCreate(modellRef);
            dataImpl.addExecutionDataAfterError(data);
        }
    }

    public List<ProcessExecutionData> getListOfDirtyData() {
        List<ProcessExecutionData> result = new ArrayList<>();
        Map<Reference<ProcessModell>, ProcessExecutionDataImpl> copyMap;
        synchronized (this.processData) {
            // The map is copied so that entries can be reset without holding the map lock; the
            // entries stay in the map afterwards with zeroed counters.
            copyMap = new HashMap<>(this.processData);
        }
        for (ProcessExecutionDataImpl entry : copyMap.values()) {
            if (entry.isDirty()) {
                // Reading and resetting happen in one synchronized call on the entry, so a run
                // arriving after the isDirty check is still included in this snapshot rather than
                // lost.
                result.add(entry.getExecutionDataAndResetDirty());
            }
        }
        return result;
    }

    public ProcessExecutionDataImpl getOrCreate(Reference<ProcessModell> processModell) {
        ProcessExecutionDataImpl impl;
        synchronized (this.processData) {
            // Check and insert share one lock, so two threads asking for the same model get the
            // same entry; callers that already hold this lock may re-enter it because Java
            // monitors are reentrant.
            if (!this.processData.containsKey(processModell)) {
                ProcessExecutionDataImpl data = new ProcessExecutionDataImpl(processModell);
                this.processData.put(processModell, data);
            }
            impl = this.processData.get(processModell);
        }
        return impl;
    }

    /**
     * collects the current data of all process modells of the given scenario
     *
     * @throws EpiBaseException
     */
    public List<ProcessExecutionData> getProcessExecutionData(ScenarioIdentifier scenarioID) throws EpiBaseException {
        List<ProcessExecutionData> result = new ArrayList<>();
        Map<Reference<ProcessModell>, ProcessExecutionDataImpl> copyMap;
        synchronized (this.processData) {
            copyMap = new HashMap<>(this.processData);
        }
        for (ProcessExecutionDataImpl entry : copyMap.values()) {
            // Selects entries by comparing the scenario ID stored in each model reference with the
            // identifier's scenario; getPlainData leaves counters and the dirty flag untouched.
            if (entry.getProcessModell().getProcessScenarioID().equals(scenarioID.getScenario())) {
                result.add(entry.getPlainData());
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param data
     * @throws EpiBaseException
     * @see emds.epi.decl.server.processengine.monitor.ProcessExecutionHandler#deleteProcessExecutionData(java.util.List
     *      )
     */
    @Override
    public void deleteProcessExecutionData(List<ProcessExecutionData> data) throws EpiBaseException {
        synchronized (this.processData) {
            for (ProcessExecutionData entry : data) {
                Reference<ProcessModell> modellRef = ReferenceFactory.createReferenceFromQName(QName.valueOf(entry
                        .getProcessModelID()), ProcessModell.class);
                // Entries are removed by model ID alone; IDs without an entry leave the map
                // unchanged.
                this.processData.remove(modellRef);
            }
        }
    }

    /**
     * delete all continous data
     *
     * {@inheritDoc}
     *
     * @param processScenario
     * @throws EpiBaseException
     * @see emds.epi.decl.server.processengine.monitor.ProcessExecutionHandler#onUndeployScenario(java.lang.String)
     */
    @Override
    public void onUndeployScenario(final String processScenario) throws EpiBaseException {
        // memory-cleanup
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            public void close() {
                // only once the transaction has been committed
                if (getProtocollState() == STATE_COMMITTED) {
                    synchronized (ProcessExecutionHandlerImpl.this.processData) {
                        // Keys are iterated from a copy, because removing from the map while
                        // iterating its own key set would throw ConcurrentModificationException.
                        Map<Reference<ProcessModell>, ProcessExecutionDataImpl> copyMap = new HashMap<>(
                                ProcessExecutionHandlerImpl.this.processData);
                        for (Reference<ProcessModell> entry : copyMap.keySet()) {
                            if (entry.getProcessScenarioID().equals(processScenario)) {
                                // Entries of other scenarios are kept; a match compares the
                                // reference's scenario ID with the undeployed scenario string.
                                ProcessExecutionHandlerImpl.this.processData.remove(entry);
                            }
                        }
                    }
                }
            }

        });
    }

}
