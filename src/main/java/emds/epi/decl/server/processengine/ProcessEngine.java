package emds.epi.decl.server.processengine;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.SchedulePriority;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.impl.processengine.ProcessRuntimeState;

import javax.xml.namespace.QName;

/**
 * The process engine service ("ProcessEngine"): deploys process models, creates and runs their
 * process instances and gives access to them.
 */
public interface ProcessEngine {

	/** Sender and recipient name of the work that the engine puts on its queues. */
	QName IDENTIFIER = new QName("RUNTIME", "ProcessEngine");

	// ------------------- process models ------------------- //

	ProcessModell getProcessModell(Reference<ProcessModell> processModell);

	/**
	 * Looks up a model by qualified name alone; the overload below also picks one version.
	 */
	ProcessModell getProcessModell(QName processModell);

	ProcessModell getProcessModell(QName processModell, String version);

	/** @return the executable node of a deployed model with the given flow object ID */
	ProcessObject getDeployedFlowObject(Reference<ProcessModell> reference, int id);

	/** @return the runtime settings of a deployed model */
	ProcessMode getRuntimeConfiguration(Reference<ProcessModell> processModell);

	/** @return the queue priority of a schedule priority for a category of work */
	int getPriority(SchedulePriority priority, String category);

	// ------------------- process instances ------------------- //

	/**
	 * Creates a process instance and starts it at the given start event.
	 * 
	 * @param handler told when the instance exists, or null
	 * @param reUseProcessIdentifier identifier to reuse (restart or pre-allocation), or null
	 */
	ProcessInstance createProcessInstance(String creator, Reference<ProcessModell> processModellName, int startEvent,
			VariableContainer processVariables, ProcessCreationHandler handler, OrchestraLink processOwner,
			String reUseProcessIdentifier, boolean isStandalone, UserInfo userInfo, boolean keepOnNode,
			boolean isClusterRestart, boolean isSchedulingPrepared, boolean isPreAllocatedIdentifier,
			String processGroup, String globalSessionIdentifier) throws TechnicalException;

	/** Starts a new process with the start data of an existing one. */
	void createProcessInstanceFromTemplate(String processID, VariableContainer overwriteData) throws EpiBaseException;

	/**
	 * Runs a process on the calling thread and waits for its end.
	 * 
	 * @return the variables the process responds with
	 */
	VariableContainer executeProcess(String creator, int startEventID, Reference<ProcessModell> processModell,
			int startEvent, VariableContainer processVariables) throws EpiBaseException;

	/** Reserves identifier and schedule of a process that a work item creates later. */
	PreAllocatedProcess preAllocatedRessourcesForProcessCreation(Reference<ProcessModell> processModellReference,
			int startNodeID, VariableContainer variables) throws EpiBaseException;

	/**
	 * Restart counterpart of preAllocatedRessourcesForProcessCreation: the process keeps the
	 * identifier it already has and is placed in the given group.
	 */
	void preAllocateRessourcesForProcessRestart(Reference<ProcessModell> processModellReference,
			String processIdentifier, String groupName) throws EpiBaseException;

	void prepareSchedulingForRestart(Reference<ProcessModell> processModellReference, boolean executeImmediately)
			throws TechnicalException, EpiBaseException;

	/**
	 * Gives back a schedule reserved in advance; processReference names the process it was
	 * reserved for.
	 */
	void releasePreparedSchedule(Reference<ProcessModell> processModellReference, String processReference)
			throws EpiBaseException;

	/**
	 * firstTime marks the first save of a newly created instance, as in ProcessInstance.save.
	 */
	void saveProcessInstance(ProcessInstance processInstance, boolean firstTime) throws EpiBaseException;

	/**
	 * Rebuilds a reference from an identifier given outside the engine. The token form below needs
	 * both the process and the token identifier.
	 */
	ProcessReference createProcessReferenceFromExtID(String externalIdentifier) throws EpiBaseException;

	TokenReference createTokenReferenceFromExtID(String processIdentifier, String tokenIdentifier)
			throws EpiBaseException;

	/** Makes sure the referenced instance may be accessed on this node. */
	void onEnsureAccessPolicyProcessInstance(ProcessReference reference) throws EpiBaseException;

	/** @return the instance, locked for the caller */
	ProcessInstance getExclusiveAccessToProcessInstance(ProcessReference reference) throws EpiBaseException;

	/** Drops cached copies of the instance. */
	void invalidate(String processIdentifier);

	/**
	 * Runtime state as kept by the ProcessStateManager, with start data, state code and revision.
	 */
	ProcessRuntimeState getProcessRuntimeState(String processIdentifier) throws EpiBaseException;

	/** @return how long the messages of a finished process stay locked, in milliseconds */
	long getLeaseTime(boolean isAborted);

	/**
	 * Releases what is held for the process so that it can be started again; each ProcessHandler
	 * has the same call for its own instances.
	 */
	void freeProcessInformationForRestart(String processIdentifier) throws EpiBaseException;

	/**
	 * Aborts one process whose model was redeployed; refProcessModell names the model the process
	 * ran on.
	 */
	void abortProcessAfterRedeploy(String processIdentifier, Reference<ProcessModell> refProcessModell)
			throws EpiBaseException;

	// ------------------- errors and recovery ------------------- //

	/**
	 * Stops the token for manual recovery when its model allows it.
	 * 
	 * @return true if the error was handled
	 */
	boolean onErrorOccured(String subsystem, TokenReference tokenReference, Exception errorOccured,
			VariableContainer localVariables) throws EpiBaseException;

	/**
	 * Holds the tokens that onErrorOccured stopped for manual recovery.
	 */
	RecoveryManager getRecoveryManager();

	// ------------------- cluster ------------------- //

	boolean distributeProcessOverClusterAsynchron(TokenReference tokenReference, VariableContainer processVariables,
			boolean isFifoProcess) throws EpiBaseException;

	/**
	 * Same as the asynchronous variant, but the caller waits for the handover. isFifoProcess marks
	 * a first-in-first-out model.
	 */
	boolean distributeProcessOverClusterSynchron(TokenReference tokenReference, VariableContainer processVariables,
			boolean isFifoProcess) throws EpiBaseException;

	/** Takes over a process that another node handed to this one. */
	void receivedProcessFromNode(TokenReference tokenReference, VariableContainer processVariables, String senderNode,
			String lease, byte[] processImage) throws EpiBaseException;

	/** @return true if the signal was handed to the node that owns the process */
	boolean transferAndExecuteOnOwner(String targetNode, TokenReference tokenReference,
			VariableContainer variableContainer, ProcessSignal processSignal, int activity) throws EpiBaseException;
}
