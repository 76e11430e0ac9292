package emds.epi.decl.server.housekeeping;

/**
 * Statistic of one housekeeping step; a step is made of child steps.
 */
public interface HouseKeepingStatistic {

	/**
	 * Starts a child step with the given name and returns its statistic.
	 */
	public HouseKeepingStatistic addChild(String name);


	/**
	 * Ends the step without giving a number of handled items.
	 */
	public void end();


	/**
	 * Ends the step with the number of items it handled.
	 */
	public void end(int count);
}
