package emds.epi.impl.processengine.core.schedule.groupedfifo;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.ProcessReference;

import java.util.List;

/**
 * Contract for the per-model list that orders processes first in, first out within each named
 * group; at most one entry per group is delivered while an earlier one is still running.
 */
public interface GroupedFifoStateList {
    /**
     * initializes the list for the given process model
     * 
     * @throws EpiBaseException
     */
    public void init(final ProcessModell processModell) throws EpiBaseException;

    /**
     * handler response for size informatiins
     */
    public int size() throws EpiBaseException;

    /**
     * handler response marking already executing entries as waiting
     */
    public void preparedProcessForRestart(boolean executeImmediately) throws EpiBaseException;

    /**
     * release restart information
     */
    public void releaseRestartInformation(String processReference) throws EpiBaseException;

    /**
     * unlock prepared process
     */
    public void unlockPreparedProcess(final ProcessData processData) throws EpiBaseException;

    /**
     * gets the next process data of the given group
     */
    public ProcessData peek(String groupName) throws EpiBaseException;

    /**
     * add process to stack
     */
    public void add(ProcessData processData) throws EpiBaseException;

    /**
     * pre allocate informations on creation of a process allocate persistent infos
     */
    public void preAllocateScheduleDataOnCreation(String processIdentifier, String processGroup)
            throws EpiBaseException;

    /**
     * pre allocate information for restart (no switch to running after pre allocation)
     */
    public void preAllocateScheduleDataOnRestart(String processIdentifier, String processGroup)
            throws EpiBaseException;

    /**
     * switch the state of a process data from runnable to running and make the states persistent
     *
     * @param processToStart
     *            process data to sign as running
     */
    public void switchToRunning(final ProcessData processToStart) throws EpiBaseException;

    /**
     * releases a process and removes it from deliver/process flag
     */
    public void releaseProcess(final ProcessReference processReference, String processGroup) throws EpiBaseException;

    /**
     * invalidates this impl element
     */
    public void freeAll(boolean isReDeploy) throws EpiBaseException;

    /**
     * lock fifo for this transaction
     */
    public void lockIt() throws EpiBaseException;

    /**
     * true even if next is empty but no process is already running
     */
    public boolean canScheduleNext(String groupName) throws EpiBaseException;

    /**
     * which qos does this implementation use
     */
    public QualityOfService getQualityOfService();

    /**
     * processing if a process state has changed and maybe we need to pause
     */
    public void onScenarioStateChange(String operation) throws EpiBaseException;

    /**
     * event if cluster switch has been occured
     */
    public void onClusterSwitchOccured(String fromNode) throws EpiBaseException, RuntimeException;

    /**
     * process was received from an other node
     */
    public void receivedProcessFromOtherNode(String processIdentifier) throws EpiBaseException;

    /**
     * push persistent process informations to other node
     */
    public void moveProcessToOtherNode(ProcessData processData) throws EpiBaseException;

    /**
     * returns waiting scheduling groups for next execution
     */
    public List<String> getWaitingGroups() throws EpiBaseException;

}
