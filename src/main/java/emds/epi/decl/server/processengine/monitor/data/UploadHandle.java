package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * Handle under which the uploads of a user are collected by the UploadManager.
 */
public class UploadHandle implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There is no equals or hashCode; two handles with the same identifier are different objects
	 * and unequal.
	 */
	private String identifier;

	public UploadHandle(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}
}
