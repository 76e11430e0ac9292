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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
