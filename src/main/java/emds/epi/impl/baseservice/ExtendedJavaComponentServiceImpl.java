package emds.epi.impl.baseservice;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ExtendedJavaComponentService;
import emds.epi.decl.server.baseservices.Service;

/**
 * The host of Java components that keep state per global session. This server hosts no such
 * components, so a session holds no component state and releasing it has nothing to free.
 */
public class ExtendedJavaComponentServiceImpl implements ExtendedJavaComponentService, Service {

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) {
	}

	@Override
	public void releaseSession(String sessionIdentifier) {
	}

	@Override
	public void releaseService() {
	}
}
