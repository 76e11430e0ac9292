package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;

/**
 * Compiles the expressions of process models (service "ExpressionEvaluatorService").
 */
public interface ExpressionEvaluatorService {

	/**
	 * Compiles the expression in the default language; see ExpressionFactory.compileExpression.
	 */
	ExpressionEvaluator compileExpression(ScenarioElement owner, Expression expression, List<Parameter> parameters,
			BaseType resultType, List<NamespaceDeclaration> namespaceContext) throws EpiBaseException;

	/**
	 * @param language e.g. "Java"
	 */
	ExpressionFactory getExpressionFactory(String language) throws EpiBaseException;
}
