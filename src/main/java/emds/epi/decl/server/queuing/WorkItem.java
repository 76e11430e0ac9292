package emds.epi.decl.server.queuing;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A unit of work that the queue engine executes asynchronously, in the order of priority and
 * creation time, within one unit of work (RuntimeContext) per execution.
 */
public interface WorkItem extends Serializable {

	/** Scenario of work items that belong to no single scenario. */
	String GLOBAL_SCOPE = "GLOBAL";

	/** Result of onErrorOccured: the error is dealt with, the queue removes the item. */
	int ERROR_DISCARD = 0;

	/**
	 * Result of onErrorOccured: the queue executes the item again (setWorkItemIsReEexecuted, then
	 * isAllowedToProcess) after its error delay.
	 */
	int ERROR_RETRY = 1;

	/**
	 * Runs within one unit of work; an exception thrown here leads the queue to call
	 * onErrorOccured.
	 */
	void process() throws EpiBaseException;

	/**
	 * Called by the queue when process() failed.
	 *
	 * @param isFirstTime true on the first failure of this item
	 * @return ERROR_DISCARD or ERROR_RETRY
	 */
	int onErrorOccured(Exception e, boolean isFirstTime) throws EpiBaseException;

	/** Persistent items survive a restart of the server; volatile items do not. */
	QualityOfService getQualityOfService();

	/**
	 * Compared first; getCreationTime orders only items of equal priority.
	 */
	int getPriority();

	/** Creation time in milliseconds; orders items of equal priority. */
	long getCreationTime();

	/** The service the item is addressed to. */
	QName getRecipient();

	/** The node that must execute the item, or null for any node. */
	String getRequiredTargetNode();

	/**
	 * The source under which errors and events of the item are reported.
	 */
	EventSource getEventSource();

	ScenarioContext getContext();

	/** The scenario the item belongs to, or GLOBAL_SCOPE. */
	String getScenario();

	/** The variables whose referenced messages stay locked while the item waits, or null. */
	VariableContainer getVariablesLock();

	/** True if the item may join a global (XA) transaction. */
	boolean supportGlobalTransaction();

	/** True if the item may run while cooperative scheduling holds other items back. */
	boolean wantCooperativeScheduling();

	/** False if the item is obsolete and is to be dropped without processing. */
	boolean isAllowedToProcess() throws EpiBaseException;

	/** Tells the item that it is executed again (after an error or a restart of the server). */
	void setWorkItemIsReEexecuted();
}
