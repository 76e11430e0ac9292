package emds.epi.impl.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;

/**
 * The entry of a service provider operation ("{ns}Provider#Operation<id>"), through which the
 * process started by a service call answers it at its end: the response goes to the caller's
 * EndOfOperationHandler (the context object of the call).
 */
public class ServiceOperationChannel implements InboundChannel {

	/**
	 * Nothing to keep: the events of a service call are queued by the caller (the service bus).
	 */
	public void setRequiredQOS(ChannelQOSLevel qosLevel) throws EpiBaseException {
	}

	public void onResponseMessage(ProcessSignal processSignal, VariableContainer response, Serializable contextObject)
			throws EpiBaseException {
		// A response whose context object is not an EndOfOperationHandler is dropped.
		if (contextObject instanceof EndOfOperationHandler) {
			EndOfOperationHandler handler = (EndOfOperationHandler) contextObject;
			// Only SUCESS counts as completion. Every other signal type reports the operation as
			// failed, along with the response.
			if (processSignal.getSignalType() == ProcessSignalType.SUCESS) {
				handler.operationCompleted(response);
			}
			else {
				handler.operationFailed(response);
			}
		}
	}
}
