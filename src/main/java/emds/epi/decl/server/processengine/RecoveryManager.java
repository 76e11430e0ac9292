package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.processengine.monitor.data.TokenRecoveryData;

import java.util.List;

/**
 * Keeps the tokens that stopped for manual recovery and lets a user retry or skip them.
 */
public interface RecoveryManager extends ConfigurableObject {

	/** Records that the token stopped, with the local variables of the failed work. */
	void addRecoveryInfo(TokenReference processToken, VariableContainer localVariables) throws EpiBaseException;

	/**
	 * True while recovery information is recorded for the token; deleteRecoveryInformation removes
	 * it.
	 */
	boolean requiresRecovery(TokenReference processToken) throws EpiBaseException;

	/** @return the local variables recorded for the stopped token */
	VariableContainer getLocalVariables(TokenReference processToken) throws EpiBaseException;

	/** @return the stopped tokens of the process */
	List<TokenRecoveryData> getRecoveryList(ProcessReference processReference) throws EpiBaseException;

	/**
	 * Drops what addRecoveryInfo recorded for the token, including its local variables.
	 */
	void deleteRecoveryInformation(TokenReference processToken) throws EpiBaseException;

	/**
	 * Runs the node of the stopped token again.
	 * 
	 * @param tokenVars process variables to set before, or null
	 * @param localVars local variables for the node
	 */
	void recoverProcessToken(TokenReference processToken, VariableContainer tokenVars, VariableContainer localVars)
			throws EpiBaseException;

	/** Lets the stopped token leave its node without running it again. */
	void skipProcessToken(TokenReference processToken, VariableContainer processVars, VariableContainer localVars)
			throws EpiBaseException;
}
