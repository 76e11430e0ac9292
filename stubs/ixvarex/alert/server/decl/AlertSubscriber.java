// Stand-in for the alert server's declarations (outside code that cannot be had): receives the values of alert variables.
package ixvarex.alert.server.decl;

import ixvarex.alert.decl.VariableReference;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

import java.util.Map;

/**
 * Receives the values that publishers send for the variables it subscribed to.
 */
public interface AlertSubscriber {

	/**
	 * A value of the variable was published; the properties tell which instance of the variable
	 * it belongs to (e.g. scenario and process model).
	 */
	void onVariableChanged(VariableReference variable, Map<VariablePropertyDef, String> properties, Object value);
}
