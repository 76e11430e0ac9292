package emds.util.type;

import java.io.Serializable;

/**
 * The type of a property (variable or parameter) of a process model.
 */
public interface BaseType extends Serializable {

	/**
	 * @return the name of the type in process models, e.g. "string", "int" or "boolean"
	 */
	String getTypename();

	/**
	 * @return the value a variable of this type starts with, or null for none
	 */
	Object getDefault();
}
