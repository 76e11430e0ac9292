// Stand-in for the alert server's declarations (outside code that cannot be had): declares an alert variable of a source.
package ixvarex.alert.decl;

import emds.util.type.SimpleType;

import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

import java.io.Serializable;
import java.util.Set;

/**
 * Declaration of an alert variable: its name, its source, the properties its values carry and the
 * type of its values.
 */
public class VariableDecl implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String sourceId;
	private final Set<VariablePropertyDef> properties;
	private final SimpleType type;
	private String description;


	public VariableDecl(String name, String sourceId, Set<VariablePropertyDef> properties, SimpleType type) {
		this.name = name;
		this.sourceId = sourceId;
		this.properties = properties;
		this.type = type;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	@Override
	public String toString() {
		return sourceId + ":" + name + " (" + type + ", " + properties + "): " + description;
	}
}
