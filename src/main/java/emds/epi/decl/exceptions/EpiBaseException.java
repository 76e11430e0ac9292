package emds.epi.decl.exceptions;

/**
 * Base of all checked exceptions of the platform.
 */
public class EpiBaseException extends Exception {

	private static final long serialVersionUID = 1L;


	public EpiBaseException(String message) {
		super(message);
	}


	/**
	 * With a null cause, the message stays null.
	 */
	public EpiBaseException(Throwable cause) {
		super(cause);
	}


	public EpiBaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
