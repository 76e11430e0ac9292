package emds.epi.impl.processengine;

import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessVariable;
import emds.epi.decl.server.processengine.VariableContainer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Variables by name, with the error handed to the next node. It also records which variables were
 * set since the change set was last taken, so that trace events can carry only the changes.
 */
public class LocalVars implements VariableContainer, Serializable {

	/**
	 * Changing this makes containers serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The variables by name. */
	protected Map<String, Object> localVars = new HashMap<String, Object>();

	/** Names of the variables set since the change set was last taken. */
	protected Set<String> changeSet = new HashSet<String>();

	private ErrorObject defaultError;

	public LocalVars() {
	}

	/**
	 * Creates a container holding the given variables.
	 */
	public LocalVars(Map<String, Object> variables) {
		// All given variables count as changed, so the first takeChangedValues() reports every one
		// of them.
		localVars.putAll(variables);
		changeSet.addAll(variables.keySet());
	}

	@Override
	public Map<String, Object> getProperties() {
		// This is the live map, not a copy. Puts through it bypass changeSet, which is why
		// invalidateChangeSet() exists.
		return localVars;
	}

	@Override
	public Object getVariable(String name) {
		return localVars.get(name);
	}

	@Override
	public void setVariable(String name, Object value) {
		localVars.put(name, value);
		// A null value is stored and counted as a change like any other value.
		changeSet.add(name);
	}

	@Override
	public Set<ProcessVariable> getAllValues() {
		// The order follows the HashMap, not the order in which variables were set.
		Set<ProcessVariable> result = new LinkedHashSet<ProcessVariable>();
		for (Map.Entry<String, Object> entry : localVars.entrySet()) {
			result.add(variable(entry.getKey(), entry.getValue()));
		}
		return result;
	}

	private static ProcessVariable variable(String name, Object value) {
		ProcessVariable variable = new ProcessVariable(name, value);
		// A null value gives false.
		variable.setObjectIsMessage(value instanceof Message);
		return variable;
	}

	/**
	 * Counts every variable as changed: used after the variables were written through
	 * getProperties(), which the change tracking does not see.
	 */
	@Override
	public void invalidateChangeSet() {
		changeSet.addAll(localVars.keySet());
	}

	/**
	 * Returns the variables set since the last call and starts a new change set.
	 */
	public Set<ProcessVariable> takeChangedValues() {
		Set<ProcessVariable> result = new LinkedHashSet<ProcessVariable>();
		for (String name : changeSet) {
			// A name may have been removed through getProperties(). Such names are skipped, so a
			// removal is never reported.
			if (localVars.containsKey(name)) {
				result.add(variable(name, localVars.get(name)));
			}
		}
		// Cleared only after the result is built, so each change is reported once. A second call
		// with no set in between returns an empty set.
		changeSet.clear();
		return result;
	}

	@Override
	public ErrorObject getDefaultError() {
		return defaultError;
	}

	@Override
	public void setDefaultError(ErrorObject errorObject) {
		this.defaultError = errorObject;
	}

	/**
	 * Copies the variables of the other container into this one, and its error if it has one.
	 */
	public void append(VariableContainer other) {
		if (other == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : other.getProperties().entrySet()) {
			// Goes through setVariable so that the copied names enter the change set.
			setVariable(entry.getKey(), entry.getValue());
		}
		// A null error in the other container never clears ours.
		if (other.getDefaultError() != null) {
			defaultError = other.getDefaultError();
		}
	}

	/**
	 * Writes the variables, the change set and the error; subclasses write their own state first.
	 */
	public void writeObject(ObjectOutputStream out) throws IOException {
		// This order must match readObject. Changing either side alone breaks reading.
		out.writeObject(localVars);
		out.writeObject(changeSet);
		out.writeObject(defaultError);
	}

	/**
	 * Reads what writeObject wrote, in the same order.
	 */
	@SuppressWarnings("unchecked")
	public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		localVars = (Map<String, Object>) in.readObject();
		changeSet = (Set<String>) in.readObject();
		defaultError = (ErrorObject) in.readObject();
	}

	@Override
	public String toString() {
		return localVars.toString();
	}
}
