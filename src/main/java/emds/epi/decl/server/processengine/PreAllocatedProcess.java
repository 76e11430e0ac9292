package emds.epi.decl.server.processengine;

import java.io.Serializable;

/**
 * Process identifier and process group reserved for a process before it is created, so that its
 * schedule is prepared before the start work item runs.
 */
public class PreAllocatedProcess implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String processIdentifier;
	private final String processGroup;

	/**
	 * Neither value is checked; nulls are stored as given, and both stay fixed once the object is
	 * built.
	 */
	public PreAllocatedProcess(String processIdentifier, String processGroup) {
		this.processIdentifier = processIdentifier;
		this.processGroup = processGroup;
	}

	public String getProcessIdentifier() {
		return processIdentifier;
	}

	public String getProcessGroup() {
		return processGroup;
	}
}
