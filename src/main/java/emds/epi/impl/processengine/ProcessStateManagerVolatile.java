/*
 * Keeps process runtime states in memory only, in a TreeSet ordered by getID and guarded by
 * synchronizing on that set. Each change (start, finish, state change, delete, undeploy, restart)
 * is applied at once, and a TransactionAdapter is registered with the current RuntimeContext so
 * that a rollback undoes it. Queries filter the set by model name, state and revision, and return
 * the stored objects rather than copies. The revision counter is -1 until onContainerStartup reads
 * it from the identity service. onProcessStart stamps each new state with the counter's current
 * value.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageReference;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessStateManager;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ProcessStateManagerVolatile implements ProcessStateManager{
    
    /**
     * Every read and write of this set happens inside synchronized(stateList), including in the
     * rollback callbacks. Because a TreeSet treats entries whose comparator returns 0 as equal, a
     * second entry with the same getID value is not added.
     */
    private Set<ProcessRuntimeState> stateList = new TreeSet<ProcessRuntimeState>(DEFAULT_COMPARATER);
    /**
     * Source of the numbers formatted by createIdentifier. It starts at 0 and is only changed
     * inside that synchronized method.
     */
    private long counter = 0;

    
    /**
     * Orders entries by getID alone, so set membership and removal depend on that value and not on
     * state or model.
     */
    private static Comparator<ProcessRuntimeState> DEFAULT_COMPARATER = new Comparator<ProcessRuntimeState>() {
        @Override
        public int compare(ProcessRuntimeState arg0, ProcessRuntimeState arg1) {
            return arg0.getID().compareTo(arg1.getID());
        }
    };
    
    
    /**
     * Builds the key that marks a model as ignoring finish signals. It is shared by
     * ignoreFinishSignal, which writes it, and onProcessFinish, which checks it.
     */
    private String getContextName(Reference<ProcessModell> processModell) {
        return "ProcessStateManager.MODE_"+processModell.getQualifiedName().toString();
    }

    @Override
    public void ignoreFinishSignal(Reference<ProcessModell> processModell) {
        // Stores the marker in the current runtime context. onProcessFinish later looks the key up
        // with containsGlobalContextObject and returns early if it is there.
        RuntimeContext.obtainContext().addContextObject(getContextName(processModell), "ProcessStateManager.MODE");
    }
    
    /**
     * Pads to 18 digits, for example counter 42 becomes "000000000000000042". Identifiers made
     * this way therefore compare as strings in the same order as the counter.
     */
    final DecimalFormat highValue = new DecimalFormat("000000000000000000");

    /**
     * Synchronized because DecimalFormat is not thread-safe and because counter++ must not be lost
     * between threads.
     */
    private synchronized String createIdentifier() {
        return this.highValue.format(this.counter++);
    }

    @Override
    public void onProcessStart(ProcessInstance instance, int startEvent, VariableContainer startData, Set<MessageReference> alreadyWritten) throws EpiBaseException {
        // Stamps the new state with the revision counter in effect at start time. The getState
        // queries later compare this value against their revision bound.
        final ProcessRuntimeState processState = new ProcessRuntimeState(createIdentifier(), startEvent, 0, 
                startData, instance.getProcessIdentifier(), instance.getProcessModell().getQualifiedName().toString(),
                instance.getGlobalTransaction(),instance.isStandalone(), this.revisionCounter,
                instance.getProcessGroup());
        
        // Adding the entry and registering its rollback happen under one lock. A rollback removes
        // exactly this object again.
        synchronized (this.stateList) {
            this.stateList.add(processState);
            
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
                public void rollback() {
                    synchronized (ProcessStateManagerVolatile.this.stateList) {
                        ProcessStateManagerVolatile.this.stateList.remove(processState);
                    }
                }
            });
        }

        // Runs after the state is registered. If locking throws, the added entry stays in place
        // until the transaction's rollback removes it.
        final MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);    
        MessageLock messageLock = messageStore.getMessageLock();
        // Hands the state's event variables and the already-written message references to the
        // message lock under this process identifier.
        messageLock.lockVariableContainer(instance.getProcessIdentifier(), 
                2, processState.getEventVariables(), alreadyWritten);
    }

    @Override
    public List<ProcessRuntimeState> getState(Reference<ProcessModell> processModell, int state, boolean isGlobal, long revision) {
        // Matches entries by the model's qualified name as a string. isGlobal plays no part in the
        // filter.
        String reference = processModell.getQualifiedName().toString(); 
        List<ProcessRuntimeState> result = new ArrayList<ProcessRuntimeState>();
        
        synchronized (this.stateList) {
            for (ProcessRuntimeState entry : this.stateList) {
                if (entry.getProcessModell().equals(reference)) {
                    if (entry.getState() == state) {
                        // Only states stamped at or below the given revision qualify. For example,
                        // with revision 5, entries at revision 3 and 5 match and an entry at 6
                        // does not.
                        if (entry.getRevision() <= revision) {
                            result.add(entry);
                        }
                    }
                }
            }
        }
        // The list holds the live entries, so a caller that changes them changes this manager's
        // state.
        return result;
    }

    @Override
    public ProcessRuntimeState getState(String processIndentifier) throws EpiBaseException {
        // A linear scan on the process reference that returns the first match in ID order, or null
        // when nothing matches.
        synchronized (this.stateList) {
            for (ProcessRuntimeState processState : this.stateList) {
                if (processState.getProcessReference().equals(processIndentifier)) {
                    return processState;
                }
            }
        }
        return null;
    }
    
    public void deleteAll(Reference<ProcessModell> processModell) {
        final List<ProcessRuntimeState> removeList = new ArrayList<ProcessRuntimeState>();
        final String modellIdentifier = processModell.getQualifiedName().toString();
        // Matches are collected first and removed afterwards, so the set is not changed while it
        // is being iterated.
        synchronized (this.stateList) {
            for (ProcessRuntimeState processState : this.stateList) {
                if (processState.getProcessModell().equals(modellIdentifier)) {
                    removeList.add(processState);
                }
            }
            this.stateList.removeAll(removeList);
        }
        
        
        // On rollback, every removed entry is put back.
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            public void rollback() {
                synchronized (ProcessStateManagerVolatile.this.stateList) {
                    ProcessStateManagerVolatile.this.stateList.addAll(removeList);
                }
            }
        });
    }



    @Override
    public void changeStateAll(Reference<ProcessModell> processModell, final int oldState, final int newState, long revisionCounter) {
        final List<ProcessRuntimeState> updateList = new ArrayList<ProcessRuntimeState>();
        String modellIdentifier = processModell.getQualifiedName().toString();
        synchronized (this.stateList) {
            for (ProcessRuntimeState entry : this.stateList) {
                if (entry.getProcessModell().equals(modellIdentifier)) {

                    // Only entries currently in oldState and at or below revisionCounter change.
                    // The rollback can therefore set each updated entry back to oldState exactly.
                    if (entry.getState() == oldState) {
                        if (entry.getRevision() <= revisionCounter) {
                            entry.setState(newState);
                            updateList.add(entry);
                        }
                    }
                }
            }
        }
        
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            public void rollback() {
                synchronized (ProcessStateManagerVolatile.this.stateList) {
                    for (ProcessRuntimeState processState : updateList) {
                        processState.setState(oldState);
                    }
                }
            }
        });
    }




    @Override
    public void onProcessFinish(ProcessInstance processInstance) throws EpiBaseException {
        // When the model has been marked by ignoreFinishSignal, the state is left in place.
        if (RuntimeContext.containsGlobalContextObject(getContextName(processInstance.getProcessModell()))) {
            return;
        }

        final String identifier = processInstance.getProcessIdentifier();
        synchronized (this.stateList) {
            for (ProcessRuntimeState entry : this.stateList) {
                if (entry.getProcessReference().equals(identifier)) {
                    // Only an entry in state 0 is removed. Other states of the same process stay
                    // in the set.
                    if (entry.getState() == 0) {
                        final ProcessRuntimeState processState = entry;
                        // Removing during the for-each is followed directly by return, so the
                        // iterator is never advanced after the change.
                        this.stateList.remove(processState);
                        
                        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
                            public void rollback() {
                                synchronized (ProcessStateManagerVolatile.this.stateList) {
                                    ProcessStateManagerVolatile.this.stateList.add(processState);
                                }
                            }
                        });
                        
                        return;
                    }
                }
            }
        }
    }

    
    @Override
    public void onUnDeploy(Reference<ProcessModell> processModell) {
        // Works the same way as deleteAll: collect under the lock, remove all, and re-add them on
        // rollback.
        final List<ProcessRuntimeState> removeList = new ArrayList<ProcessRuntimeState>();
        final String modellIdentifier = processModell.getQualifiedName().toString();
        synchronized (this.stateList) {
            
            for (ProcessRuntimeState processState : this.stateList) {
                if (processState.getProcessModell().equals(modellIdentifier)) {
                    removeList.add(processState);
                }
            }
            this.stateList.removeAll(removeList);
        }
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            public void rollback() {
                synchronized (ProcessStateManagerVolatile.this.stateList) {
                    ProcessStateManagerVolatile.this.stateList.addAll(removeList);
                }
            }
        });
    }

    @Override
    public void onProcessRestart(String processIdentifier, boolean createdNewProcessIdentifier) throws EpiBaseException,
            RuntimeException {
        // Unknown identifiers are ignored without error.
        ProcessRuntimeState state = getState(processIdentifier);
        if (state == null) {
            return;
        }
        
        final int oldState = state.getState();
        // The state becomes 1 when a new process identifier was created, and 0 otherwise. The
        // previous value is kept for rollback.
        state.setState(createdNewProcessIdentifier ? 1 : 0);
        final ProcessRuntimeState processState = state;
        
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            public void rollback() {
                synchronized (ProcessStateManagerVolatile.this.stateList) {
                    processState.setState(oldState);
                }
            }
        });
    }

    @Override
    public void receivedProcessFromOtherNode(String processIdentifier) throws EpiBaseException {
        // not needed
    }
    
    
    
    
    /**
     * Holds -1 until onContainerStartup sets it. It is volatile so that getCurrentRevisionCounter
     * and onProcessStart see the latest value without locking.
     */
    private volatile long revisionCounter = -1;
    @Override
    public void onContainerStartup() throws EpiBaseException {
        IdentityService identityService = (IdentityService)ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
        IdentifierStrategy identityStrategy = identityService.getStrategy("SEQUENCE");
        // Reads the value for key "V:RECOVERY_REVISION_COUNTER" from the identity service's
        // SEQUENCE strategy. onReDeploy and incrementRevisionCounter call this same method to
        // obtain a new value.
        this.revisionCounter = identityStrategy.getLongIdentifier("V:RECOVERY_REVISION_COUNTER");
    }

    @Override
    public long getCurrentRevisionCounter() {
        return this.revisionCounter;
    }

    @Override
    public void onReDeploy(Reference<ProcessModell> processModell) throws EpiBaseException {
        onContainerStartup();
    }

    /**
     * Sets a single process's state to any value and registers a rollback to the previous one.
     * Does nothing if the identifier is unknown.
     */
    public void changeState(String processIdentifier, int newState) throws EpiBaseException, RuntimeException {
        ProcessRuntimeState state = getState(processIdentifier);
        if (state == null) {
            return;
        }
        final int oldState = state.getState();
        state.setState(newState);
        final ProcessRuntimeState processState = state;
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            public void rollback() {
                synchronized (ProcessStateManagerVolatile.this.stateList) {
                    processState.setState(oldState);
                }
            }
        });
        
    }

    @Override
    public List<ProcessRuntimeState> getState(Reference<ProcessModell> processModell, int state,
            boolean isLocal, long revision, int fetchSize) throws EpiBaseException, RuntimeException {
        
        // Uses the same filter as the four-argument getState. isLocal plays no part in it.
        String reference = processModell.getQualifiedName().toString(); 
        List<ProcessRuntimeState> result = new ArrayList<ProcessRuntimeState>();
        
        synchronized (this.stateList) {
            for (ProcessRuntimeState entry : this.stateList) {
                if (entry.getProcessModell().equals(reference)) {
                    if (entry.getState() == state) {
                        if (entry.getRevision() <= revision) {
                            result.add(entry);
                        }
                    }
                }
                // The size is checked after every examined entry, matching or not. With fetchSize
                // 0 or less the loop stops after the first entry, so at most one entry is
                // returned.
                if (result.size() >= fetchSize) {
                    break;
                }
            }
        }
        return result;
        
    }

    @Override
    public void incrementRevisionCounter() throws EpiBaseException {
        onContainerStartup();
    }

    @Override
    public boolean isPersistent() {
        // Reports false: nothing here survives a restart.
        return false;
    }

}
