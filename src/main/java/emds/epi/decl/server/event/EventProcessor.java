package emds.epi.decl.server.event;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Consumer of published events, registered with the event engine.
 */
public interface EventProcessor {

	String getName();

	/**
	 * Called for every published event; failures surface as EpiBaseException.
	 */
	void processEvent(Event event) throws EpiBaseException;
}
