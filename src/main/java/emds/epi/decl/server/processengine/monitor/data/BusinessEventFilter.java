package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * Selects the processes that threw (or caught) a business event; unset values match any.
 */
public class BusinessEventFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A primitive, defaulting to false, so unlike the string fields it has no unset value.
	 */
	private boolean throwing;
	private String externalElement;
	private String group;
	private String type;

	public boolean isThrowing() {
		return throwing;
	}

	public String getExternalElement() {
		return externalElement;
	}

	public String getGroup() {
		return group;
	}

	public String getType() {
		return type;
	}
}
