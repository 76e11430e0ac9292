package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.VariableContainer;

/**
 * Client of an external (not channel based) service.
 */
public interface ExternalService {

	/**
	 * Calls the interface asynchronously; the result or failure goes to the handler.
	 */
	void submit(String interfaceName, VariableContainer request, EndOfOperationHandler handler,
			boolean optimizeForMassData) throws EpiBaseException;
}
