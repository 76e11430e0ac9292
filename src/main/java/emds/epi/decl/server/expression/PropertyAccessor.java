package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A compiled script (ScriptCompiler): it reads its parameters from a map of variables, runs, and
 * writes them back.
 */
public interface PropertyAccessor {

	/**
	 * @param identifier      the element that runs the script
	 * @param parameters      the variables the script reads and writes
	 * @param localParameters further local variables, or null
	 */
	void configure(ScenarioElement owner, QName identifier, List<Parameter> parameters, List<Parameter> localParameters,
			boolean optimizeForMassData, List<NamespaceDeclaration> namespaceContext) throws EpiBaseException;

	/** Takes the values of the parameters from the variables. */
	void onEnterScript(Class<? extends PropertyAccessor> accessor, Map<String, Object> variables)
			throws EpiBaseException;

	/**
	 * Runs the script on the values taken by onEnterScript; onLeaveScript then writes them back.
	 */
	void execute() throws EpiBaseException;

	/** Writes the values of the parameters into the result. */
	void onLeaveScript(Class<? extends PropertyAccessor> accessor, Map<String, Object> result) throws EpiBaseException;
}
