/*
 * Collects the criteria the monitor uses to pick processes: five state flags, a date range, a
 * scenario, model identifiers, a cluster node, business keys and an event filter. Every field has
 * a getter. All of them except the event filter also have a setter.
 */
package emds.epi.decl.server.processengine.monitor.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Selects the processes shown by the monitor: the states wanted, a time range, a scenario, process
 * models, business keys and business events; unset criteria select everything.
 */
public class ProcessFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The five state flags default to false. Each flag that is set adds processes in that state to
	 * the selection.
	 */
	private boolean running;
	private boolean warning;
	private boolean successfull;
	private boolean aborted;
	private boolean paused;
	/**
	 * Both range bounds are plain Date references and may be null. Whether they are inclusive is
	 * decided by the code that applies the filter.
	 */
	private Date fromDate;
	private Date toDate;
	private ScenarioIdentifier processScenario;
	private List<String> processModells;
	private String clusterNode;
	/**
	 * Ordered, because each entry's assignment joins it to the entry before it. Reordering the
	 * list changes the resulting condition.
	 */
	private List<BusinessKeyEntry> businessKeys;
	/**
	 * This field has only a getter here. A filter built with the no-argument constructor returns
	 * null for it.
	 */
	private BusinessEventFilter eventFilter;

	public ProcessFilter() {
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isWarning() {
		return warning;
	}

	public void setWarning(boolean warning) {
		this.warning = warning;
	}

	public boolean isSuccessfull() {
		return successfull;
	}

	public void setSuccessfull(boolean successfull) {
		this.successfull = successfull;
	}

	public boolean isAborted() {
		return aborted;
	}

	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public ScenarioIdentifier getProcessScenario() {
		return processScenario;
	}

	public void setProcessScenario(ScenarioIdentifier processScenario) {
		this.processScenario = processScenario;
	}

	public List<String> getProcessModells() {
		return processModells;
	}

	public void setProcessModells(List<String> processModells) {
		this.processModells = processModells;
	}

	public String getClusterNode() {
		return clusterNode;
	}

	public void setClusterNode(String clusterNode) {
		this.clusterNode = clusterNode;
	}

	public List<BusinessKeyEntry> getBusinessKeys() {
		return businessKeys;
	}

	public void setBusinessKeys(List<BusinessKeyEntry> businessKeys) {
		this.businessKeys = businessKeys;
	}

	public BusinessEventFilter getEventFilter() {
		return eventFilter;
	}
}
