package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * A variable of a process log entry, its value as text; messageReference tells that the value is the
 * identifier of a message. Two entries are equal when their keys are, so a set holds one entry per
 * variable.
 */
public class ProcessVariables implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String value;
	/**
	 * True when the value text is a message identifier rather than the value itself.
	 */
	private boolean messageReference;

	public ProcessVariables() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isMessageReference() {
		return messageReference;
	}

	public void setMessageReference(boolean messageReference) {
		this.messageReference = messageReference;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ProcessVariables)) {
			return false;
		}
		String otherKey = ((ProcessVariables) obj).key;
		// Value and messageReference take no part, so of two entries with the same key a hash set
		// keeps the first one added.
		return key == null ? otherKey == null : key.equals(otherKey);
	}

	@Override
	public int hashCode() {
		// A null key hashes to 0, in line with equals treating two null keys as equal.
		return key == null ? 0 : key.hashCode();
	}
}
