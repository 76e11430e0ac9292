package emds.epi.impl.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * The timer service (service "TimerService"): the timings registered by name, which may be paused
 * and resumed, and a timer service per quality of service. One scheduler thread fires the due
 * jobs, each in a unit of work of its own; a job that follows a paused timing waits until the
 * timing is resumed. The element of the service has no settings of its own.
 */
public class TimerFactoryImpl extends ManagedServiceBase implements TimerFactory {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	/** Longest wait of the idle scheduler. */
	private static final long MAX_WAIT = 60000L;

	private static final long SHUTDOWN_TIMEOUT = 30000L;

	/** Guards the timings, the jobs of the services and the scheduler. */
	final Object lock = new Object();

	private final Map<QName, TimingEntry> timings = new HashMap<QName, TimingEntry>();

	/** The paused timings by name, also those whose jobs were restored at start. */
	private final Set<QName> paused = new HashSet<QName>();

	private final Map<QualityOfService, TimerServiceImpl> services = new EnumMap<QualityOfService, TimerServiceImpl>(
			QualityOfService.class);

	private Thread scheduler;

	private boolean started = false;

	public TimerFactoryImpl() {
		// One timer service per quality of service exists from construction, so lookupService
		// finds one for every value.
		for (QualityOfService qualityOfService : QualityOfService.values()) {
			services.put(qualityOfService, new TimerServiceImpl(this, qualityOfService));
		}
	}

	public void loadConfiguration(ConfigurationElement element) throws Exception {
	}

	public void releaseService() {
	}

	/**
	 * Registers the stored persistent jobs again, before the services that register jobs start.
	 */
	@Override
	public void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException {
		// Runs before any startup, so restored jobs are present before the other services register
		// theirs. The scheduler starts only in startup.
		services.get(QualityOfService.PERSISTENT).restore(RuntimeContext.obtainContext());
	}

	@Override
	public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
		synchronized (lock) {
			started = true;
			scheduler = new Thread(this::schedule, "TimerService");
			scheduler.setDaemon(true);
			scheduler.start();
		}
	}

	@Override
	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {
		Thread stopping;
		synchronized (lock) {
			started = false;
			// Wakes the scheduler so it sees started as false and ends.
			lock.notifyAll();
			stopping = scheduler;
			scheduler = null;
		}
		if (stopping != null) {
			try {
				// Joined outside the lock, which the scheduler needs in order to end. Waits up to
				// 30 seconds for a running job, then returns anyway, since the thread is a daemon.
				stopping.join(SHUTDOWN_TIMEOUT);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	public void onUnDeploy(String scenarioIdentifier, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	public TimerService lookupService(QualityOfService qualityOfService) throws EpiBaseException {
		return services.get(qualityOfService);
	}

	public void registerTiming(TimingDesc description, Timing timing) throws EpiBaseException {
		synchronized (lock) {
			timings.put(description.getIdentifier(), new TimingEntry(description, timing));
			lock.notifyAll();
		}
	}

	/**
	 * Does not wake the scheduler, because the timings by name do not change which jobs are due.
	 */
	void registerTimingIfAbsent(QName identifier, TimingDesc description, Timing timing) {
		synchronized (lock) {
			timings.putIfAbsent(identifier, new TimingEntry(description, timing));
		}
	}

	/**
	 * Removes the timing and, with the current unit of work, the jobs that follow it.
	 */
	public void removeTiming(QName identifier) throws EpiBaseException {
		synchronized (lock) {
			timings.remove(identifier);
			paused.remove(identifier);
		}
		// Done outside the lock: removing a job may touch the database, and takes effect only when
		// the unit of work commits.
		for (TimerServiceImpl service : services.values()) {
			service.unRegisterByTiming(identifier);
		}
	}

	public void pauseTiming(QName identifier) throws EpiBaseException {
		setPaused(identifier, true);
	}

	public void resumeTiming(QName identifier) throws EpiBaseException {
		setPaused(identifier, false);
	}

	private void setPaused(QName identifier, boolean paused) {
		synchronized (lock) {
			if (paused) {
				this.paused.add(identifier);
			} else {
				this.paused.remove(identifier);
			}
			// A resume may make a waiting job due at once.
			lock.notifyAll();
		}
	}

	public List<TimingDesc> getTimingDescriptions() throws EpiBaseException {
		List<TimingDesc> result = new ArrayList<TimingDesc>();
		synchronized (lock) {
			for (TimingEntry entry : timings.values()) {
				result.add(entry.description);
			}
		}
		return result;
	}

	public Timing getTiming(QName identifier) throws EpiBaseException {
		synchronized (lock) {
			TimingEntry entry = timings.get(identifier);
			return entry == null ? null : entry.timing;
		}
	}

	public boolean isPaused(QName identifier) {
		synchronized (lock) {
			return paused.contains(identifier);
		}
	}

	/**
	 * The scheduler thread: waits for the next due job whose timing is not paused and fires it.
	 */
	private void schedule() {
		while (true) {
			TimerServiceImpl.JobEntry due = null;
			TimerServiceImpl dueService = null;
			synchronized (lock) {
				while (due == null) {
					if (!started) {
						return;
					}
					long now = System.currentTimeMillis();
					long wait = MAX_WAIT;
					for (TimerServiceImpl service : services.values()) {
						for (TimerServiceImpl.JobEntry entry : service.jobs.values()) {
							// Paused and running jobs neither fire nor shorten the wait. A resume
							// or a finished firing wakes the scheduler.
							if (entry.running || isPaused(entry.timingName)) {
								continue;
							}
							if (entry.next <= now) {
								due = entry;
								dueService = service;
								break;
							}
							// Here entry.next is above now, so the wait is at least 1 ms and never
							// 0, which would wait without limit. Jobs due in 1500 ms and in 90 s
							// give a wait of 1500 ms; no job gives 60000 ms.
							wait = Math.min(wait, entry.next - now);
						}
						if (due != null) {
							break;
						}
					}
					if (due == null) {
						try {
							lock.wait(wait);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				// Marked under the lock so the job is not picked again while it fires outside the
				// lock.
				due.running = true;
			}
			try {
				dueService.fire(due);
			} catch (Throwable t) {
				logger.log(Level.SEVERE, "Timer job " + due.job.getIdentifier() + " aborted", t);
				synchronized (lock) {
					due.running = false;
					due.next = System.currentTimeMillis() + TimerServiceImpl.RETRY_DELAY;
				}
			}
		}
	}

	/**
	 * A timing registered by name.
	 */
	private static final class TimingEntry {

		final TimingDesc description;

		final Timing timing;

		TimingEntry(TimingDesc description, Timing timing) {
			this.description = description;
			this.timing = timing;
		}
	}
}
