package emds.epi.decl.modell.process;

import java.util.List;

/**
 * A start event; without a trigger the process is started by a call (API or sub-process).
 */
public interface EventStart extends Event, CorrelationContainer {

	/**
	 * @return the assignments from the trigger's parameters to the process variables, or null
	 */
	List<Expression> getOutputAssignments();
}
