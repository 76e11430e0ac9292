package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Master data of the server, such as its node identifier ("runtime.nodeid").
 */
public interface MasterdataService {

	/**
	 * Returns the value of the master data parameter, or null when it is not set.
	 */
	public String getParameterValue(String name);


	/**
	 * Returns the number of process instances one mass operation handles per block.
	 */
	public int getMassOperationBlockSize() throws EpiBaseException;
}
