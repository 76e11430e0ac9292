/*
 * Turns the expressions and scripts of process models into Java source text and compiles it
 * through one shared InMemoryCompiler. compileExpression builds a CompiledExpression subclass
 * whose evaluate method declares a final local for each usable parameter the text mentions and
 * then returns the text. It instantiates that class and sets its text, result type and namespaces.
 * compileScript builds a CompiledScript subclass with one field per usable parameter and generated
 * read, run and write methods, and returns the class itself. Both keep only parameters named by a
 * Java name, and the first of each name wins.
 */
package emds.epi.impl.expression;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleTypes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.lang.model.SourceVersion;

/**
 * The "Java" expression factory: an expression is a Java expression, a script the body of a
 * method, over the variables named like their parameters and typed with the Java classes of their
 * types (PropertyTypes.getJavaType). Both are compiled into classes (CompiledExpression,
 * CompiledScript) by the JDK's compiler. The classes of a scenario's archive are not available to
 * scripts; they are compiled against the classes of the server.
 */
public class JavaExpressionFactory implements ExpressionFactory {

	/**
	 * Shared by both compile methods; the compiler caches by source text, so an identical
	 * generated source reuses one class.
	 */
	private final InMemoryCompiler compiler = new InMemoryCompiler();

	public ExpressionEvaluator compileExpression(ScenarioElement owner, Expression expression,
			List<Parameter> parameters, BaseType resultType, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException {
		String text = expression == null ? null : expression.getText();
		// no expression: true for a condition, else null
		if (text == null || text.trim().length() == 0) {
			// A missing or blank expression compiles nothing: a BOOLEAN result type yields TRUE,
			// any other type yields null, whatever the variables.
			final Object value = resultType == SimpleTypes.BOOLEAN ? Boolean.TRUE : null;
			return variables -> value;
		}
		StringBuilder source = new StringBuilder();
		appendImports(source, null, PropertyTypes.defaultImports());
		source.append("public final class ").append(InMemoryCompiler.CLASS_NAME).append(" extends ")
				.append(CompiledExpression.class.getName()).append(" {\n");
		source.append("protected Object evaluate(").append(VariableContainer.class.getName())
				.append(" $vars) throws Exception {\n");
		for (Parameter parameter : usableParameters(parameters).values()) {
			// Only the parameters the text mentions are declared. The name must not follow a word
			// character, $ or dot, and must not precede a word character or $. For a parameter
			// amount, "amount > 0" matches, but "order.amount" and "amount2" do not.
			if (Pattern.compile("(?<![\\w$.])" + Pattern.quote(parameter.getName()) + "(?![\\w$])").matcher(text).find()) {
				String type = javaType(parameter);
				// Each local is cast from value(...), which converts the variable into the Java
				// class of its type; a failing cast surfaces from evaluateExpression as a
				// TechnicalException.
				source.append("final ").append(type).append(' ').append(parameter.getName()).append(" = (").append(type)
						.append(") value($vars, \"").append(parameter.getName()).append("\", ")
						.append(typename(parameter)).append(");\n");
			}
		}
		// The text is wrapped in parentheses on lines of its own, so it must be a single
		// expression, and a trailing line comment in it cannot swallow the closing parenthesis.
		source.append("return (\n").append(text).append("\n);\n}\n}\n");
		CompiledExpression evaluator;
		try {
			evaluator = (CompiledExpression) compiler.compile(source.toString(), "expression [" + text + "] of " + name(owner))
					.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Failed to create expression [" + text + "]", e);
		}
		// Text, result type and namespaces are set after instantiation, because the generated
		// class is created through its no-argument constructor.
		evaluator.init(text, resultType);
		evaluator.setNamespaceContext(namespaceContext);
		return evaluator;
	}

	public <T> Class<? extends T> compileScript(ScenarioElement owner, Reference<JarFile> archive, String imports,
			List<Parameter> parameters, Class<T> accessorType, String script, List<String> defaultImports)
			throws EpiBaseException {
		// The insertion order of this map fixes the order of the fields, the reads and the writes.
		Map<String, Parameter> fields = usableParameters(parameters);
		StringBuilder source = new StringBuilder();
		appendImports(source, imports, defaultImports);
		source.append("public final class ").append(InMemoryCompiler.CLASS_NAME).append(" extends ")
				.append(CompiledScript.class.getName()).append(" {\n");
		StringBuilder read = new StringBuilder("protected void read(java.util.Map<String, Object> $vars) throws Exception {\n");
		StringBuilder write = new StringBuilder("protected void write(java.util.Map<String, Object> $result) {\n");
		for (Parameter parameter : fields.values()) {
			String name = parameter.getName();
			String type = javaType(parameter);
			source.append(type).append(' ').append(name).append(";\n");
			// read converts each entry of the variable map by its type name; a missing key gives
			// null from Map.get, and value returns null unchanged.
			read.append(name).append(" = (").append(type).append(") value($vars.get(\"").append(name).append("\"), ")
					.append(typename(parameter)).append(");\n");
			// write puts every field back under the parameter's name, including fields the script
			// did not change.
			write.append("$result.put(\"").append(name).append("\", ").append(name).append(");\n");
		}
		source.append(read).append("}\n").append(write).append("}\n");
		// A null script gives an empty run method.
		source.append("protected void run() throws Exception {\n").append(script == null ? "" : script).append("\n}\n}\n");
		// asSubclass throws ClassCastException when the compiled class is not an accessorType.
		return compiler.compile(source.toString(), "script of " + name(owner)).asSubclass(accessorType);
	}

	/**
	 * The parameters that code can name (their names are Java identifiers), the first of each name.
	 */
	private static Map<String, Parameter> usableParameters(List<Parameter> parameters) {
		Map<String, Parameter> result = new LinkedHashMap<String, Parameter>();
		for (Parameter parameter : parameters == null ? Collections.<Parameter> emptyList() : parameters) {
			// SourceVersion.isName rejects keywords and texts that are not Java names, such as
			// "class" or "a-b"; for a repeated name the first parameter is kept.
			if (SourceVersion.isName(parameter.getName()) && !result.containsKey(parameter.getName())) {
				result.put(parameter.getName(), parameter);
			}
		}
		return result;
	}

	/**
	 * Writes the import declarations given, then one for each default import.
	 */
	private static void appendImports(StringBuilder source, String imports, List<String> defaultImports) {
		if (imports != null) {
			// The given imports are copied verbatim, so they must already be complete import
			// declarations.
			source.append(imports).append('\n');
		}
		for (String name : defaultImports) {
			source.append("import ").append(name).append(";\n");
		}
	}

	private static String javaType(Parameter parameter) {
		// The canonical name is used because it writes nested classes with dots and arrays with
		// [], as Java source needs.
		return PropertyTypes.getJavaType(parameter.getType()).getCanonicalName();
	}

	/** The type name as a Java literal. */
	private static String typename(Parameter parameter) {
		if (parameter.getType() == null) {
			return "null";
		}
		// Backslashes are doubled before quotes are escaped, so the escapes added for quotes are
		// not doubled again; a type name my"type becomes the literal "my\"type".
		return '"' + parameter.getType().getTypename().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static String name(ScenarioElement owner) {
		// A missing owner shows as ? in the compile error messages.
		return owner == null ? "?" : String.valueOf(owner.getQualifiedName());
	}
}
