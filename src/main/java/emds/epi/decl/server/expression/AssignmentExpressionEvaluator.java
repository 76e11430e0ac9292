package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The data mapping of a flow object: a list of assignments "target = expression", each
 * expression over the source variables, each target a variable of the target container.
 * The expressions are compiled once by the service "ExpressionEvaluatorService".
 */
public class AssignmentExpressionEvaluator {

	private final List<ExpressionTarget> targets = new ArrayList<ExpressionTarget>();

	/**
	 * @param assignments      the assignments, each of the form "target = expression"; may be null
	 * @param sourceParameters the variables the expressions may read
	 * @param targetParameters the variables that may be assigned; they give the result types
	 */
	public AssignmentExpressionEvaluator(ScenarioElement owner, List<Expression> assignments,
			List<Parameter> sourceParameters, List<Parameter> targetParameters, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException {
		// No assignments gives an evaluator that sets nothing; the service is then not looked up.
		if (assignments == null) {
			return;
		}
		ExpressionEvaluatorService service = ServiceRegistry.getServiceInstance("ExpressionEvaluatorService",
				ExpressionEvaluatorService.class);
		for (Expression assignment : assignments) {
			String text = assignment.getText();
			// Splits at the first plain '=', so comparisons inside the expression stay intact,
			// e.g. "a = b == c" assigns "b == c" to a.
			int operator = findAssignmentOperator(text);
			if (operator < 0) {
				throw new ConfigurationException("Invalid assignment [" + text + "], expected <variable> = <expression>");
			}
			String variable = text.substring(0, operator).trim();
			final String source = text.substring(operator + 1).trim();
			// A target not among targetParameters is compiled without a result type rather than
			// rejected.
			Parameter target = findParameter(targetParameters, variable);
			ExpressionEvaluator fromExpr = service.compileExpression(owner, new Expression() {
				public String getText() {
					return source;
				}
			}, sourceParameters, target != null ? target.getType() : null, namespaceContext);
			// Kept in model order; evaluate runs them in this order.
			targets.add(new ExpressionTarget(variable, fromExpr));
		}
	}

	/**
	 * Evaluates every assignment over the source and sets its target variable in the target.
	 */
	public void evaluate(VariableContainer source, VariableContainer target) throws EpiBaseException {
		for (ExpressionTarget expressionTarget : targets) {
			// Every expression reads the source container, so it sees another assignment's result
			// only if source and target are the same container.
			target.setVariable(expressionTarget.getVariable(), expressionTarget.getFromExpr().evaluateExpression(source));
		}
	}

	/**
	 * @return the assignment of the variable, or null if none assigns it
	 */
	public ExpressionTarget getTargetForVariable(String variable) {
		for (ExpressionTarget expressionTarget : targets) {
			// Returns the first match when a variable is assigned more than once.
			if (expressionTarget.getVariable().equals(variable)) {
				return expressionTarget;
			}
		}
		return null;
	}

	/**
	 * The position of the first '=' that is not part of "==", "!=", "<=" or ">=".
	 */
	private static int findAssignmentOperator(String text) {
		for (int i = 0; i < text.length(); i++) {
			// For "x<=1" the '=' follows '<' and is skipped; "x = 1" gives position 2.
			if (text.charAt(i) == '=' && (i + 1 >= text.length() || text.charAt(i + 1) != '=')
					&& (i == 0 || "=!<>".indexOf(text.charAt(i - 1)) < 0)) {
				return i;
			}
		}
		return -1;
	}

	private static Parameter findParameter(List<Parameter> parameters, String name) {
		if (parameters != null) {
			for (Parameter parameter : parameters) {
				if (parameter.getName().equals(name)) {
					return parameter;
				}
			}
		}
		return null;
	}
}
