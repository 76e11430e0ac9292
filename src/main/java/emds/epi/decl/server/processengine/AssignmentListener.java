package emds.epi.decl.server.processengine;

/**
 * Implemented by variable values that want to know when they are assigned to a process token
 * (for example to lock what they refer to).
 */
public interface AssignmentListener {

	/**
	 * @param value the assigned value
	 * @param token the token the value was assigned to
	 */
	void onDataAssigned(Object value, ProcessToken token);
}
