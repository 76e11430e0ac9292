/*
 * Holds the name and type name of a variable declaration. Both are written through setters and
 * start as null.
 */
package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * Name and type name of a declared variable.
 */
public class VariableDeclaration implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String type;

	public VariableDeclaration() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}
}
