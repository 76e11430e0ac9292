// Stand-in for the worklist server's model (outside code that cannot be had): type of an entry parameter.
package ixvarex.worklist.model;

/**
 * Type of a parameter of a worklist entry.
 */
public enum ParameterType {
	String,
	Integer,
	Boolean,
	Double
}
