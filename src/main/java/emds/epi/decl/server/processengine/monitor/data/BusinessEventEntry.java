/*
 * Stores the four values of one business event in a mutable bean, filled either by the
 * four-argument constructor or by the setters and read back through the matching getters. It has
 * no behaviour beyond holding them, and it is Serializable.
 */
package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * A business event that a process threw or caught.
 */
public class BusinessEventEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String externalElement;
	private String type;
	private String group;
	/**
	 * True when the process threw the event and false when it caught it. An instance made with the
	 * no-argument constructor starts at false.
	 */
	private boolean throwing;

	public BusinessEventEntry() {
	}

	public BusinessEventEntry(String externalElement, String type, String group, boolean throwing) {
		this.externalElement = externalElement;
		this.type = type;
		this.group = group;
		this.throwing = throwing;
	}

	public String getExternalElement() {
		return externalElement;
	}

	public void setExternalElement(String externalElement) {
		this.externalElement = externalElement;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public boolean isThrowing() {
		return throwing;
	}

	public void setThrowing(boolean throwing) {
		this.throwing = throwing;
	}
}
