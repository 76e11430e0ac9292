package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Told by the engine when the process it asked for has been created.
 */
public interface ProcessCreationHandler {

	/** Called after the instance and its root token exist, before the process runs. */
	void onProcessCeration(ProcessInstance processInstance, ProcessToken rootToken) throws EpiBaseException;

	/** @return the priority of the new process, given the model's default priority */
	int getDerivedPriority(int defaultPriority);
}
