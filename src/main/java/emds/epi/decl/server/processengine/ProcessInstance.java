package emds.epi.decl.server.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.message.MessageReference;

import java.util.Date;
import java.util.Set;

/**
 * One running (or finished) process of a process model, with its tree of tokens.
 */
public interface ProcessInstance {

	String getProcessIdentifier();

	ProcessReference getProcessReference();

	Reference<ProcessModell> getProcessModell();

	/** @return the assigned process model, looked up through the engine */
	ProcessModell getModell();

	/** @return version tag of the scenario the process model was deployed with */
	String getProcessModellVersionTag();

	QualityOfService getQualityOfService();

	/**
	 * The token the process started with; terminating it ends the whole process.
	 */
	ProcessToken getRootToken();

	/** @return the token with the given identifier, or null */
	ProcessToken getToken(String tokenIdentifier);

	/** @return independent copy of the instance and its tokens */
	ProcessInstance makeDeepCopy();

	/** Saves the instance if its quality of service supports it. */
	void save(boolean firstTime) throws EpiBaseException;

	String getProcessGroup();

	void setProcessGroup(String processGroup);

	int getPriority();

	void setPriority(int priority);

	Date getStartTime();

	Date getEndTime();

	/** @return true if the process was started stand alone, not by another process */
	boolean isStandalone();

	/** @return true while the root token still stands on its start event */
	boolean isInStartState();

	/**
	 * isRestart tells whether the key is set up for a restarted process rather than a new one.
	 */
	void initBusinessKey(boolean isRestart) throws EpiBaseException;

	/** Registers a callback for a life cycle action of the process. */
	void registerProcessAction(ProcessAction action, ProcessActionHandler infoObject);

	/** Notifies the callbacks registered for the action. */
	void signalProcessAction(ProcessAction action, VariableContainer messageResponse, ProcessSignal processSignal,
			boolean isDeploymentOP) throws EpiBaseException;

	/** @return true if the action has been signaled to the process */
	boolean isSignaled(ProcessAction action);

	/** @return true if a callback must be told when the model is redeployed or undeployed */
	boolean hasCallbacksForReUnDeploymentOperation();

	/** Ends the process as aborted with the given error. */
	void abortProcess(ErrorObject error) throws EpiBaseException;

	/** Marks the process as aborted; the engine aborts it on its next action. */
	void setAborted(ErrorObject error);

	/**
	 * Set by abortProcess or setAborted; getErrorObject and getAbortMessage describe the reason.
	 */
	boolean isAborted();

	ErrorObject getErrorObject();

	String getAbortMessage();

	/**
	 * In-memory finish flag; it is kept apart from the aborted state.
	 */
	void setInMemoryFinished(boolean isMemoryFinished);

	boolean isInMemoryFinished();

	/** @return true once the process has ended and its instance is not accessed any more */
	boolean isProcessFinishedOrAborted();

	/**
	 * Both values are set together here; getGlobalTransaction and isOwnerOfTransaction read them
	 * back.
	 */
	void setGlobalTransaction(String transactionIdentifier, boolean isTransactionOwner);

	String getGlobalTransaction();

	boolean isOwnerOfTransaction();

	String getGlobalSessionIdentifier();

	/** @param ownerNode node on which the process is orchestrated */
	void setOwnerNode(String ownerNode);

	/**
	 * Node set through setOwnerNode, on which the process is orchestrated.
	 */
	String getOwnerNode();

	/** @return the messages the process refers to */
	Set<MessageReference> getReferencedMessages();
}
