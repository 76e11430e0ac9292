/*
 * A service QName is matched against a stored namespace and local name, either of which may be the
 * wildcard.
 */
package emds.epi.decl.service;

import javax.xml.namespace.QName;

/**
 * Endpoint that addresses a service by its namespace and name; "*" stands for any value.
 */
public class DynamicOrchestraEndpoint implements DynamicEndpoint {

	private static final long serialVersionUID = 1L;

	public static final String WILDCARD = "*";

	private final String serviceNamespace;

	private final String serviceName;


	public DynamicOrchestraEndpoint(String serviceNamespace, String serviceName) {
		this.serviceNamespace = serviceNamespace;
		this.serviceName = serviceName;
	}


	@Override
	public boolean matches(QName service) {
		// Both parts must match, and neither stored part may be null. For example, "urn:a" with
		// "*" matches {urn:a}Order but not {urn:b}Order.
		return (WILDCARD.equals(serviceNamespace) || serviceNamespace.equals(service.getNamespaceURI()))
				&& (WILDCARD.equals(serviceName) || serviceName.equals(service.getLocalPart()));
	}


	@Override
	public String toString() {
		return "{" + serviceNamespace + "}" + serviceName;
	}
}
