package emds.epi.decl.server.mapping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.Reference;

/**
 * Runs the message mappings of the deployed scenarios (service "MappingService").
 */
public interface MappingEngine {

	/**
	 * @param timeout milliseconds to wait for the mapping
	 * @return the mapping for the exclusive use of the caller until releaseMappingReference
	 */
	ExecutableMapping getExclusiveMappingReference(Reference<MessageMapping> mapping, long timeout)
			throws EpiBaseException;

	/**
	 * Gives back a mapping got from getExclusiveMappingReference; until then no other caller can
	 * use it.
	 */
	void releaseMappingReference(ExecutableMapping mapping);
}
