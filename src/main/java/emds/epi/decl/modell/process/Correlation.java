package emds.epi.decl.modell.process;

/**
 * Matches an incoming message to a process instance.
 */
public interface Correlation {

	/**
	 * @return the condition that matches message and instance
	 */
	Expression getCondition();
}
