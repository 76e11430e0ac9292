package emds.epi.decl.server.baseservices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Static registry of the services of this server, each registered under its name (for example
 * "ProcessEngine", "QueueEngine", "DatabaseService").
 */
public class ServiceRegistry {
	/**
	 * Services are registered at fine level under the "emds.epi" logger.
	 */
	private static Logger logger = Logger.getLogger("emds.epi");

	private static final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

	/** the names of the services in the order they were first registered (the start order) */
	private static final CopyOnWriteArrayList<String> names = new CopyOnWriteArrayList<String>();


	private ServiceRegistry() {
	}


	/**
	 * Registers a service under the given name; a service registered earlier under the same name
	 * is replaced.
	 */
	public static void registerService(String name, Object service) {
		// A null service throws NullPointerException here, before anything is stored.
		// ConcurrentHashMap also rejects a null name.
		logger.fine("Registering service " + name + ": " + service.getClass().getName());
		services.put(name, service);
		// addIfAbsent leaves a replaced service at its first position, so a replacement never
		// changes the start order.
		names.addIfAbsent(name);
	}


	/**
	 * Removes the service registered under the given name (the server does so when it stops).
	 */
	public static void unregisterService(String name) {
		// The name goes first, so getServices stops listing the service before it leaves the map.
		names.remove(name);
		services.remove(name);
	}


	/**
	 * Returns the registered services in the order they were first registered, which is the start
	 * order of the server.
	 */
	public static List<Object> getServices() {
		// A new list on each call, so changing it leaves the registry unchanged.
		List<Object> result = new ArrayList<Object>();
		for (String name : names) {
			Object service = services.get(name);
			// The two collections are updated one after the other, not together, so a listed name
			// may briefly have no service. Such a name is skipped.
			if (service != null) {
				result.add(service);
			}
		}
		return result;
	}


	/**
	 * Returns the service registered under the given name, or null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getServiceInstance(String name, Class<T> type) {
		// The type is not checked. A service of another type fails with ClassCastException only
		// where the caller uses the result.
		return (T) services.get(name);
	}


	/**
	 * Returns the service of the given node. This server runs as a single node, so every node
	 * resolves to the local service.
	 */
	public static <T> T getDistributedService(String node, String name, Class<T> type) {
		// The node is ignored.
		return getServiceInstance(name, type);
	}
}
