/*
 * Holds everything a script compilation needs and, on compile, hands it unchanged to the Java
 * ExpressionFactory of the "ExpressionEvaluatorService" registry entry. The constructor only
 * stores its arguments, so no work happens until compile is called. Each call looks the service up
 * and compiles again, with no caching of the resulting class.
 */
package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.type.Parameter;

import java.util.List;

/**
 * Compiles a Java script into a class implementing the accessor type, through the Java
 * ExpressionFactory of the service "ExpressionEvaluatorService".
 */
public class ScriptCompiler<T> {

	private final ScenarioElement owner;
	private final Reference<JarFile> archive;
	private final String imports;
	private final List<Parameter> parameters;
	private final Class<T> accessorType;
	private final String script;
	private final List<String> defaultImports;

	public ScriptCompiler(ScenarioElement owner, Reference<JarFile> archive, String imports, List<Parameter> parameters,
			Class<T> accessorType, String script, List<String> defaultImports) {
		this.owner = owner;
		this.archive = archive;
		this.imports = imports;
		this.parameters = parameters;
		this.accessorType = accessorType;
		this.script = script;
		this.defaultImports = defaultImports;
	}

	public Class<? extends T> compile() throws EpiBaseException {
		ExpressionEvaluatorService service = ServiceRegistry.getServiceInstance("ExpressionEvaluatorService",
				ExpressionEvaluatorService.class);
		// The factory is looked up under the fixed language name "Java", so scripts are always
		// compiled as Java, whatever the owner.
		return service.getExpressionFactory("Java").compileScript(owner, archive, imports, parameters, accessorType,
				script, defaultImports);
	}
}
