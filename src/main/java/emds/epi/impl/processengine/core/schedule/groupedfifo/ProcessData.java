/*
 * Serializable schedule entry holding one process's variables, token reference, schedule time,
 * running and distribute flags, owner node and group name. Besides plain accessors,
 * makeVarsPersistent turns quality-of-service variables into their persistent form. It writes the
 * changed values back into the container and locks them in the message store.
 */
package emds.epi.impl.processengine.core.schedule.groupedfifo;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.QualityOfServiceAdapter;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;

import java.io.Serializable;
import java.util.Map;

/**
 * element holds all informations required by schedule
 */
public class ProcessData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * default name for default process groups
     */
    public static final String DEFAULT_GROUP = "DEFAULT";

    /**
     * Package-private, like the other fields, so the state lists in this package can read them
     * directly.
     */
    VariableContainer processData;

    /**
     * May be null; preAllocateScheduleDataOnRestart builds entries without a token.
     */
    TokenReference tokenReference;

    /**
     * process currently running or delivered for execution
     */
    boolean isRunning = false;

    long scheduleTime;
    boolean canDistribute;
    String ownerNode;
    /**
     * Compared with equals by the state lists, so it must be non-null for entries that reach peek
     * or canScheduleNext.
     */
    String processGroup;

    public ProcessData(final VariableContainer processData, final TokenReference tokenReference,
            final long scheduleTime, final boolean isRunning, final boolean canDistribute, final String ownerNode,
            final String processGroup) {
        this.processData = processData;
        this.tokenReference = tokenReference;
        this.scheduleTime = scheduleTime;
        this.isRunning = isRunning;
        this.canDistribute = canDistribute;
        this.ownerNode = ownerNode;
        this.processGroup = processGroup;
    }

    /**
     * Only values that are QualityOfServiceAdapter instances are touched; all other variables stay
     * as they are.
     */
    public void makeVarsPersistent() throws EpiBaseException {
        final Map<String, Object> props = processData.getProperties();
        final LocalVars vars = new LocalVars();
        for (final String varName : props.keySet()) {
            final Object origValue = props.get(varName);
            Object qosValue = null;
            if (origValue instanceof QualityOfServiceAdapter<?>) {
                final QualityOfServiceAdapter<?> qosAdapter = (QualityOfServiceAdapter<?>) origValue;
                qosValue = qosAdapter.makePersistent();
                // makePersistent returning the same instance means nothing changed, so no
                // write-back and no lock entry is needed.
                if (qosValue == origValue) {
                    continue;
                }
                // set it back to local var if it has changed
                processData.setVariable(varName, qosValue);
                // collect changed value for locking
                vars.setVariable(varName, qosValue);
            }
        }
        // Locking happens only if at least one value changed. An empty container, such as the
        // placeholder built on restart with a null token, skips this step and never dereferences
        // tokenReference.
        if (vars.getProperties().size() > 0) {
            final MessageStore messageStore = (MessageStore) ServiceRegistry
                    .getServiceInstance("MessageStore", MessageStore.class);
            final MessageLock messageLock = messageStore.getMessageLock();
            // The lock is keyed by the process identifier taken from the token reference.
            messageLock.lockVariableContainer(tokenReference.getProcessReference().getProcessIdentifier(),
                    2, vars, null);
        }
    }

    public VariableContainer getProcessData() {
        return processData;
    }

    public TokenReference getTokenReference() {
        return tokenReference;
    }

    public long getScheduleTime() {
        return scheduleTime;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(final boolean isRunning) {
        this.isRunning = isRunning;
    }

    public boolean isCanDistribute() {
        return canDistribute;
    }

    public void setCanDistribute(final boolean canDistribute) {
        this.canDistribute = canDistribute;
    }

    public String getOwnerNode() {
        return ownerNode;
    }

    public void setOwnerNode(final String ownerNode) {
        this.ownerNode = ownerNode;
    }

    /**
     * returns process group name
     */
    public String getProcessGroup() {
        return processGroup;
    }
}
