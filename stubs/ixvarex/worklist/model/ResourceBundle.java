// Stand-in for the worklist server's model (outside code that cannot be had): the files of a form, installed as one bundle.
package ixvarex.worklist.model;

import java.io.Serializable;
import java.util.List;

/**
 * Named set of resources (the pages of a form).
 */
public class ResourceBundle implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String locale;
	private final List<Resource> resources;


	/**
	 * @param locale the locale of the resources, the empty string for the default
	 */
	public ResourceBundle(String name, String locale, List<Resource> resources) {
		this.name = name;
		this.locale = locale;
		this.resources = resources;
	}


	public String getName() {
		return name;
	}


	public String getLocale() {
		return locale;
	}


	public List<Resource> getResources() {
		return resources;
	}
}
