package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.TechnicalException;

/**************************************************************************************************/
/**
 * Exception that is thrown when a token is aborted during execution.
 */
public class ProcessAbortException
	extends TechnicalException {

	private static final long serialVersionUID = 1L;


	/**************************************************************************************************/
	/**
	 * Constructor.
	 * 
	 * @param cause exception that was the reason
	 */
	public ProcessAbortException(
			Exception cause) {
		// The false flag marks the abort as not caused by an SQL error, matching how
		// TechnicalException is built elsewhere with e instanceof SQLException.
		super(cause, false);
	}

	
	/**************************************************************************************************/
	/**
	 * Constructor.
	 * 
	 * @param message Message to be attached to the exception.
	 */
	public ProcessAbortException(
			String message) {
		super(message, false);
	}


	/**************************************************************************************************/
	/**
	 * Constructor.
	 * 
	 * @param message String to be attached to the exception.
	 * @param cause Technical exception that reason on this error.
	 */
	public ProcessAbortException(
			String message,
			Exception cause) {
		super(message, cause, false);
	}
}
