package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.message.MessageReference;
import emds.epi.impl.processengine.ProcessRuntimeState;

import java.util.List;
import java.util.Set;

/**
 * Keeps the runtime state of the processes of a model (start data, state code, revision) so that
 * they can be restarted after a redeploy or a server restart.
 */
public interface ProcessStateManager {

	/** Called once when the engine's container starts. */
	void onContainerStartup() throws EpiBaseException;

	/** @return true if the states survive a server restart */
	boolean isPersistent();

	/**
	 * Records a started process with what is needed to start it again.
	 * 
	 * @param alreadyWritten messages already stored for the process
	 */
	void onProcessStart(ProcessInstance instance, int startEvent, VariableContainer startData,
			Set<MessageReference> alreadyWritten) throws EpiBaseException, RuntimeException;

	/**
	 * Counterpart of onProcessStart; after ignoreFinishSignal, finishing a process of that model
	 * no longer changes its state.
	 */
	void onProcessFinish(ProcessInstance processInstance) throws EpiBaseException;

	/**
	 * @param createdNewProcessIdentifier true if the restarted process got a new identifier
	 */
	void onProcessRestart(String processIdentifier, boolean createdNewProcessIdentifier)
			throws EpiBaseException, RuntimeException;

	/** The process was handed over from another cluster node. */
	void receivedProcessFromOtherNode(String processIdentifier) throws EpiBaseException;

	/** Finishing processes of the model no longer changes their state. */
	void ignoreFinishSignal(Reference<ProcessModell> processModell);

	/**
	 * Both receive only a reference to the model, not the model itself.
	 */
	void onReDeploy(Reference<ProcessModell> processModell) throws EpiBaseException;

	void onUnDeploy(Reference<ProcessModell> processModell) throws EpiBaseException;

	/** @return the state of the process, or null */
	ProcessRuntimeState getState(String processIdentifier) throws EpiBaseException;

	/**
	 * @return the states of the model's processes in the given state code up to the revision
	 */
	List<ProcessRuntimeState> getState(Reference<ProcessModell> processModell, int state, boolean isLocal,
			long revision) throws EpiBaseException, RuntimeException;

	/**
	 * @return at most fetchSize of the states of the model's processes in the given state code up to
	 *         the revision
	 */
	List<ProcessRuntimeState> getState(Reference<ProcessModell> processModell, int state, boolean isLocal,
			long revision, int fetchSize) throws EpiBaseException, RuntimeException;

	/** Moves every process of the model from oldState to newState, up to the revision. */
	void changeStateAll(Reference<ProcessModell> processModell, int oldState, int newState, long revisionCounter)
			throws EpiBaseException, RuntimeException;

	/**
	 * Pass this value as the revision of getState or changeStateAll to cover the processes
	 * recorded up to now.
	 */
	long getCurrentRevisionCounter();

	/**
	 * Moves the counter on, so processes recorded afterwards lie beyond any revision read before.
	 */
	void incrementRevisionCounter() throws EpiBaseException;
}
