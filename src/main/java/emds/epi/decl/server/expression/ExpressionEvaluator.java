package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;

/**
 * A compiled expression.
 */
public interface ExpressionEvaluator {

	/**
	 * Evaluates the expression over the variables (a process token, an event's properties, ...).
	 *
	 * @return the value, of the result type the expression was compiled for
	 */
	Object evaluateExpression(VariableContainer variables) throws EpiBaseException;
}
