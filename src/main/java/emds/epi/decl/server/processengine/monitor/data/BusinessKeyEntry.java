package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * A business key (name and value) of a process. In a filter the value may hold the wildcards * and %,
 * and assignment ("and", "or", "and not", "or not") joins the entry to the one before.
 */
public class BusinessKeyEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String keyName;
	/**
	 * In a filter, * and % are wildcards.
	 */
	private String keyValue;
	/**
	 * How this entry joins the one before. It is left null by the two-argument constructor and has
	 * nothing to join in the first entry of a list.
	 */
	private String assignment;

	public BusinessKeyEntry() {
	}

	public BusinessKeyEntry(String keyName, String keyValue) {
		this.keyName = keyName;
		this.keyValue = keyValue;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}

	public String getAssignment() {
		return assignment;
	}

	public void setAssignment(String assignment) {
		this.assignment = assignment;
	}
}
