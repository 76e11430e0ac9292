package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.TokenRecoveryData;

import java.util.List;

/**
 * Service "ProcessRecoveryIF": manual recovery of process tokens for the operator console. Token
 * identifiers may be given relative (a prefix of the absolute identifier).
 */
public interface ProcessRecoveryIF extends Service {

	/**
	 * Returns the absolute identifier of the first recoverable token that starts with the given
	 * one.
	 */
	String getAbsoluteTokenIdentifier(ProcessIdentifier processIdentifier, String tokenIdentifier)
			throws EpiBaseException;

	/**
	 * The token identifier may be relative; it is resolved as in getAbsoluteTokenIdentifier.
	 */
	LocalVariablesResult getLocalVariables(ProcessIdentifier processIdentifier, String tokenIdentifier)
			throws EpiBaseException;

	/**
	 * Returns the tokens of the process that wait for recovery.
	 */
	List<TokenRecoveryData> getRecoveryList(ProcessIdentifier processID) throws EpiBaseException;

	/**
	 * Recovers the token with the (edited) variables given.
	 */
	void recoverProcessToken(ProcessIdentifier processIdentifier, String tokenIdentifier, LocalVariablesResult vars)
			throws EpiBaseException;

	/**
	 * Recovers the current token of the process with its unchanged variables.
	 */
	void recoverProcess(ProcessIdentifier processIdentifier) throws EpiBaseException;

	/**
	 * Recovers every process of the scenario that waits for recovery.
	 */
	void recoverAllProcesses(ScenarioIdentifier scenarioID) throws EpiBaseException;

	/**
	 * Skips the token instead of recovering it. The identifier may be relative, and vars are the
	 * edited variables, as in recoverProcessToken.
	 */
	void skipProcessToken(ProcessIdentifier processIdentifier, String tokenIdentifier, LocalVariablesResult vars)
			throws EpiBaseException;
}
