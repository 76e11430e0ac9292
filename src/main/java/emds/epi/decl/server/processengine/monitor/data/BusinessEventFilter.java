package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * Selects the processes that threw (or caught) a business event; unset values match any.
 */
public class BusinessEventFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean throwing;
	private String externalElement;
	private String group;
	private String type;

	public BusinessEventFilter() {
	}

	public boolean isThrowing() {
		return throwing;
	}

	public void setThrowing(boolean throwing) {
		this.throwing = throwing;
	}

	public String getExternalElement() {
		return externalElement;
	}

	public void setExternalElement(String externalElement) {
		this.externalElement = externalElement;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
