package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.VariableContainer;

/**
 * Scheduling hooks that the process engine calls per process model across the instance lifecycle,
 * startup and shutdown, undeployment, scenario state changes and cluster switches.
 */
public abstract interface ProcessScheduleStrategy {
	public abstract void initialize(Reference<ProcessModell> modelReference) throws EpiBaseException;

	public abstract void prepareSchedule(Reference<ProcessModell> modelReference, boolean flag) throws EpiBaseException;

	/**
	 * Releases a schedule reserved by prepareSchedule for the given process.
	 */
	public abstract void releasePreparedSchedule(Reference<ProcessModell> modelReference, String processId) throws EpiBaseException;

	public abstract void preAquireScheduleOnCreation(Reference<ProcessModell> modelReference, String firstId, String secondId) throws EpiBaseException;

	public abstract void preAquireScheduleOnRestart(Reference<ProcessModell> modelReference, String firstId, String secondId) throws EpiBaseException;

	/**
	 * The number and the three flags are passed through as the engine supplies them.
	 */
	public abstract void scheduleOnCreation(ProcessInstance process, VariableContainer variables, int number, boolean firstFlag, boolean secondFlag, boolean thirdFlag) throws EpiBaseException;

	public abstract void scheduleOnFinish(ProcessInstance process) throws EpiBaseException;

	public abstract void onStartup();

	public abstract void onShutdown();
	
        public abstract int getBlockedSize() throws EpiBaseException;
        
        /**
         * The flag says whether the model was deployed on this cluster, so cluster-local
         * scheduling state can be cleaned up only where it exists.
         */
        public abstract void onUndeploy(ProcessModell model, boolean isDeployedOnThisCluster) throws EpiBaseException;

	public abstract void onScenarioStateChange(String state, Reference<ProcessModell> modelReference) throws EpiBaseException;

	public abstract void onClusterSwitch(String clusterName) throws EpiBaseException;

	public abstract void onLocalClusterSwitch() throws EpiBaseException;

	public abstract void receivedProcessFromOtherNode(ProcessInstance process) throws EpiBaseException;
	
	/**
	 * Resets all scheduling state for the model and reinitialises it. Failures are reported as
	 * TechnicalException only.
	 */
	public abstract void reInitAndResetAll(Reference<ProcessModell> modelReference) throws TechnicalException;
}
