package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Builds timing descriptions for process events and selects the timings registered at the
 * TimerService by owner and type.
 */
public class TimerHelper {
	/** type of the timings of the start events of process models */
	static final String TYPE_PROCESS_MODELL = "Processmodell";
	/** type of the timings of intermediate timer events */
	static final String TYPE_FLOW_OBJECT = "FlowObject";


	private TimerHelper() {
	}


	/**
	 * Describes the timing of a start event; it belongs to the scenario of the event's model.
	 */
	public static TimingDesc createFromEvent(Event event) {
		// Identified by the event's unique name, so registering it again replaces the earlier
		// timing.
		return new TimingDesc(event.getUniqueName(), event.getProcessModell().getProcessScenarioID(),
				TYPE_PROCESS_MODELL);
	}


	/**
	 * Describes the timing of an intermediate timer event; it belongs to the scenario of the
	 * event's model.
	 */
	public static TimingDesc createFromFlowObject(Event event) {
		// Same identifier and owner as createFromEvent; only the type tells the two apart.
		return new TimingDesc(event.getUniqueName(), event.getProcessModell().getProcessScenarioID(),
				TYPE_FLOW_OBJECT);
	}


	/**
	 * Returns the descriptions of the registered timings of the owner and type.
	 */
	public static List<TimingDesc> filterTimingDesc(String owner, String type) throws EpiBaseException {
		List<TimingDesc> result = new ArrayList<TimingDesc>();
		// Walks all registered timings; the result is empty when none matches.
		for (TimingDesc desc : getTimerFactory().getTimingDescriptions()) {
			if (desc.matches(owner, type)) {
				result.add(desc);
			}
		}
		return result;
	}


	/**
	 * Returns the registered timings of the owner and type by their identifiers.
	 */
	public static Map<QName, Timing> filterTimings(String owner, String type) throws EpiBaseException {
		TimerFactory timerFactory = getTimerFactory();
		Map<QName, Timing> result = new HashMap<QName, Timing>();
		for (TimingDesc desc : filterTimingDesc(owner, type)) {
			// Each timing is looked up again; a timing removed since the walk maps to null.
			result.put(desc.getIdentifier(), timerFactory.getTiming(desc.getIdentifier()));
		}
		return result;
	}


	/**
	 * Returns the identifiers of the paused timings of the owner and type.
	 */
	public static Set<QName> getPausedTimings(String owner, String type) throws EpiBaseException {
		TimerFactory timerFactory = getTimerFactory();
		Set<QName> result = new HashSet<QName>();
		for (TimingDesc desc : filterTimingDesc(owner, type)) {
			// Asks the timer service once per timing; the set is empty when none is paused.
			if (timerFactory.isPaused(desc.getIdentifier())) {
				result.add(desc.getIdentifier());
			}
		}
		return result;
	}


	private static TimerFactory getTimerFactory() {
		// Looked up on each call rather than held in a field.
		return ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
	}
}
