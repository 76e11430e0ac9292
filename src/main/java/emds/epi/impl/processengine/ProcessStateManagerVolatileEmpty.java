/*
 * Implements ProcessStateManager with no stored state at all. Every change method does nothing,
 * and every query answers as if no process existed. Use it where process states need not be
 * tracked.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.message.MessageReference;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessStateManager;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ProcessStateManagerVolatileEmpty implements ProcessStateManager {

    @Override
    public void ignoreFinishSignal(Reference<ProcessModell> processModell) {
    }

    @Override
    public void onProcessStart(ProcessInstance instance, int startEvent, VariableContainer startData, Set<MessageReference> alreadyWritten) throws EpiBaseException {
    }

    @Override
    public List<ProcessRuntimeState> getState(Reference<ProcessModell> processModell, int state, boolean isGlobal,
            long revision) {
        // Returns a new, empty, modifiable list on each call, so callers can iterate without a
        // null check.
        return new ArrayList<ProcessRuntimeState>();
    }

    @Override
    public ProcessRuntimeState getState(String processIndentifier) throws EpiBaseException {
        // Null means no state is known for any identifier.
        return null;
    }
    
    public void deleteAll(Reference<ProcessModell> processModell) {
    }




    @Override
    public void changeStateAll(Reference<ProcessModell> processModell, int oldState, int newState, long revisionCounter) {
    }




    @Override
    public void onProcessFinish(ProcessInstance processInstance) throws EpiBaseException {
    }

    @Override
    public void onUnDeploy(Reference<ProcessModell> processModell) {
    }

    @Override
    public void onProcessRestart(String processIdentifier, boolean createdNewProcessIdentifier) throws EpiBaseException,
            RuntimeException {
    }

    @Override
    public void receivedProcessFromOtherNode(String processIdentifier) throws EpiBaseException {
    }

    @Override
    public void onContainerStartup() throws EpiBaseException {
    }

    @Override
    public long getCurrentRevisionCounter() {
        // Matches the value that ProcessStateManagerVolatile reports before onContainerStartup
        // runs.
        return -1;
    }

    @Override
    public void onReDeploy(Reference<ProcessModell> processModell) throws EpiBaseException {
    }

    public void changeState(String processIdentifier, int newState) throws EpiBaseException, RuntimeException {
    }

    @Override
    public List<ProcessRuntimeState> getState(Reference<ProcessModell> processModell, int state,
            boolean isLocal, long revision, int fetchSize) throws EpiBaseException, RuntimeException {
        // Unlike the four-argument getState, this returns null instead of an empty list, so
        // callers must check for null.
        return null;
    }

    @Override
    public void incrementRevisionCounter() throws EpiBaseException {
    }

    @Override
    public boolean isPersistent() {
        // Reports false, the same as the volatile manager.
        return false;
    }

}
