/*
 * Holds the local and process variables of a token awaiting recovery as two lists, which are set
 * separately through their setters.
 */
package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;
import java.util.List;

/**
 * The variables of a token that waits for recovery.
 */
public class RecoveryData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both lists start as null and stay null until their setters are called.
	 */
	private List<ProcessVariables> localVariables;
	private List<ProcessVariables> processVariables;

	public RecoveryData() {
	}

	public void setLocalVariables(List<ProcessVariables> localVariables) {
		this.localVariables = localVariables;
	}

	public void setProcessVariables(List<ProcessVariables> processVariables) {
		this.processVariables = processVariables;
	}
}
