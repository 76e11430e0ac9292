package emds.epi.decl.server.esb;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.service.DynamicEndpoint;

/**
 * Calls the operations of a service declaration through one of its ports.
 */
public interface ClientProxy {

	/** The name of the port; "Anonymous" when the service is addressed by name only. */
	String getPortName();

	/**
	 * Calls the operation asynchronously; the result or failure goes to the handler.
	 *
	 * @param endpoint  chooses the service implementation, or null
	 * @param initiator the element that calls
	 */
	void submitMethod(String operation, VariableContainer request, EndOfOperationHandler handler,
			boolean optimizeForMassData, DynamicEndpoint endpoint, OrchestraLink initiator) throws EpiBaseException;
}
