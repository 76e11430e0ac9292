// Stand-in for the alert server's declarations (outside code that cannot be had): names an alert variable.
package ixvarex.alert.decl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names an alert variable: the source that publishes it and its name.
 */
public class VariableReference implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String sourceId;

	private final String variableName;


	public VariableReference(String sourceId, String variableName) {
		this.sourceId = sourceId;
		this.variableName = variableName;
	}


	@Override
	public boolean equals(Object obj) {
		return obj instanceof VariableReference && sourceId.equals(((VariableReference) obj).sourceId) && variableName.equals(((VariableReference) obj).variableName);
	}


	@Override
	public int hashCode() {
		return Objects.hash(sourceId, variableName);
	}


	@Override
	public String toString() {
		return sourceId + ":" + variableName;
	}
}
