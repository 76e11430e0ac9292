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

	public ProcessVariable() {
	}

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

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public String getMessageTypeName() {
		return messageTypeName;
	}

	public void setMessageTypeName(String messageTypeName) {
		this.messageTypeName = messageTypeName;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
}
