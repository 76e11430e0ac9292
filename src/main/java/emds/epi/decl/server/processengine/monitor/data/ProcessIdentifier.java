/*
 * Identifies a process by its identifier string and the cluster node holding it, as a simple
 * mutable pair. It defines no equals or hashCode, so two instances with the same values are
 * different keys in a map or set.
 */
package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * Identifies a process: its external process identifier and the cluster node that holds it.
 */
public class ProcessIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private String processIdentifier;
	private String node;

	public ProcessIdentifier() {
	}

	public ProcessIdentifier(String processIdentifier, String node) {
		this.processIdentifier = processIdentifier;
		this.node = node;
	}

	public String getProcessIdentifier() {
		return processIdentifier;
	}

	public void setProcessIdentifier(String processIdentifier) {
		this.processIdentifier = processIdentifier;
	}

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}
}
