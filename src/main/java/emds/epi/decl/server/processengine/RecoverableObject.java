package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Node on which a token can stop for manual recovery and then be retried or skipped.
 */
public interface RecoverableObject {

	/** Stops the token on this node until it is recovered or skipped. */
	void suspendProcessToken(ProcessToken processToken) throws EpiBaseException;

	/** Runs the node again for the stopped token. */
	void recoverProcessToken(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException;

	/** Lets the stopped token leave the node without running it again. */
	void skipProcessToken(ProcessToken processToken, VariableContainer localVars) throws EpiBaseException;
}
