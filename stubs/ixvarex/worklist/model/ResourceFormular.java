// Stand-in for the worklist server's model (outside code that cannot be had): a form taken from an installed resource bundle.
package ixvarex.worklist.model;

/**
 * Form whose pages come from an installed resource bundle.
 */
public class ResourceFormular implements ActivationType {

	private static final long serialVersionUID = 1L;

	private final String formularType;
	private final String resourceBundle;
	private final String rootResource;
	private final String finishResource;


	/**
	 * @param formularType kind of the pages, e.g. "HTML"
	 * @param resourceBundle name of the resource bundle holding the pages
	 * @param rootResource the page shown first
	 * @param finishResource the page shown after completion
	 */
	public ResourceFormular(String formularType, String resourceBundle, String rootResource, String finishResource) {
		this.formularType = formularType;
		this.resourceBundle = resourceBundle;
		this.rootResource = rootResource;
		this.finishResource = finishResource;
	}


	@Override
	public String toString() {
		return formularType + " form " + resourceBundle + "/" + rootResource + " (finish: " + finishResource + ")";
	}
}
