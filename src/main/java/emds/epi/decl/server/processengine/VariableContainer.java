package emds.epi.decl.server.processengine;

import java.util.Map;
import java.util.Set;

/**
 * Named variables of a process token, an event or a work item, plus the error handed along an
 * error edge.
 */
public interface VariableContainer {

	/**
	 * @return the variables by name; changes to the map change the container
	 */
	Map<String, Object> getProperties();

	/**
	 * Reads one variable by name from the variables held in getProperties.
	 */
	Object getVariable(String name);

	void setVariable(String name, Object value);

	/**
	 * @return every variable as name and value
	 */
	Set<ProcessVariable> getAllValues();

	/**
	 * Forgets which variables were changed since the last save.
	 */
	void invalidateChangeSet();

	/**
	 * @return the error handed to the next node, or null
	 */
	ErrorObject getDefaultError();

	/**
	 * Sets the error that getDefaultError hands to the next node along an error edge.
	 */
	void setDefaultError(ErrorObject errorObject);
}
