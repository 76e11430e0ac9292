/*
 * Describes one deployed process model for the monitor. It holds its identifier, name, description
 * and declared variables, plus persistence, ordering and priority settings that are written
 * through setters. The producer fills every field. The class holds no logic.
 */
package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;
import java.util.List;

/**
 * A deployed process model of a scenario as shown by the monitor.
 */
public class MonitorProcessModellInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String modellIdentifier;
	private String name;
	private String description;
	/**
	 * Held by reference as passed to the setter. The class neither copies the list nor checks it
	 * for null, so a caller that changes the list afterwards changes what this object reports.
	 */
	private List<ProcessVariable> processVariables;
	private boolean manualRestart;
	private boolean persistent;
	private boolean massData;
	private boolean fifo;
	/**
	 * Kept as text rather than a number, so any ordering by priority is up to the code that reads
	 * it.
	 */
	private String priority;

	public MonitorProcessModellInfo() {
	}

	public String getModellIdentifier() {
		return modellIdentifier;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<ProcessVariable> getProcessVariables() {
		return processVariables;
	}

	public void setModellIdentifier(String modellIdentifier) {
		this.modellIdentifier = modellIdentifier;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setProcessVariables(List<ProcessVariable> processVariables) {
		this.processVariables = processVariables;
	}

	public void setManualRestart(boolean manualRestart) {
		this.manualRestart = manualRestart;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public void setMassData(boolean massData) {
		this.massData = massData;
	}

	public void setFifo(boolean fifo) {
		this.fifo = fifo;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}
}
