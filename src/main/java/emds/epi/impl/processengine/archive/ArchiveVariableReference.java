package emds.epi.impl.processengine.archive;

import java.io.Serializable;
import java.util.List;

/**
 * One variable of an archived process state, kept as a bean so that it is written with the
 * ArchiveRecord. The mode tells how the value is kept: 0 a reference by identifier (value),
 * 1 a volatile message list copied entry by entry (mlistEntries, or values in older records),
 * 2 a Java-serialized value (serValue), 3 a null value.
 */
public class ArchiveVariableReference implements Serializable {

	/**
	 * Changing this makes archive records written earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String name;

	/**
	 * Defaults to 0, which the class comment defines as the reference mode, until setMode is
	 * called.
	 */
	private int mode;

	private String type;

	private String value;

	private byte[] serValue;

	private MessageListEntry[] mlistEntries;

	/**
	 * Read for mode 1 only in older records; newer ones use mlistEntries.
	 */
	private List<String> values;

	public ArchiveVariableReference() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * The kind of the value, e.g. a message, a message list or "JavaSerialized".
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The identifier of the referenced message or message list.
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The array is returned and stored as is, so the caller and this bean share it.
	 */
	public byte[] getSerValue() {
		return serValue;
	}

	public void setSerValue(byte[] serValue) {
		this.serValue = serValue;
	}

	public MessageListEntry[] getMlistEntries() {
		return mlistEntries;
	}

	public void setMlistEntries(MessageListEntry[] mlistEntries) {
		this.mlistEntries = mlistEntries;
	}

	/**
	 * The message references of a volatile message list, as older records keep them.
	 */
	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}
}
