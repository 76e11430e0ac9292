package emds.epi.decl.server.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;

/**
 * Decides what happens to the interrupted processes of a model when it is activated or the server
 * starts.
 */
public interface RecoveryStrategy {

	/**
	 * Handles the interrupted processes of the model when the model is activated.
	 */
	void onActivation(ProcessStateManager stateManager, Reference<ProcessModell> processModell, QualityOfService qos,
			boolean isPersistent, boolean isFifo) throws EpiBaseException;

	/**
	 * Makes the same decision, but at server startup instead of on activation.
	 */
	void onServerStartup(ProcessStateManager stateManager, Reference<ProcessModell> processModell,
			QualityOfService qualityOfService, boolean isPersistent, boolean isFifo) throws EpiBaseException;
}
