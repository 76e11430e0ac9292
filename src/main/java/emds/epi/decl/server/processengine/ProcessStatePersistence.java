package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;

/**
 * Stores the runtime settings ({@link ProcessMode}) of deployed process models.
 */
public interface ProcessStatePersistence {

	/**
	 * Stores the settings under the model reference; loadProcessState returns null when nothing is
	 * stored.
	 */
	void storeRuntimeState(Reference<ProcessModell> processModell, ProcessMode processState) throws EpiBaseException;

	void deleteRuntimeState(Reference<ProcessModell> processModell) throws EpiBaseException;

	/** @return the stored settings of the model, or null */
	ProcessMode loadProcessState(Reference<ProcessModell> processModell) throws EpiBaseException;
}
