package emds.util;

import java.io.Serializable;
import java.util.Base64;

/**
 * Binary content held as a process variable; its text form is the Base64 encoding of the content.
 */
public class Base64Binary implements Serializable {

	/**
	 * Kept fixed so that serialized values stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private final byte[] content;

	/**
	 * Creates empty binary content.
	 */
	public Base64Binary() {
		this.content = new byte[0];
	}

	@Override
	public String toString() {
		return Base64.getEncoder().encodeToString(content);
	}
}
