package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

/**
 * Callback registered on a process instance for one of its life cycle actions, for example to
 * signal the parent process when a sub process ends. It is kept with the stored instance.
 */
public interface ProcessActionHandler extends Serializable {

	/**
	 * @param variables the variables handed back by the process
	 * @param processSignal how the process ended
	 * @param isDeployment true when the action comes from a redeploy or undeploy
	 */
	void onProcessActionOccured(ProcessInstance processInstance, ProcessAction action, VariableContainer variables,
			ProcessSignal processSignal, boolean isDeployment) throws EpiBaseException;

	/** @return true if the handler must be told when the model is redeployed or undeployed */
	boolean isRelevantOnUnOrReDeployment();
}
