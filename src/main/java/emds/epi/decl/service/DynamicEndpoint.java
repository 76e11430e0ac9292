package emds.epi.decl.service;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Endpoint chosen at run time for a service call (variable "ctrl_endpoint").
 */
public interface DynamicEndpoint extends Serializable {

	/**
	 * Returns true when the service with the given qualified name serves this endpoint.
	 */
	boolean matches(QName serviceName);
}
