package emds.webservice.factory;

/**
 * Failure while mapping Java objects to or from XML or while calling a web service.
 */
public class WSException extends Exception {

	private static final long serialVersionUID = 1L;


	public WSException(String message) {
		super(message);
	}


	/**
	 * The cause is kept so that the proxy can chain it to the exception it throws.
	 */
	public WSException(String message, Throwable cause) {
		super(message, cause);
	}
}
