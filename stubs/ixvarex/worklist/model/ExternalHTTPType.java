// Stand-in for the worklist server's model (outside code that cannot be had): an entry shown by an external web page.
package ixvarex.worklist.model;

/**
 * Entry shown by an external web page.
 */
public class ExternalHTTPType implements ActivationType {

	private static final long serialVersionUID = 1L;

	private final String url;
	private final int openMode;


	/**
	 * @param url address of the page
	 * @param openMode how the page is opened by the worklist client
	 */
	public ExternalHTTPType(String url, int openMode) {
		this.url = url;
		this.openMode = openMode;
	}


	@Override
	public String toString() {
		return "page " + url + " (mode " + openMode + ")";
	}
}
