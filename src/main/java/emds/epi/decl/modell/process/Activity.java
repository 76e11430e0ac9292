package emds.epi.decl.modell.process;

import java.util.List;

import emds.util.Duration;

/**
 * A task of a process model.
 */
public interface Activity extends FlowObject {

	/**
	 * @return the intermediate events attached to the boundary of the activity
	 */
	List<EventIntermediate> getEvents();

	/**
	 * @return the assignments from the process variables to the parameters of the activity, or null
	 */
	List<Expression> getInputAssignments();

	/**
	 * @return the assignments from the parameters of the activity to the process variables, or null
	 */
	List<Expression> getOutputAssignments();

	/**
	 * @return the loop the activity is repeated in, or null
	 */
	ScriptLoop getLoop();

	/**
	 * @return whether the modeller defined the retry settings
	 */
	boolean isUserDefined();

	/**
	 * @return the number of retries after a failure
	 */
	int getRetryCount();

	/**
	 * @return the delay between retries
	 */
	Duration getRetryDelay();
}
