package emds.epi.decl.modell.process;

/**
 * A sequence flow; leaving a gateway it may carry a condition.
 */
public interface EdgeSequence extends Edge {

	/**
	 * @return the condition under which the flow is taken, or null
	 */
	Expression getCondition();

	/**
	 * @return whether the flow is taken when no condition of the gateway holds
	 */
	boolean isDefaultEdge();
}
