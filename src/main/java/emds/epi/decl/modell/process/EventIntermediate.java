package emds.epi.decl.modell.process;

import java.util.List;

/**
 * An intermediate event, in the flow or attached to the boundary of an activity.
 */
public interface EventIntermediate extends Event, CorrelationContainer {

	/**
	 * @return the assignments from the process variables to the trigger's parameters, or null
	 */
	List<Expression> getInputAssignments();

	/**
	 * @return the assignments from the trigger's parameters to the process variables, or null
	 */
	List<Expression> getOutputAssignments();

	/**
	 * @return the activity the event is attached to, or null for an event in the flow
	 */
	Activity getTarget();
}
