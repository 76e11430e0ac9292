package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * A variable value as text with the name of its type (for example "5" and "Integer").
 */
public class Value implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;
	private String type;

	/**
	 * Immutable: value and type are set only here.
	 */
	public Value(String value, String type) {
		this.value = value;
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}
}
