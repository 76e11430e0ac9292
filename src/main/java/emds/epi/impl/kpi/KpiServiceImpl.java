package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * KpiService (service "KpiService") that keeps its counters in memory: one counter per KPI class
 * and combination of dimension values, counting the occurrences and adding up their durations.
 */
public class KpiServiceImpl implements KpiService {

	private final Map<String, KpiCounter> counters = new ConcurrentHashMap<String, KpiCounter>();


	/**
	 * Returns the counter of the KPI class for the given dimension values; the same values give the
	 * same counter.
	 */
	public BusinessEventHandle obtainHandle(String kpiClass, KpiDimensionValue... dimensions) {
		// The key is the class followed by "|name=value" for each dimension in the order given,
		// e.g. "orders|region=EU|channel=web". The same values in another order give another
		// counter.
		StringBuilder key = new StringBuilder(kpiClass);
		for (KpiDimensionValue dimension : dimensions) {
			key.append('|').append(dimension.getName()).append('=').append(dimension.getValue());
		}
		// computeIfAbsent on the ConcurrentHashMap is atomic, so threads asking for the same key
		// at once get the same counter.
		return counters.computeIfAbsent(key.toString(), name -> new KpiCounter());
	}


	/**
	 * The counter of one KPI class and combination of dimension values.
	 */
	private static class KpiCounter implements BusinessEventHandle {

		private final AtomicLong count = new AtomicLong();

		private final AtomicLong totalDuration = new AtomicLong();


		public void onEventOccured() {
			count.incrementAndGet();
		}


		public void onEventOccured(long duration) {
			count.incrementAndGet();
			// Count and total are updated separately, so a reader may see the new count before the
			// added duration.
			totalDuration.addAndGet(duration);
		}
	}
}
