/*
 * Holds a concurrent map from script identifier to a compiled accessor class, along with the owner
 * and configuration it was registered with. registerScript compiles the script with the expression
 * factory for its language and stores the result. removeScript drops one entry and releaseService
 * drops all of them. executeScript needs an earlier registerScript for its identifier: it runs a
 * new accessor on the given variables and returns them merged with the values the script hands
 * back.
 */
package emds.epi.impl.script;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.ScriptionService.ScriptConfiguration;
import emds.epi.decl.server.ScriptionService.ScriptService;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.decl.server.expression.PropertyAccessor;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * Service "ScriptService": compiles the scripts of script tasks when they are registered (through
 * the expression factory of their language) and runs them on the variables of a work item.
 */
public class ScriptServiceImpl implements ScriptService, Service {

	private final Map<QName, RegisteredScript> scripts = new ConcurrentHashMap<QName, RegisteredScript>();

	public void registerScript(ScenarioElement owner, QName identifier, ScriptConfiguration configuration,
			List<String> defaultImports) throws EpiBaseException {
		ExpressionEvaluatorService expressionService = ServiceRegistry.getServiceInstance(
				"ExpressionEvaluatorService", ExpressionEvaluatorService.class);
		// If compilation throws, nothing is stored, so a failed registration keeps any script
		// registered earlier under the identifier.
		Class<? extends PropertyAccessor> accessor = expressionService
				.getExpressionFactory(configuration.getLanguage()).compileScript(owner, configuration.getJarReference(),
						configuration.getImports(), configuration.getScriptParameters(), PropertyAccessor.class,
						configuration.getScript(), defaultImports);
		// Replaces any script already registered under the same identifier.
		scripts.put(identifier, new RegisteredScript(owner, configuration, accessor));
	}

	public void removeScript(QName identifier) throws EpiBaseException {
		scripts.remove(identifier);
	}

	/**
	 * Runs a new instance of the script class: its parameters are read from the variables, and the
	 * result is the variables with the parameters as the script left them.
	 */
	public VariableContainer executeScript(QName identifier, VariableContainer variables) throws EpiBaseException {
		RegisteredScript script = scripts.get(identifier);
		if (script == null) {
			throw new TechnicalException("The script " + identifier + " is not registered", false);
		}
		PropertyAccessor accessor;
		try {
			// Each call gets a new instance, so calls share no accessor state; the compiled class
			// needs a no-argument constructor.
			accessor = script.accessor.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e) {
			throw new TechnicalException("Failed to create the script " + identifier, e, false);
		}
		accessor.configure(script.owner, identifier, script.configuration.getScriptParameters(), null,
				script.configuration.isOptimizeForMassData(), null);
		// The script reads its parameters from the variables' properties before execute runs.
		accessor.onEnterScript(script.accessor, variables.getProperties());
		accessor.execute();
		Map<String, Object> values = new HashMap<String, Object>();
		// The script writes the values it leaves behind into this empty map.
		accessor.onLeaveScript(script.accessor, values);
		LocalVars result = new LocalVars();
		// Input variables are copied first so returned values overwrite them; e.g. input a=1, b=2
		// with returned b=5 gives a=1, b=5.
		result.append(variables);
		for (Map.Entry<String, Object> value : values.entrySet()) {
			result.setVariable(value.getKey(), value.getValue());
		}
		return result;
	}

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
	}

	public void releaseService() {
		scripts.clear();
	}

	/** A compiled script with what it was registered with. */
	private static class RegisteredScript {
		final ScenarioElement owner;
		final ScriptConfiguration configuration;
		final Class<? extends PropertyAccessor> accessor;

		RegisteredScript(ScenarioElement owner, ScriptConfiguration configuration,
				Class<? extends PropertyAccessor> accessor) {
			this.owner = owner;
			this.configuration = configuration;
			this.accessor = accessor;
		}
	}
}
