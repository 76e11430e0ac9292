package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;

import java.io.Serializable;

/**
 * One execution path of a process instance. Its variables are the process variables seen on that
 * path; child tokens are created at parallel splits.
 */
public interface ProcessToken extends VariableContainer {

	ProcessInstance getProcessInstance();

	/**
	 * @return the token this one was split from, or null for the root token
	 */
	ProcessToken getParentToken() throws EpiBaseException;

	/**
	 * @return number of child tokens that have not ended yet
	 */
	int getActiveChilds();

	String getTokenIdentifier();

	/**
	 * A reference can go stale when the token moves on; isStateConsistent tells whether it still
	 * matches.
	 */
	TokenReference getTokenReference();

	Reference<ProcessModell> getProcessModellReference();

	/**
	 * @return the node the token currently stands on
	 */
	ProcessObject getCurrentState();

	/**
	 * Only sets the node; ProcessObject.enter is what moves the token onto a node and runs it.
	 */
	void setCurrentState(ProcessObject processObject);

	/**
	 * Moves the token along the edge of the signal.
	 * 
	 * @param processSignal signal that names the outgoing edge
	 * @param transientVariables variables visible to the nodes during this move only
	 */
	void signal(ProcessSignal processSignal, VariableContainer transientVariables) throws EpiBaseException;

	/**
	 * @return the transient variables of the current signal, or null outside a signal
	 */
	VariableContainer getVariables();

	/**
	 * Ends the token; ending the root token ends the process.
	 */
	void terminate() throws EpiBaseException;

	/**
	 * True after terminate; an ended root token means the process has ended.
	 */
	boolean isEnded();

	boolean isVolatile();

	/**
	 * @return true when the reference was taken in the token's current state
	 */
	boolean isStateConsistent(TokenReference reference);

	/**
	 * Engine-internal variables, kept apart from the process variables.
	 */
	void setInternalVariable(String variableName, Serializable value);

	/**
	 * Reads the internal store filled by setInternalVariable, not the process variables.
	 */
	Serializable getInternalVariable(String variableName);

	/**
	 * Marks the token as waiting for manual recovery, or clears the mark.
	 */
	void setWarned(boolean isWarned);
}
