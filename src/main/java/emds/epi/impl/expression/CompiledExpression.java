package emds.epi.impl.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.type.BaseType;

/**
 * Base of the classes compiled from Java expressions (JavaExpressionFactory): the generated
 * evaluate method reads the variables it names and returns the value of the expression, which is
 * converted into the result type.
 */
public abstract class CompiledExpression extends CompiledCode implements ExpressionEvaluator {

	private String text;

	private BaseType resultType;

	/**
	 * Set on each new instance. A cached class can serve expressions with different texts and
	 * result types.
	 */
	void init(String text, BaseType resultType) {
		this.text = text;
		this.resultType = resultType;
	}

	public Object evaluateExpression(VariableContainer variables) throws EpiBaseException {
		try {
			return convert(evaluate(variables), resultType);
		}
		catch (EpiBaseException e) {
			throw e;
		}
		catch (Exception e) {
			throw new TechnicalException("Failed to evaluate expression [" + text + "]: " + e, e, false);
		}
	}

	/**
	 * Reads a variable, converted into the Java class of its type.
	 */
	protected static Object value(VariableContainer variables, String name, String typename) {
		return value(variables.getVariable(name), typename);
	}

	/**
	 * The generated code: the value of the expression over the variables.
	 */
	protected abstract Object evaluate(VariableContainer variables) throws Exception;
}
