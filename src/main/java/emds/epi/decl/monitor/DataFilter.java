package emds.epi.decl.monitor;

import java.io.Serializable;

/**
 * One condition of a monitor query: a field compared with a value.
 */
public interface DataFilter extends Serializable {

	/**
	 * Returns the name of the filtered field, e.g. "processID" or "businessKey".
	 */
	String getField();


	/**
	 * Returns the value the field is compared with, either exactly or as a pattern, depending on
	 * getCriteria.
	 */
	String getValue();


	/**
	 * Returns 0 for an exact match, any other value for a "like" match.
	 */
	int getCriteria();
}
