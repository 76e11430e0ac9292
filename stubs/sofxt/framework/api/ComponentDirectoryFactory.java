// Stand-in for the maker's component framework (outside code that cannot be had): the component directory, filled from the server configuration.
package sofxt.framework.api;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.util.ClassLoaderHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Directory of the components of the server. It is the service "ComponentDirectory" of the server
 * configuration, with one child element per component:
 * &lt;component name="SyslogClient" package="syslog-client" class="..."&gt;...&lt;/component&gt;;
 * the component is created from its class and, when configurable, handed its element.
 */
public class ComponentDirectoryFactory implements Service {

	public static final String NAME = "ComponentDirectory";

	private static final String ELEMENT_COMPONENT = "component";

	private final Map<String, Object> components = new LinkedHashMap<>();

	private final List<ComponentInstanceInfo> instances = new ArrayList<>();


	/**
	 * Returns the directory of the server; an empty one when the server configures none.
	 */
	public static ComponentDirectoryFactory getInstance() {
		ComponentDirectoryFactory directory = ServiceRegistry.getServiceInstance(NAME, ComponentDirectoryFactory.class);
		return directory != null ? directory : new ComponentDirectoryFactory();
	}


	@Override
	public synchronized void loadConfiguration(ConfigurationElement element) throws Exception {
		for (ConfigurationElement componentElement : element.getChildElements(ELEMENT_COMPONENT)) {
			String name = componentElement.getAttribute("name");
			String applicationPackage = componentElement.getAttribute("package");
			components.put(applicationPackage + "." + name, ClassLoaderHelper.loadClassFromConfiguration(componentElement));
			instances.add(new ComponentInstanceInfo() {

				@Override
				public String getComponentName() {
					return name;
				}


				@Override
				public String getOwningApplicationPackage() {
					return applicationPackage;
				}
			});
		}
	}


	@Override
	public synchronized void releaseService() {
		for (Object component : components.values()) {
			if (component instanceof Service) {
				((Service) component).releaseService();
			}
		}
		components.clear();
		instances.clear();
	}


	public synchronized List<ComponentInstanceInfo> getComponentInstances() {
		return new ArrayList<>(instances);
	}


	/**
	 * Returns the component reached as "&lt;package&gt;.&lt;component name&gt;", or null when there
	 * is none of that type.
	 */
	public synchronized <T> T getComponent(String serviceName, Class<T> type) {
		Object component = components.get(serviceName);
		return type.isInstance(component) ? type.cast(component) : null;
	}
}
