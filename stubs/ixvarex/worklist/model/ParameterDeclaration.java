// Stand-in for the worklist server's model (outside code that cannot be had): a parameter of an entry type.
package ixvarex.worklist.model;

import java.io.Serializable;

/**
 * Parameter of a worklist entry type.
 */
public class ParameterDeclaration implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final boolean input;
	private final ParameterType type;


	/**
	 * @param input true when the entry shows the value to the person, false when the person enters it
	 */
	public ParameterDeclaration(String name, String description, boolean input, ParameterType type) {
		this.name = name;
		this.description = description;
		this.input = input;
		this.type = type;
	}


	@Override
	public String toString() {
		return name + " (" + type + (input ? ", shown" : ", entered") + "): " + description;
	}
}
