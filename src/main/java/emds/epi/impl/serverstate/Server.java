package emds.epi.impl.serverstate;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.ProcessDiagrammMonitor;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.epi.impl.util.XMLHelper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Starts the server: reads the server configuration, creates and registers its services, loads
 * their configuration, serves the process diagrams (and the servlets that the &lt;http&gt; element
 * names in its &lt;servlet class=".." path=".."/&gt; children) over HTTP on localhost, starts the
 * services in order (the DeploymentService deploys the scenarios of its folder when it starts) and
 * stops it all in reverse order.
 */
public class Server {
	private static final Logger logger = Logger.getLogger("emds.runtime");

	/** The configuration used when no path is given. */
	public static final String DEFAULT_CONFIGURATION = "server-config.xml";

	/**
	 * Insertion order is the configured order. Services start in it and stop in reverse.
	 */
	private final Map<String, Object> services = new LinkedHashMap<String, Object>();

	private org.eclipse.jetty.server.Server httpServer;

	private Server() {
	}

	/**
	 * Starts the server with the configuration file given as the first argument, else with the
	 * default configuration, and runs until the process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		// Without an argument the configuration is read from the class path.
		InputStream configuration = args.length > 0 ? new FileInputStream(args[0])
				: Server.class.getClassLoader().getResourceAsStream(DEFAULT_CONFIGURATION);
		final Server server = start(configuration);
		// Stops the services when the process ends. Stop does nothing once the services are gone,
		// so an earlier explicit stop does no harm.
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "server-shutdown"));
		// Keeps the main thread alive until the HTTP server ends.
		server.httpServer.join();
	}

	/**
	 * Starts the server in this process with the given configuration and returns when all services
	 * run.
	 */
	public static Server start(InputStream configuration) throws Exception {
		ConfigurationElement root;
		try (InputStream in = configuration) {
			root = new ConfigurationElement(XMLHelper.getDocumentBuilder().parse(in).getDocumentElement());
		}
		Server server = new Server();
		try {
			server.startServices(root);
		} catch (Exception e) {
			// Releases the services registered so far before the failure is passed on.
			server.stop();
			throw e;
		}
		logger.info("Server started with " + server.services.size() + " services");
		return server;
	}

	private void startServices(ConfigurationElement root) throws Exception {
		List<ConfigurationElement> elements = root.getChildElements("service");
		// Every service is created and registered before any loads its configuration, so one may
		// look up another whatever the order of the elements.
		for (ConfigurationElement element : elements) {
			Object service = ClassLoaderHelper.loadClass(element, Object.class).getDeclaredConstructor().newInstance();
			services.put(element.getAttribute("name"), service);
			ServiceRegistry.registerService(element.getAttribute("name"), service);
		}
		for (final ConfigurationElement element : elements) {
			final Object service = services.get(element.getAttribute("name"));
			if (service instanceof Service) {
				RuntimeContext.execute(() -> ((Service) service).loadConfiguration(element));
			}
		}
		// served before the services start, since a deployment may call a service served here
		startHttp(root.getChild("http"));
		final DeploymentManager deploymentManager = new DeploymentManager();
		// Every managed service has finished startupContainer before the first startup runs.
		for (final ManagedService service : managedServices()) {
			RuntimeContext.execute(() -> service.startupContainer(deploymentManager));
		}
		for (final ManagedService service : managedServices()) {
			RuntimeContext.execute(() -> service.startup(deploymentManager));
		}
	}

	private void startHttp(ConfigurationElement http) throws Exception {
		// With port 0 a free port is chosen. getHttpPort reports the port actually bound, e.g.
		// 8080 by default.
		int port = Integer.parseInt(http.getAttribute("port", "8080"));
		String path = http.getAttribute("path", "/diagram");
		// Bound to localhost only, so the pages are not reachable from other hosts.
		httpServer = new org.eclipse.jetty.server.Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(ProcessDiagrammMonitor.class, path);
		for (ConfigurationElement servlet : http.getChildElements("servlet")) {
			context.addServlet(ClassLoaderHelper.loadClass(servlet, HttpServlet.class), servlet.getAttribute("path"));
		}
		httpServer.setHandler(context);
		httpServer.start();
		logger.info("Process diagrams served at http://localhost:" + getHttpPort() + path);
	}

	/**
	 * Returns the port the process diagrams are served on.
	 */
	public int getHttpPort() {
		return ((org.eclipse.jetty.server.ServerConnector) httpServer.getConnectors()[0]).getLocalPort();
	}

	/**
	 * Stops the services in reverse order and releases them.
	 */
	public synchronized void stop() {
		// This check also turns a call after a previous stop, which emptied the map, into a no-op.
		if (services.isEmpty()) {
			return;
		}
		try {
			// Stopped first, so that requests end before the services do.
			if (httpServer != null) {
				httpServer.stop();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to stop the HTTP server", e);
		}
		final DeploymentManager deploymentManager = new DeploymentManager();
		List<ManagedService> reverse = managedServices();
		Collections.reverse(reverse);
		// A failing service is logged and the next one still shuts down. All shutdowns run before
		// any shutdownContainer.
		for (final ManagedService service : reverse) {
			logFailure(RuntimeContext.executeWithoutException(() -> service.shutdown(deploymentManager)), service);
		}
		for (final ManagedService service : reverse) {
			logFailure(RuntimeContext.executeWithoutException(() -> service.shutdownContainer(deploymentManager)), service);
		}
		List<String> names = new ArrayList<String>(services.keySet());
		Collections.reverse(names);
		for (String name : names) {
			Object service = services.remove(name);
			try {
				if (service instanceof Service) {
					((Service) service).releaseService();
				}
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Failed to release " + name, e);
			}
			// Unregistered even when releasing failed.
			ServiceRegistry.unregisterService(name);
		}
		logger.info("Server stopped");
	}

	private List<ManagedService> managedServices() {
		List<ManagedService> result = new ArrayList<ManagedService>();
		for (Object service : services.values()) {
			if (service instanceof ManagedService) {
				result.add((ManagedService) service);
			}
		}
		return result;
	}

	private static void logFailure(Exception e, ManagedService service) {
		if (e != null) {
			logger.log(Level.WARNING, "Failed to stop " + service.getName(), e);
		}
	}
}
