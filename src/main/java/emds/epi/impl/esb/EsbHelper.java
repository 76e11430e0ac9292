package emds.epi.impl.esb;

import emds.epi.decl.server.esb.ServiceEvent;
import emds.epi.decl.server.processengine.VariableContainer;

import org.slf4j.Logger;

/**
 * Traces the calls of services and the events published on the service bus.
 */
public final class EsbHelper {

	/**
	 * The class holds only static helpers and is never instantiated.
	 */
	private EsbHelper() {
	}

	/**
	 * Traces the publication of a service event.
	 *
	 * @param component the component that publishes
	 */
	public static void logEventCall(Logger logger, String component, String info, ServiceEvent event) {
		// The guard avoids building the message when debug is off.
		if (logger.isDebugEnabled()) {
			logger.debug("{}: publishing service event {} {}", component, event, info);
		}
	}

	/**
	 * Traces the call of a service operation with the variables handed to it.
	 *
	 * @param component the component that calls
	 * @param service   the called service (its qualified name)
	 * @param endpoint  where the call goes to
	 */
	public static void logServiceCall(Logger logger, String component, String info, Object service, String operation,
			String endpoint, VariableContainer variables) {
		if (logger.isDebugEnabled()) {
			// Only the variable names are logged, not their values, and null variables log as
			// null.
			logger.debug("{}: calling {} operation {} at {} with variables {} {}", component, service, operation,
					endpoint, variables != null ? variables.getProperties().keySet() : null, info);
		}
	}
}
