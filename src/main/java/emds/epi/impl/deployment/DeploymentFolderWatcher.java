package emds.epi.impl.deployment;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches the deployment folder by looking at it at a fixed interval: a scenario file (*.xml) that
 * is new or changed is deployed once it has stayed the same for one interval (so that a file being
 * written is not read half way), and the scenario of a file that is removed is undeployed.
 */
class DeploymentFolderWatcher {
	private static Logger logger = Logger.getLogger("emds.epi");

	private final DeploymentServiceImpl deploymentService;

	private final File folder;

	private final long interval;

	/** the state of each file when it was last deployed, with the scenario it holds */
	private final Map<String, FileState> deployed = new HashMap<String, FileState>();

	/** the state of each file at the last look */
	private Map<String, FileState> lastSeen = new HashMap<String, FileState>();

	private Thread thread;

	private volatile boolean running;


	DeploymentFolderWatcher(DeploymentServiceImpl deploymentService, File folder, long interval) {
		this.deploymentService = deploymentService;
		this.folder = folder;
		this.interval = interval;
	}


	/**
	 * Deploys every scenario file of the folder, in the order of their names.
	 */
	void deployAll() {
		// Remembering this look means the first watch look sees these files as unchanged and does
		// not deploy them again.
		lastSeen = scan();
		String[] names = lastSeen.keySet().toArray(new String[0]);
		Arrays.sort(names);
		for (String name : names) {
			deploy(name, lastSeen.get(name));
		}
	}


	void start() {
		running = true;
		thread = new Thread(this::watch, "DeploymentFolderWatcher");
		thread.setDaemon(true);
		thread.start();
	}


	/**
	 * Stops watching after the deployment in progress (the thread is not interrupted, so that no
	 * database file is closed by an interrupt).
	 */
	void stop() {
		synchronized (this) {
			running = false;
			notifyAll();
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}


	private void watch() {
		while (true) {
			synchronized (this) {
				try {
					// Waiting on this object lets stop() end the wait at once instead of after a
					// full interval.
					wait(interval);
				} catch (InterruptedException e) {
					return;
				}
				if (!running) {
					return;
				}
			}
			Map<String, FileState> current = scan();
			// Iterates a copy, since undeploy removes entries from deployed.
			for (String name : new HashSet<String>(deployed.keySet())) {
				if (!current.containsKey(name)) {
					undeploy(name);
				}
			}
			for (Map.Entry<String, FileState> entry : current.entrySet()) {
				FileState state = entry.getValue();
				FileState before = deployed.get(entry.getKey());
				// A file is deployed only when it differs from its deployed state and matched the
				// previous look, so it stayed unchanged for one interval. A file still being
				// written shows a new length or time at each look.
				if ((before == null || !before.sameFile(state)) && state.sameFile(lastSeen.get(entry.getKey()))) {
					deploy(entry.getKey(), state);
				}
			}
			lastSeen = current;
		}
	}


	private Map<String, FileState> scan() {
		Map<String, FileState> result = new HashMap<String, FileState>();
		// listFiles returns null when the folder is missing or cannot be read; the look then finds
		// no file.
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					result.put(file.getName(), new FileState(file.lastModified(), file.length()));
				}
			}
		}
		return result;
	}


	/**
	 * Deploys the file; when that fails, the state is still remembered (the file is tried again when
	 * it changes) with the scenario deployed from it before.
	 */
	private void deploy(String name, FileState state) {
		FileState before = deployed.get(name);
		// Keeps the earlier scenario when this deployment fails, so removing the file still
		// undeploys it.
		state.scenarioIdentifier = before == null ? null : before.scenarioIdentifier;
		try {
			state.scenarioIdentifier = deploymentService.deploy(new File(folder, name));
		} catch (EpiBaseException | RuntimeException e) {
			logger.log(Level.SEVERE, "Failed to deploy the scenario file " + name, e);
		}
		deployed.put(name, state);
	}


	private void undeploy(String name) {
		FileState state = deployed.remove(name);
		// A file whose deployments all failed has no scenario to undeploy.
		if (state.scenarioIdentifier == null) {
			return;
		}
		try {
			deploymentService.undeploy(state.scenarioIdentifier);
		} catch (EpiBaseException | RuntimeException e) {
			logger.log(Level.SEVERE, "Failed to undeploy scenario " + state.scenarioIdentifier + " of the removed file "
					+ name, e);
		}
	}


	/**
	 * The time of the last change and the length of a file, and the scenario deployed from it.
	 */
	private static class FileState {
		private final long lastModified;

		private final long length;

		private String scenarioIdentifier;


		FileState(long lastModified, long length) {
			this.lastModified = lastModified;
			this.length = length;
		}


		boolean sameFile(FileState other) {
			return other != null && other.lastModified == lastModified && other.length == length;
		}
	}
}
