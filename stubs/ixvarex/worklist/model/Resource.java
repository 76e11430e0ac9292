// Stand-in for the worklist server's model (outside code that cannot be had): one file of a resource bundle.
package ixvarex.worklist.model;

import java.io.Serializable;

/**
 * One file (page, image, ...) of a resource bundle.
 */
public class Resource implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String mimeType;
	private final byte[] content;


	public Resource(String name, String mimeType, byte[] content) {
		this.name = name;
		this.mimeType = mimeType;
		this.content = content;
	}


	public String getName() {
		return name;
	}


	public String getMimeType() {
		return mimeType;
	}


	public byte[] getContent() {
		return content;
	}
}
