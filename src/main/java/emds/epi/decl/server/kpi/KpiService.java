package emds.epi.decl.server.kpi;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Counts KPIs (for example "PROCESS.CREATED") per combination of dimension values.
 */
public interface KpiService {

	/**
	 * Returns the handle that counts the KPI class for exactly these dimension values.
	 */
	public BusinessEventHandle obtainHandle(String kpiClass, KpiDimensionValue... dimensions) throws EpiBaseException;
}
