package emds.epi.decl.server.processengine;

import java.io.Serializable;

/**
 * One named value of a variable container, as it is logged, archived and shown by the monitor.
 */
public class ProcessVariable implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final Object data;
	/**
	 * Null until setProcessID is called.
	 */
	private String processID;
	/**
	 * False unless set; when true, data holds the identifier of a message.
	 */
	private boolean objectIsMessage;

	public ProcessVariable(String name, Object data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public Object getData() {
		return data;
	}

	/**
	 * @return identifier of the process the variable belongs to, if set
	 */
	public String getProcessID() {
		return processID;
	}

	public void setProcessID(String processID) {
		this.processID = processID;
	}

	/**
	 * @return true when the logged value is the identifier of a message
	 */
	public boolean isObjectIsMessage() {
		return objectIsMessage;
	}

	public void setObjectIsMessage(boolean objectIsMessage) {
		this.objectIsMessage = objectIsMessage;
	}

	@Override
	public String toString() {
		// Uses the toString of data, which prints "null" when there is no value.
		return name + "=" + data;
	}
}
