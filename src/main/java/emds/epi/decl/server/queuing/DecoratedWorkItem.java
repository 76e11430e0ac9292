/*
 * Every WorkItem method is forwarded unchanged to the one wrapped item, so a subclass overrides
 * only the calls it changes. The queue keeps seeing the wrapped item's priority, creation time,
 * recipient, target node, scenario and quality of service. The wrapped item is a non-transient
 * field of a Serializable type, so it is serialized together with the decorator.
 */
package emds.epi.decl.server.queuing;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.VariableContainer;

import javax.xml.namespace.QName;

/**
 * A work item that wraps another one and hands every call on to it; subclasses add behaviour
 * around process() or onErrorOccured().
 */
public abstract class DecoratedWorkItem implements WorkItem {

	private static final long serialVersionUID = 1L;

	private final WorkItem item;

	/**
	 * There is no null check; with a null item, each forwarded call throws NullPointerException.
	 */
	public DecoratedWorkItem(WorkItem item) {
		this.item = item;
	}

	public void process() throws EpiBaseException {
		item.process();
	}

	/**
	 * The retry decision stays with the wrapped item, so the queue gets exactly its ERROR_DISCARD
	 * or ERROR_RETRY.
	 */
	public int onErrorOccured(Exception e, boolean isFirstTime) throws EpiBaseException {
		return item.onErrorOccured(e, isFirstTime);
	}

	public QualityOfService getQualityOfService() {
		return item.getQualityOfService();
	}

	public int getPriority() {
		return item.getPriority();
	}

	public long getCreationTime() {
		return item.getCreationTime();
	}

	public QName getRecipient() {
		return item.getRecipient();
	}

	public String getRequiredTargetNode() {
		return item.getRequiredTargetNode();
	}

	public EventSource getEventSource() {
		return item.getEventSource();
	}

	public ScenarioContext getContext() {
		return item.getContext();
	}

	public String getScenario() {
		return item.getScenario();
	}

	public VariableContainer getVariablesLock() {
		return item.getVariablesLock();
	}

	public boolean supportGlobalTransaction() {
		return item.supportGlobalTransaction();
	}

	public boolean wantCooperativeScheduling() {
		return item.wantCooperativeScheduling();
	}

	public boolean isAllowedToProcess() throws EpiBaseException {
		return item.isAllowedToProcess();
	}

	/**
	 * The re-execution mark is forwarded so that the state of the wrapped item, not the decorator,
	 * records it.
	 */
	public void setWorkItemIsReEexecuted() {
		item.setWorkItemIsReEexecuted();
	}
}
