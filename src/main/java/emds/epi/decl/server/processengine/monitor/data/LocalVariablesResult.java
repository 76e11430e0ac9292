package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;
import java.util.Map;

/**
 * The local (token) variables and the process variables of a token, by name.
 */
public class LocalVariablesResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Value> localVars;
	private Map<String, Value> processVars;

	/**
	 * The maps are kept as passed, not copied, so later changes by the caller show through.
	 */
	public LocalVariablesResult(Map<String, Value> localVars, Map<String, Value> processVars) {
		this.localVars = localVars;
		this.processVars = processVars;
	}

	public Map<String, Value> getLocalVars() {
		return localVars;
	}

	public Map<String, Value> getProcessVars() {
		return processVars;
	}
}
