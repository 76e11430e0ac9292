package emds.epi.decl.server.kpi;

import java.io.Serializable;

/**
 * The value of one dimension of a KPI, for example SCENARIO or NODE.
 */
public class KpiDimensionValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;


	/**
	 * Name and value are final, so a dimension value never changes once built.
	 */
	public KpiDimensionValue(String name, String value) {
		this.name = name;
		this.value = value;
	}


	public String getName() {
		return name;
	}


	public String getValue() {
		return value;
	}
}
