/*
 * Declares the callbacks a process scheduling strategy must implement, keyed by process model
 * reference. The callbacks cover per-model setup and reset, preparing, pre-acquiring and releasing
 * schedules, and scheduling at process creation and finish. The rest cover engine startup and
 * shutdown, undeploy, scenario state changes, cluster node switches and processes received from
 * another node. Most methods may throw EpiBaseException; the lifecycle hooks declare no checked
 * exception.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.VariableContainer;

public abstract interface ProcessScheduleStrategy {
	public abstract void initialize(Reference<ProcessModell> modelReference) throws EpiBaseException;

	public abstract void prepareSchedule(Reference<ProcessModell> modelReference, boolean executeImmediately) throws EpiBaseException;

	public abstract void releasePreparedSchedule(Reference<ProcessModell> modelReference, String processReference) throws EpiBaseException;

	/**
	 * Creation and restart pre-acquire take the same model reference, process identifier and
	 * group, differing only in the situation named.
	 */
	public abstract void preAquireScheduleOnCreation(Reference<ProcessModell> modelReference, String processIdentifier, String group) throws EpiBaseException;

	public abstract void preAquireScheduleOnRestart(Reference<ProcessModell> modelReference, String processIdentifier, String group) throws EpiBaseException;

	public abstract void scheduleOnCreation(ProcessInstance process, VariableContainer variables, int clusterMode, boolean canDistribute, boolean isClusterRestart, boolean isSchedulingPrepared) throws EpiBaseException;

	public abstract void scheduleOnFinish(ProcessInstance process) throws EpiBaseException;

	public abstract void onStartup();

	public abstract void onShutdown();
	
        public abstract int getBlockedSize() throws EpiBaseException;
        
        /**
         * isReDeploy is true when the model is undeployed to be deployed again.
         */
        public abstract void onUndeploy(ProcessModell model, boolean isReDeploy) throws EpiBaseException;

	public abstract void onScenarioStateChange(String operation, Reference<ProcessModell> modelReference) throws EpiBaseException;

	public abstract void onClusterSwitch(String fromNode) throws EpiBaseException;

	public abstract void onLocalClusterSwitch() throws EpiBaseException;

	public abstract void receivedProcessFromOtherNode(ProcessInstance process) throws EpiBaseException;
	
	/**
	 * Unlike the other model-level methods, this declares only TechnicalException, so
	 * implementations cannot throw other EpiBaseException subtypes from it.
	 */
	public abstract void reInitAndResetAll(Reference<ProcessModell> modelReference) throws TechnicalException;
}
