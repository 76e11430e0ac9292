/*
 * Pairs a signal header with its parameter variables as one serializable value; both references
 * are stored as passed, so later changes to the signal or container show through the getters.
 */
package emds.epi.decl.server.esb;

import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;

/**
 * A signal published on the service bus together with its parameters.
 */
public class ServiceEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ServiceSignal serviceSignal;
	private final VariableContainer parameters;

	public ServiceEvent(ServiceSignal serviceSignal, VariableContainer parameters) {
		this.serviceSignal = serviceSignal;
		this.parameters = parameters;
	}

	public ServiceSignal getServiceSignal() {
		return serviceSignal;
	}

	public VariableContainer getParameters() {
		return parameters;
	}
}
