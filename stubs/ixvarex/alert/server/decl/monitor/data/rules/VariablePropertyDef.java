// Stand-in for the alert server's declarations (outside code that cannot be had): the properties (dimensions) of an alert variable.
package ixvarex.alert.server.decl.monitor.data.rules;

/**
 * Property (dimension) that tells apart the values of an alert variable, e.g. one value per
 * scenario and process model.
 */
public enum VariablePropertyDef {
	SCENARIO_ID,
	SCENARIO_NAME,
	SOURCE_ID,
	SOURCE_NAME,
	SOURCE_TYPE,
	SOURCE_SUBTYPE,
	GROUP_NAME
}
