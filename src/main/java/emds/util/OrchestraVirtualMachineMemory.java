package emds.util;

import emds.epi.decl.server.event.EventActionCode;
import emds.epi.decl.server.event.EventSource;

import java.util.logging.Logger;

/**
 * Watches the heap of this virtual machine: memory use is valid while less than
 * {@link #MAX_USAGE_PERCENT} percent of the maximum heap is in use.
 */
public class OrchestraVirtualMachineMemory {
	private static Logger logger = Logger.getLogger("emds.runtime");

	/** heap use, in percent of the maximum heap, up to which memory use is valid */
	private static final int MAX_USAGE_PERCENT = 80;

	private OrchestraVirtualMachineMemory() {
	}

	/**
	 * @return true while the used heap is below {@link #MAX_USAGE_PERCENT} percent of the maximum
	 *         heap
	 */
	public static boolean isMemoryUsageValid() {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		// The comparison is done in whole numbers without dividing. With a 1000 MB maximum heap,
		// 799 MB used is valid and 800 MB is not.
		return used * 100 < runtime.maxMemory() * MAX_USAGE_PERCENT;
	}

	/**
	 * Logs a warning about the memory use: where it was noticed, by whom, and what is done about
	 * it.
	 */
	public static void warnMemoryUsage(String location, EventSource source, EventActionCode action, String message) {
		Runtime runtime = Runtime.getRuntime();
		// The integer division rounds down, so 1.9 MB is logged as 1.
		long usedMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
		long maxMB = runtime.maxMemory() / (1024 * 1024);
		// Only logs; the caller decides and carries out the action.
		logger.warning(location + " [" + source + ", " + action + "]: memory use " + usedMB + " MB of " + maxMB
				+ " MB. " + message);
	}
}
