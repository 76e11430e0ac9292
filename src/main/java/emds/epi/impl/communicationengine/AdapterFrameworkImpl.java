package emds.epi.impl.communicationengine;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ConfigurationUtil;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.ChannelInstance;
import emds.epi.impl.serverstate.DeploymentManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * The communication engine (service "CommunicationEngine"): serves each channel of the deployed
 * scenarios as a folder, an inbound channel (FolderInboundChannel) or an outbound one
 * (FolderOutboundChannel) as the channel says. The folder of a channel is named in the
 * configuration, else it is &lt;folder&gt;/&lt;scenario id&gt;/&lt;channel id&gt;. Configuration:
 * parameters "folder" (base folder, default ./data/channels) and "pollInterval" (milliseconds
 * between two looks into the inbound folders, default 1000); children
 * &lt;channel name="{scenario:Channel}id" folder="..."/&gt;. The entries of service provider
 * operations are served too (ServiceOperationChannel).
 */
public class AdapterFrameworkImpl extends ManagedServiceBase implements AdapterFramework {
	private static Logger logger = Logger.getLogger("emds.runtime");

	private File baseFolder;

	private long pollInterval;

	/**
	 * Keys come from QName.valueOf of the name attribute, so "{ns}id" gives namespace ns and local
	 * part id. The key must equal the channel reference's qualified name to take effect.
	 */
	private final Map<QName, File> configuredFolders = new HashMap<QName, File>();

	/**
	 * A concurrent map, because the poller thread iterates over it while callers add and remove
	 * channels.
	 */
	private final Map<Reference<?>, ChannelInstance> channels = new ConcurrentHashMap<Reference<?>, ChannelInstance>();

	private ScheduledExecutorService poller;

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		baseFolder = new File(ConfigurationUtil.getParameterValue(configurationElement, "folder", "./data/channels"));
		// A value that is no number fails the load. The executor rejects a delay of 0 or less, so
		// startup throws for such a value.
		pollInterval = Long.parseLong(ConfigurationUtil.getParameterValue(configurationElement, "pollInterval", "1000"));
		for (ConfigurationElement channel : configurationElement.getChildElements("channel")) {
			// Entries are only added; naming a channel again replaces its folder.
			configuredFolders.put(QName.valueOf(channel.getAttribute("name")), new File(channel.getAttribute("folder")));
		}
	}

	public void releaseService() {
		channels.clear();
	}

	/**
	 * Starts reading the inbound folders.
	 */
	@Override
	public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
		// A single daemon thread: polls never overlap, and the thread does not keep the JVM alive.
		poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "CommunicationEngine");
			thread.setDaemon(true);
			return thread;
		});
		// With a fixed delay, the next poll starts one interval after the previous one ends, so a
		// slow poll does not pile up. The first poll starts after one interval.
		poller.scheduleWithFixedDelay(this::poll, pollInterval, pollInterval, TimeUnit.MILLISECONDS);
	}

	@Override
	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {
		if (poller != null) {
			poller.shutdown();
			try {
				// This waits up to 30 seconds for a running poll; afterwards the executor is
				// dropped either way. The interrupt flag is set again so the caller still sees it.
				poller.awaitTermination(30, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			poller = null;
		}
	}

	private void poll() {
		for (ChannelInstance channel : channels.values()) {
			if (channel instanceof FolderInboundChannel) {
				// Each channel is caught on its own, so one failing folder does not stop the
				// others. An exception escaping the task would also cancel all further scheduled
				// runs.
				try {
					((FolderInboundChannel) channel).poll();
				}
				catch (RuntimeException e) {
					logger.log(Level.SEVERE, "Failed to read the folder of a channel", e);
				}
			}
		}
	}

	/**
	 * Creates the folders of the scenario's channels, so that one sees where messages go.
	 */
	public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
		for (Reference<Channel> reference : scenario.getElements(Channel.class)) {
			// mkdirs has no effect for a folder that already exists, and its result is not
			// checked.
			getFolder(reference).mkdirs();
		}
	}

	public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
		onDeploy(scenario, deploymentManager);
	}

	/**
	 * Stops serving the channels of the scenario.
	 */
	public void onUnDeploy(String scenarioIdentifier, DeploymentManager deploymentManager) throws EpiBaseException {
		// A removed inbound channel is no longer polled, and its files stay in the folder. A later
		// getReference creates the channel again if its element still loads.
		channels.keySet().removeIf(reference -> scenarioIdentifier.equals(reference.getProcessScenarioID()));
	}

	/**
	 * @return the channel of the deployed scenario, the entry of a service provider operation, or
	 *         null for anything else
	 */
	@SuppressWarnings("unchecked")
	public ChannelInstance getReference(Reference<?> channel) {
		ChannelInstance instance = channels.get(channel);
		if (instance != null) {
			return instance;
		}
		// This is checked before the type, so an operation entry is served whatever its type name
		// is.
		if (channel.getQualifiedName().getLocalPart().contains("#Operation")) {
			instance = new ServiceOperationChannel();
		}
		else if ("Channel".equals(channel.getTypeName())) {
			Channel element;
			try {
				element = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class)
						.getPersistenceProvider(Channel.class).loadElementByID(channel);
			}
			catch (EpiBaseException e) {
				logger.log(Level.WARNING, "Failed to load the channel " + channel, e);
				return null;
			}
			if (element == null) {
				return null;
			}
			// The cast holds because the type name was checked to be "Channel".
			File folder = getFolder((Reference<Channel>) channel);
			folder.mkdirs();
			// A new inbound channel has no quality of service yet and is not read until
			// setRequiredQOS is called.
			instance = element.isInbound() ? new FolderInboundChannel(channel.getQualifiedName(), folder)
					: new FolderOutboundChannel(channel.getQualifiedName(), folder);
			logger.info("Channel " + channel + " served " + (element.isInbound() ? "from " : "into ") + folder);
		}
		else {
			return null;
		}
		// Two callers may both build an instance; only the first is stored, and both get that
		// stored one.
		ChannelInstance known = channels.putIfAbsent(channel, instance);
		return known != null ? known : instance;
	}

	public ChannelInstance getExclusiveReference(Reference<Channel> channel) throws EpiBaseException {
		ChannelInstance instance = getReference(channel);
		if (instance == null) {
			throw new ConfigurationException("The channel " + channel + " is not deployed");
		}
		return instance;
	}

	/**
	 * Nothing to release: a folder channel may be used by several callers at once.
	 */
	public void releaseChannel(Reference<Channel> channel, ChannelInstance channelInstance) throws EpiBaseException {
	}

	/**
	 * Reads the folder of the inbound channel again.
	 */
	public void startAdapter(Reference<?> channel) throws EpiBaseException {
		// This may create the channel if it is not yet served.
		ChannelInstance instance = getReference(channel);
		if (instance instanceof FolderInboundChannel) {
			((FolderInboundChannel) instance).setStopped(false);
		}
	}

	/**
	 * Stops reading the folder of the inbound channel; its files wait there.
	 */
	public void stopAdapter(Reference<?> channel) throws EpiBaseException {
		ChannelInstance instance = getReference(channel);
		if (instance instanceof FolderInboundChannel) {
			((FolderInboundChannel) instance).setStopped(true);
		}
	}

	/**
	 * The folder named for the channel in the configuration, else
	 * &lt;folder&gt;/&lt;scenario id&gt;/&lt;channel id&gt;.
	 */
	private File getFolder(Reference<Channel> channel) {
		File folder = configuredFolders.get(channel.getQualifiedName());
		// For example, base ./data/channels, scenario "S1" and channel "C1" give
		// ./data/channels/S1/C1.
		return folder != null ? folder : new File(new File(baseFolder, channel.getProcessScenarioID()), channel.getID());
	}
}
