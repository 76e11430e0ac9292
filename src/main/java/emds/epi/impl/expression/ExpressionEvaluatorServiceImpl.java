/*
 * Offers the expression evaluator service on top of a single JavaExpressionFactory.
 * compileExpression always delegates to it, whatever language the expression names.
 * getExpressionFactory returns that same instance, but only for the language "Java", compared
 * without case.
 */
package emds.epi.impl.expression;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;

/**
 * Service "ExpressionEvaluatorService": compiles the expressions and scripts of process models.
 * The one language, and the default, is "Java" (JavaExpressionFactory).
 */
public class ExpressionEvaluatorServiceImpl implements ExpressionEvaluatorService, Service {

	public static final String LANGUAGE_JAVA = "Java";

	/**
	 * One factory, and with it one compiler cache, serves every call of this service.
	 */
	private final JavaExpressionFactory javaFactory = new JavaExpressionFactory();

	public ExpressionEvaluator compileExpression(ScenarioElement owner, Expression expression,
			List<Parameter> parameters, BaseType resultType, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException {
		// The expression's language is not checked here; every expression is compiled as Java.
		return javaFactory.compileExpression(owner, expression, parameters, resultType, namespaceContext);
	}

	public ExpressionFactory getExpressionFactory(String language) throws EpiBaseException {
		// Case is ignored, so "java" also matches; a null language fails with a
		// ConfigurationException.
		if (!LANGUAGE_JAVA.equalsIgnoreCase(language)) {
			throw new ConfigurationException("No expression factory for the language " + language);
		}
		return javaFactory;
	}

	/**
	 * No configuration is read; the service takes no parameters.
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
	}

	public void releaseService() {
	}
}
