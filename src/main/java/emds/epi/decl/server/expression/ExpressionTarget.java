package emds.epi.decl.server.expression;

/**
 * One assignment of an AssignmentExpressionEvaluator: the target variable and the compiled
 * expression that gives its value.
 */
public class ExpressionTarget {

	private final String variable;
	private final ExpressionEvaluator fromExpr;

	/**
	 * Holds the target name and the compiled expression; neither is checked for null.
	 */
	public ExpressionTarget(String variable, ExpressionEvaluator fromExpr) {
		this.variable = variable;
		this.fromExpr = fromExpr;
	}

	public String getVariable() {
		return variable;
	}

	public ExpressionEvaluator getFromExpr() {
		return fromExpr;
	}
}
