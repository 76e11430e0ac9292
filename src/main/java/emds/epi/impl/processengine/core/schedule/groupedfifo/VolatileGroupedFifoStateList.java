/*
 * Keeps the grouped FIFO queue in memory as a list of entries in commit order, with no
 * persistence. Adds, removals, unlocks and running-flag changes are registered as transaction
 * members and applied at commit or close. List access in those callbacks, in peek and in the group
 * queries goes through internalLock. peek and canScheduleNext inspect only the first entry of a
 * group, so that entry gates the rest of its group. externalLock lets one transaction at a time
 * own the list through lockIt, until that transaction closes.
 */
package emds.epi.impl.processengine.core.schedule.groupedfifo;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.processengine.LocalVars;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * grouped FIFO state list volatile implementation
 */
public class VolatileGroupedFifoStateList implements GroupedFifoStateList {

    /**
     * The identifier is the key used by findIndexOfElement. isRestartEntry hides the entry from
     * peek and getWaitingGroups.
     */
    private static class ProcessDataMemory {
        private ProcessData processData;

        private boolean isRestartEntry;

        private String processIdentifier;

        public ProcessDataMemory(String processIdentifier, ProcessData processData, boolean isRestartEntry) {
            this.processIdentifier = processIdentifier;
            this.processData = processData;
            this.isRestartEntry = isRestartEntry;
        }
    }

    private List<ProcessDataMemory> processList = new ArrayList<ProcessDataMemory>();

    /**
     * lock to sync access to list that could be concurrently
     * utilized by to transactions e.g. during peek and rollback/commit
     */
    private ReentrantLock internalLock = new ReentrantLock();

    /**
     * lock to declare that this list is used only in one transaction see @lockIt();
     */
    private ReentrantLock externalLock = new ReentrantLock();

    // blocks delivery while the scenario state is changing
    private volatile boolean disableDelivery = false;

    Reference<?> modell;

    /**
     * noop non persistent
     */
    public void preAllocateScheduleDataOnCreation(String processIdentifier, String processGroup)
            throws EpiBaseException {
        /*noop*/
    }

    /**
     * Queues a placeholder with empty variables, no token, not running and flagged as restart. As
     * the head of its group it makes peek return null. It stays until unlockPreparedProcess
     * replaces its data or releaseRestartInformation removes it. Like every add, it appears only
     * after commit.
     */
    public void preAllocateScheduleDataOnRestart(String processIdentifier, String processGroup)
            throws EpiBaseException {

        /*just lock it to prevent next without removing last 'locked' information*/
        ProcessData processData = new ProcessData(new LocalVars(), null,
                System.currentTimeMillis(),
                false, false, BaseNodeData.getNodeId(), processGroup);
        intAdd(processIdentifier, processData, true);
    }

    /**
     * The flags are set at once under internalLock; the registered rollback clears them
     * again, which also clears flags that were set before this call.
     */
    public void preparedProcessForRestart(final boolean executeImmediately) throws EpiBaseException {
        markRestartEntries(true);
        RuntimeContext runtimeContext = RuntimeContext.obtainContext();
        runtimeContext.registerMember(new TransactionAdapter() {
            public void rollback() {
                // remove restart signal from list
                markRestartEntries(false);
            }
        });
    }

    /**
     * Sets the given flag on every entry, whatever its group or process.
     */
    private void markRestartEntries(boolean isRestartEntry) {
        internalLock.lock();
        try {
            for (ProcessDataMemory entry : processList) {
                entry.isRestartEntry = isRestartEntry;
            }
        } finally {
            internalLock.unlock();
        }
    }

    public void releaseRestartInformation(final String processReference) throws EpiBaseException {
        RuntimeContext runtimeContext = RuntimeContext.obtainContext();
        runtimeContext.registerMember(new TransactionAdapter() {
            public void close() {
                // Removal happens only on commit, and only the first entry whose identifier
                // matches; other outcomes leave the list unchanged.
                if (getProtocollState() == STATE_COMMITTED) {
                    int index = 0;
                    internalLock.lock();
                    try {
                        index = findIndexOfElement(processReference);
                        if (index >= 0) {
                            processList.remove(index);
                        }
                    } finally {
                        internalLock.unlock();
                    }
                }
            }
        });
    }

    public void unlockPreparedProcess(final ProcessData processData) throws EpiBaseException {
        RuntimeContext runtimeContext = RuntimeContext.obtainContext();
        runtimeContext.registerMember(new TransactionAdapter() {
            public void close() {
                if (getProtocollState() == STATE_COMMITTED) {
                    int index = 0;
                    internalLock.lock();
                    try {
                        // The entry is looked up by the token's process identifier. Replacing its
                        // data and clearing the flag makes it deliverable again by peek; if no
                        // entry matches, nothing changes.
                        index = findIndexOfElement(processData.getTokenReference().getProcessReference());
                        if (index >= 0) {
                            processList.get(index).processData = processData;
                            processList.get(index).isRestartEntry = false;
                        }
                    } finally {
                        internalLock.unlock();
                    }
                }
            }
        });
    }

    @Override
    public boolean canScheduleNext(String groupName) {
        internalLock.lock();
        try {
            // Only the group's first entry decides. For group A, the list [A running, A waiting]
            // gives false, [A waiting] gives true, and no A entry at all gives true.
            for (ProcessDataMemory entry : this.processList) {
                if (entry.processData.getProcessGroup().equals(groupName)) {
                    // process is running we must wait for end
                    if (entry.processData.isRunning()) {
                        return false;
                    }
                    // process is not running we have next in queue
                    return true;
                }
            }
        } finally {
            internalLock.unlock();
        }
        // nothing found in list we can start a new
        return true;
    }

    @Override
    public QualityOfService getQualityOfService() {
        return QualityOfService.VOLATILE;
    }

    @Override
    public void add(ProcessData processData) {
        intAdd(processData.getTokenReference().getProcessReference().getProcessIdentifier(),
                processData, false);
    }

    /**
     * The entry is appended only when the transaction commits, so a rolled-back add leaves no
     * trace. A committing transaction does not see its own add through peek before close.
     */
    public void intAdd(final String processIdentifier, final ProcessData processData, final boolean isRestart) {

        RuntimeContext runtimeContext = RuntimeContext.obtainContext();
        runtimeContext.registerMember(new TransactionAdapter() {
            public void close() {
                if (getProtocollState() == STATE_COMMITTED) {
                    internalLock.lock();
                    processList.add(new ProcessDataMemory(processIdentifier, processData, isRestart));
                    internalLock.unlock();
                }
            }
        });
    }

    @Override
    public ProcessData peek(String groupName) {
        try {
            internalLock.lock();
            // While a scenario state change is in progress, every group yields nothing.
            if (disableDelivery) {
                // swith to loading stop all delivery during deployent
                return null;
            }
            if (processList.isEmpty()) {
                return null;
            }
            ProcessDataMemory memData = null;

            // The first match is the group's FIFO head. A restart-flagged head blocks the whole
            // group, even if later entries are ready.
            for (ProcessDataMemory memory : processList) {
                if (memory.processData.getProcessGroup().equals(groupName)) {
                    memData = memory;
                    break;
                }
            }
            if (memData == null) {
                return null;
            }
            if (memData.isRestartEntry) {
                // should be restarted but not yet drained outside in
                return null;
            }
            // Returns the stored instance itself, which switchToRunning later mutates.
            return memData.processData;
        } finally {
            internalLock.unlock();
        }
    }

    private int findIndexOfElement(final ProcessReference processReference) {
        return findIndexOfElement(processReference.getProcessIdentifier());
    }
    /**
     * Linear search by identifier that returns the first match or -1; the callers in this class
     * hold internalLock around it.
     */
    private int findIndexOfElement(final String processReference) {
        for (int i = 0; i < processList.size(); i++) {
            final String innerProcess = processList.get(i).processIdentifier;
            if (innerProcess.equals(processReference)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void releaseProcess(final ProcessReference processReference, String processGroup) {

        RuntimeContext runtimeContext = RuntimeContext.obtainContext();
        runtimeContext.registerMember(new TransactionAdapter() {
            public void close() {
                if (getProtocollState() == STATE_COMMITTED) {
                    internalLock.lock();

                    try {
                        final int i = findIndexOfElement(processReference);
                        if (i >= 0) {
                            processList.remove(i);
                        }
                    } finally {
                        internalLock.unlock();
                    }
                }
            }
        });
    }

    @Override
    public int size() {
        // Counts every entry, including restart placeholders and running processes.
        return processList.size();
    }

    @Override
    public void switchToRunning(final ProcessData processToStart) {
        RuntimeContext runtimeContext = RuntimeContext.obtainContext();
        runtimeContext.registerMember(new TransactionAdapter() {
            // The running flag flips only at commit. Until then, canScheduleNext still treats this
            // head as not running, and a rollback resets the flag to false.
            public void commit() throws EpiBaseException {
                processToStart.setRunning(true);
            }

            public void rollback() {
                processToStart.setRunning(false);
            }
        });
    }

    @Override
    public void init(ProcessModell processModell) {
        this.modell = processModell.getReference();
    }

    @Override
    public void freeAll(boolean isReDeploy) throws EpiBaseException {

    }

	@Override
	public void lockIt() throws EpiBaseException {
        // Blocks until the transaction that holds the lock closes. Each call registers its own
        // unlock, so repeated calls on the same thread stay balanced.
        externalLock.lock();
        // release the lock when the transaction closes
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            public void close() {
                    externalLock.unlock();
                }
            });
    }
	
    /**
     * true if undeploy wants to block delivery
     */
    private boolean isDeliveryPaused(String operation) {
        // Only these three operation strings pause delivery; any other value leaves delivery
        // untouched.
        return "OPERATION_DACTIVATE".equals(operation)
                || "OPERATION_UNDEPLOY".equals(operation)
                || "OPERATION_REPLOY".equals(operation);
    }

    /**
     * 
     * pauses delivery until the transaction closes if the operation requires it
     * @param operation   undeployment operation to probe whether or to disable delivery
     */
    @Override
    public void onScenarioStateChange(String operation) {
        if (isDeliveryPaused(operation)) {
            // block all deliver
            disableDelivery = true;
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
                public void close() {
                    internalLock.lock();
                    // Cleared at close whether the transaction committed or rolled back.
                    disableDelivery = false;
                    internalLock.unlock();
                }
            });

        }
    }

    /**
     * no need to handle this for volatile variant
     */
    @Override
    public void onClusterSwitchOccured(String fromNode) {
    }

    @Override
    public void receivedProcessFromOtherNode(String processIdentifier) throws EpiBaseException {
        // this is a known method but not required for this implementation
    }

    @Override
	public void moveProcessToOtherNode(ProcessData processData) throws EpiBaseException {
        // this is a known method but not required for this implementation
    }

	@Override
	public List<String> getWaitingGroups() {
		// Lists one group name for each waiting entry, so a group can appear more than once.
		// Example: [A running, A waiting, B restart] yields [A], even though canScheduleNext("A")
		// is false because A's head is running.
		List<String> result = new ArrayList<>();
		try {
			internalLock.lock();
            for (ProcessDataMemory memory : processList) {

                /*skip running and restart entries*/
				if (memory.isRestartEntry || memory.processData.isRunning()) {
					continue;
				}
				// waiting process detected
				result.add(memory.processData.getProcessGroup());
			}
			return result;
		} finally {
			internalLock.unlock();
		}
	}
}
