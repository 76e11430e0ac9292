package emds.epi.impl.housekeeping;

import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;

import java.util.logging.Logger;

/**
 * Statistic of one housekeeping step: its end is logged with the time it took and, where given,
 * the number of items it handled.
 */
public class HouseKeepingStatisticImpl implements HouseKeepingStatistic {
	private static Logger logger = Logger.getLogger("emds.runtime");

	private final String name;

	/**
	 * Taken when the object is created, so a child made later measures only its own time, not the
	 * parent's.
	 */
	private final long start = System.currentTimeMillis();

	public HouseKeepingStatisticImpl(String name) {
		this.name = name;
	}

	public HouseKeepingStatistic addChild(String childName) {
		// The child's name carries the parent's, e.g. "cleanup: lists"; its clock starts at this
		// call.
		return new HouseKeepingStatisticImpl(name + ": " + childName);
	}

	public void end() {
		logger.fine(name + " took " + (System.currentTimeMillis() - start) + " ms");
	}

	public void end(int count) {
		logger.fine(name + ": " + count + " in " + (System.currentTimeMillis() - start) + " ms");
	}
}
