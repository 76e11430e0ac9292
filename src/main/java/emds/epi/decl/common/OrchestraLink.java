package emds.epi.decl.common;

import java.io.Serializable;

/**
 * Link to the element (process model, process instance, token, ...) that owns or started
 * something.
 */
public interface OrchestraLink extends Serializable {

	/**
	 * Returns the kind of the linked element, e.g. "ProcessModell".
	 */
	String getRefType();


	/**
	 * Returns the link in its string form, as it is stored in the database.
	 */
	String getURN();
}
