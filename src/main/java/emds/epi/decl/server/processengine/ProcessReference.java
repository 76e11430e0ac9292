package emds.epi.decl.server.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Handle to a process instance that can be kept and passed on without holding the instance.
 */
public interface ProcessReference {

	String getProcessIdentifier();

	/** @return the referenced instance, loaded through the engine */
	ProcessInstance getProcessInstance() throws EpiBaseException;

	/**
	 * Kept in the reference so that the quality of service is known without loading the instance.
	 */
	QualityOfService getQualityOfService();

	boolean isVolatile();

	int getPriority();

	/** @return time at which the reference was taken */
	long getReferenceTime();
}
