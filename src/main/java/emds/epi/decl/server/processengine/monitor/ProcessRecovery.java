package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.monitor.data.RecoveryData;
import emds.epi.decl.server.processengine.monitor.data.TokenRecoveryData;
import emds.epi.decl.server.processengine.monitor.data.VariableDeclaration;

import java.util.List;

/**
 * Recovery of process tokens that wait for manual recovery, addressed by the external process and
 * token identifiers.
 */
public interface ProcessRecovery {

	/**
	 * Returns the variables declared by the activity, or null when the model has no such activity.
	 */
	List<VariableDeclaration> getActivityVariables(String processModellIdentifier, int activityID);

	/**
	 * Returns the variables declared by the process model as a whole, not by one activity.
	 */
	List<VariableDeclaration> getProcessVariables(String processModellIdentifier);

	/**
	 * Returns the tokens of the process that wait for manual recovery.
	 */
	List<TokenRecoveryData> getRecoveryList(String processIdentifier) throws EpiBaseException;

	RecoveryData getRecoveryData(String processIdentifier, String tokenIdentifier) throws EpiBaseException;

	/**
	 * Continues the token with the process and local variables given.
	 */
	void recoverProcessToken(String processIdentifier, String processTokenIdentifier, VariableContainer processVars,
			VariableContainer localVars) throws EpiBaseException;

	/**
	 * Skips the token instead of recovering it; it takes the same variables as
	 * recoverProcessToken.
	 */
	void skipProcessToken(String processIdentifier, String processTokenIdentifier, VariableContainer processVars,
			VariableContainer localVars) throws EpiBaseException;
}
