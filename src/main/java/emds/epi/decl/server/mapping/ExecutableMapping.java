package emds.epi.decl.server.mapping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.ValidationType;

/**
 * A message mapping ready to run.
 */
public interface ExecutableMapping {

	/**
	 * True if the mapping writes its result into the variable container; false if it returns the
	 * result message.
	 */
	boolean useVariableContainerForReturn();

	/**
	 * Runs the mapping on the variables.
	 *
	 * @return the result message, or null if the result was written into the variables
	 */
	Message processMapping(VariableContainer variables, boolean optimizeForMassData, ValidationType validation)
			throws EpiBaseException;
}
