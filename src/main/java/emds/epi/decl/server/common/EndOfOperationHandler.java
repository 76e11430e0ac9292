package emds.epi.decl.server.common;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;

/**
 * Is told the end of an asynchronous operation, with its result or its error.
 */
public interface EndOfOperationHandler extends Serializable {

	/**
	 * The interface extends Serializable, so implementations may keep only serializable state.
	 */
	public void operationCompleted(VariableContainer result) throws EpiBaseException;


	/**
	 * The variables describe the error of the operation.
	 */
	public void operationFailed(VariableContainer vars) throws EpiBaseException;
}
