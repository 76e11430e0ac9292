package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;

/**
 * Compiles the expressions and scripts of one language.
 */
public interface ExpressionFactory {

	/**
	 * @param owner            the element the expression belongs to
	 * @param parameters       the variables the expression may read
	 * @param resultType       the type of the value, or null for any
	 * @param namespaceContext namespace prefixes the expression may use
	 */
	ExpressionEvaluator compileExpression(ScenarioElement owner, Expression expression, List<Parameter> parameters,
			BaseType resultType, List<NamespaceDeclaration> namespaceContext) throws EpiBaseException;

	/**
	 * Compiles a script into a class that implements the accessor type; the script reads and writes
	 * the parameters.
	 *
	 * @param archive        archive with further classes, or null
	 * @param imports        import declarations of the script, or null
	 * @param defaultImports classes the script may name without an import
	 */
	<T> Class<? extends T> compileScript(ScenarioElement owner, Reference<JarFile> archive, String imports,
			List<Parameter> parameters, Class<T> accessorType, String script, List<String> defaultImports)
			throws EpiBaseException;
}
