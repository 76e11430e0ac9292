package emds.epi.decl.modell.process;

import java.util.List;

/**
 * An end event.
 */
public interface EventEnd extends Event {

	/**
	 * @return the assignments from the process variables to the trigger's parameters, or null
	 */
	List<Expression> getInputAssignments();

	/**
	 * @return the error result the process ends with, or null
	 */
	ErrorResult getResult();
}
