package emds.epi.impl.processengine.core;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.ProcessReference;

/**
 * Per-model queue of processes waiting to be started; FifoProcessSchedule creates one per model
 * and calls init once before use.
 */
public interface FifoStateList
{

    /**
     * Called once after creation
     */
    public abstract void init(ProcessModell model) throws EpiBaseException;

    public abstract int size() throws EpiBaseException;

    public abstract void preparedProcessForRestart(boolean executeImmediately) throws EpiBaseException;

    public abstract void releaseRestartInformation(String processReference) throws EpiBaseException;

    public abstract void unlockPreparedProcess(ProcessData processData) throws EpiBaseException;

    /**
     * Peek for the next process.
     * 
     * @return the next process to schedule
     */
    public abstract ProcessData peek() throws EpiBaseException;

    public abstract void add(ProcessData processData) throws EpiBaseException;

    /**
     * Inserts a place holder for this process.
     */
    public abstract void preAllocateScheduleDataOnCreation(String processIdentifier) throws EpiBaseException;

    public abstract void preAllocateScheduleDataOnRestart(String processIdentifier) throws EpiBaseException;

    /**
     * Process was scheduled and is RUNNING.
     */
    public abstract void switchToRunning(ProcessData processToStart) throws EpiBaseException;

    /**
     * Removes the process from the processlist.
     */
    public abstract void releaseProcess(ProcessReference processReference) throws EpiBaseException;

    public abstract void freeAll(boolean isReDeploy) throws EpiBaseException;

    /**
     * Called before canScheduleNext and peek when scheduling, inside the scheduling transaction.
     */
    public abstract void lockIt() throws EpiBaseException;

    public abstract boolean canScheduleNext() throws EpiBaseException;

    /**
     * @return the quality of service used when scheduling new processes
     */
    public abstract QualityOfService getQualityOfService();

    public abstract void onScenarioStateChange(String operation) throws EpiBaseException;

    public abstract void onClusterSwitchOccured(String fromNode) throws EpiBaseException, RuntimeException;

    public abstract void receivedProcessFromOtherNode(String processIdentifier) throws EpiBaseException;
    
    /**
     * Called after a process was successfully distributed to another node; it must no longer be
     * started here.
     */
    public abstract void moveProcessToOtherNode(ProcessData processData) throws EpiBaseException;

}
