// Stand-in for the alert server's declarations (outside code that cannot be had): a component that offers alert variables.
package ixvarex.alert.decl;

import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

import java.util.List;

/**
 * A component that offers alert variables.
 */
public interface AlertVariableSource {

	String getVariableSourceId();


	List<VariableDecl> getVariablesDeclarations();


	/**
	 * Returns the values the property has among the known values of the variable (e.g. the
	 * scenarios for which a value was published).
	 */
	List<String> getAllowedValues(VariableReference variableReference, VariablePropertyDef queryProperty) throws Exception;
}
