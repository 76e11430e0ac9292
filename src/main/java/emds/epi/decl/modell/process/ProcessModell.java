package emds.epi.decl.modell.process;

import java.util.List;

import javax.xml.namespace.QName;

import emds.epi.decl.common.SchedulePriority;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.util.type.Parameter;

/**
 * A process model: its flow objects and the quality of service its instances run with.
 */
public interface ProcessModell extends ScenarioElement {

	/**
	 * Narrows the reference to one typed to ProcessModell, the same type
	 * SubProcessIndependent.getProcessRef returns, so callers need no cast.
	 */
	@Override
	Reference<ProcessModell> getReference();

	/**
	 * @return the description of the model
	 */
	String getDescription();

	/**
	 * @return the flow objects of the model
	 */
	List<FlowObject> getFlowObjects();

	/**
	 * @param type type of the flow objects
	 * @return the flow objects of the given type
	 */
	<T extends FlowObject> List<T> findByType(Class<T> type);

	/**
	 * @param id identifier of the flow object
	 * @return the flow object, or null
	 */
	FlowObject getFlowObjectByID(int id);

	/**
	 * @param uniqueName unique name of the flow object
	 * @return the flow object, or null
	 */
	FlowObject getFlowObjectByID(QName uniqueName);

	/**
	 * @return the process variables
	 */
	List<Parameter> getProperties();

	/**
	 * @return the process variables that are business keys, or null
	 */
	List<Parameter> getBusinessKeys();

	/**
	 * @return the process variable whose value groups the instances of a grouped FIFO model
	 */
	String getGroupField();

	/**
	 * @return whether instances are persistent (else volatile)
	 */
	boolean isPersistent();

	/**
	 * @return how volatile instances behave on a restart (1: volatile with recovery,
	 *         their start events and state are kept persistently)
	 */
	int getVolatilePoicy();

	/**
	 * @return whether instances are run in creation order
	 */
	boolean isFifo();

	/**
	 * @return whether FIFO order holds per group of instances only (see {@link #getGroupField()})
	 */
	boolean isGroupedFifo();

	/**
	 * @return whether messages are handled as mass data
	 */
	boolean isMassData();

	/**
	 * @return whether signals of the model's anonymous topics are delivered in order
	 */
	boolean isEnsureEventFifo();

	/**
	 * @return the priority of the instances
	 */
	SchedulePriority getPriority();

	/**
	 * @return whether a process started by another one takes over its priority
	 */
	boolean isPriorityDerived();

	/**
	 * @return the process type (1: executed with cooperative scheduling)
	 */
	int getProcessTyp();

	/**
	 * @return how instances are distributed over the cluster
	 */
	int getClusterMode();

	/**
	 * @return what happens to running instances on a redeploy: 0 abort, 1 restart, 2 deny the
	 *         redeploy
	 */
	int getRedeployPolicy();

	/**
	 * @return whether failed instances are restarted by hand only
	 */
	boolean isManualRestart();

	/**
	 * @return whether failed activities are kept for recovery
	 */
	boolean isUseRecovery();

	/**
	 * @return the trace mode plus one, or 0 for the server default
	 */
	int getLogLevel();

	/**
	 * @return whether the log of a finished instance is deleted
	 */
	boolean isDeleteLog();

	/**
	 * @return the transaction behaviour, or null for the standard one
	 */
	TransactionSpec getTransactionSpec();
}
