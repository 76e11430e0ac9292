package emds.epi.decl.server.ScriptionService;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Compiles and runs the scripts of script tasks (service "ScriptService").
 */
public interface ScriptService {

	/**
	 * Compiles the script and keeps it under the identifier.
	 *
	 * @param owner          the element (process model) the script belongs to
	 * @param defaultImports classes the script may name without an import
	 */
	void registerScript(ScenarioElement owner, QName identifier, ScriptConfiguration configuration,
			List<String> defaultImports) throws EpiBaseException;

	/**
	 * Drops the compiled script that registerScript keeps under the identifier.
	 */
	void removeScript(QName identifier) throws EpiBaseException;

	/**
	 * Runs the script on the variables.
	 *
	 * @return the variables after the script
	 */
	VariableContainer executeScript(QName identifier, VariableContainer variables) throws EpiBaseException;
}
