package emds.epi.decl.modell;

import emds.epi.decl.modell.process.Expression;
import emds.util.type.Parameter;

import java.util.List;

/**
 * A mapping between messages, executed by the MappingService: assignments over its parameters.
 */
public interface MessageMapping extends ScenarioElement {

	/**
	 * @return the parameters: the variables the assignments read and those they write
	 */
	List<Parameter> getParameters();

	/**
	 * @return the assignments, each "target = expression", in the order they are run
	 */
	List<Expression> getAssignments();
}
