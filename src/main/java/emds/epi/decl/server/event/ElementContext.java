package emds.epi.decl.server.event;

import java.io.Serializable;

/**
 * Describes one scenario element (or one flow object of a process model); created by
 * emds.util.EventHelper.createElementContext.
 */
public interface ElementContext extends Serializable {

	/** Readable description of the element. */
	String getDescription();
}
