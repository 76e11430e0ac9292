package emds.epi.decl.server.event;

import java.io.Serializable;

/**
 * Describes an error attached to an event; created by emds.util.EventHelper.createFromThrowable.
 */
public interface ErrorContext extends Serializable {

	/**
	 * Readable text of the attached error.
	 */
	String getErrorMessage();
}
