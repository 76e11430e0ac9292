package emds.epi.impl.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.expression.PropertyAccessor;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Base of the classes compiled from Java scripts (JavaExpressionFactory.compileScript): each
 * parameter is a field of the generated class, read from the variables before the script runs and
 * written to the result after it.
 */
public abstract class CompiledScript extends CompiledCode implements PropertyAccessor {

	private QName identifier;

	/**
	 * Only the identifier, used in error messages, and the namespace context for xpath are kept.
	 * The fields come from the generated class.
	 */
	public void configure(ScenarioElement owner, QName identifier, List<Parameter> parameters,
			List<Parameter> localParameters, boolean optimizeForMassData, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException {
		this.identifier = identifier;
		setNamespaceContext(namespaceContext);
	}

	/**
	 * Runs before execute, which then works on the fields set here.
	 */
	public void onEnterScript(Class<? extends PropertyAccessor> accessor, Map<String, Object> variables)
			throws EpiBaseException {
		try {
			read(variables);
		}
		catch (Exception e) {
			throw new TechnicalException("Failed to read the variables of script " + identifier + ": " + e, e, false);
		}
	}

	public void execute() throws EpiBaseException {
		try {
			// Platform exceptions pass unchanged. Any other failure is wrapped with the script's
			// identifier.
			run();
		}
		catch (EpiBaseException e) {
			throw e;
		}
		catch (Exception e) {
			throw new TechnicalException("Script " + identifier + " failed: " + e, e, false);
		}
	}

	public void onLeaveScript(Class<? extends PropertyAccessor> accessor, Map<String, Object> result)
			throws EpiBaseException {
		// Runs after execute and puts every parameter field into result, including fields the
		// script never changed.
		write(result);
	}

	/** The generated code: sets the fields from the variables. */
	protected abstract void read(Map<String, Object> variables) throws Exception;

	/** The generated code: the script. */
	protected abstract void run() throws Exception;

	/** The generated code: puts the fields into the result. */
	protected abstract void write(Map<String, Object> result);
}
