/*
 * Describes one variable declared by a process model, with a name, type, usage and message type
 * details. All fields are set once in the only constructor. Getters exist only for name and type.
 */
package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * A variable declared by a process model.
 */
public class ProcessVariable implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private String usage;
	private String messageTypeName;
	private String messageType;

	public ProcessVariable(String name, String type, String usage, String messageTypeName, String messageType) {
		this.name = name;
		this.type = type;
		this.usage = usage;
		this.messageTypeName = messageTypeName;
		this.messageType = messageType;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
