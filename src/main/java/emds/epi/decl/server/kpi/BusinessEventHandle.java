package emds.epi.decl.server.kpi;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Handle of one KPI with fixed dimension values; each call counts one occurrence.
 */
public interface BusinessEventHandle {

	/**
	 * Counts one occurrence without a duration, for the dimension values fixed in the handle.
	 */
	public void onEventOccured() throws EpiBaseException;


	/**
	 * Counts one occurrence that took the given duration in milliseconds.
	 */
	public void onEventOccured(long duration) throws EpiBaseException;
}
