package emds.epi.decl.exceptions;

/**
 * Technical failure (database, I/O, infrastructure). The flag tells whether the failed action may
 * be repeated later.
 */
public class TechnicalException extends EpiBaseException {

	private static final long serialVersionUID = 1L;

	/**
	 * This is not final: setCanRetry lets code that catches the exception change whether the
	 * action may be repeated.
	 */
	private boolean canRetry;


	public TechnicalException(String message, boolean canRetry) {
		super(message);
		this.canRetry = canRetry;
	}


	public TechnicalException(Throwable cause, boolean canRetry) {
		super(cause);
		this.canRetry = canRetry;
	}


	public TechnicalException(String message, Throwable cause, boolean canRetry) {
		super(message, cause);
		this.canRetry = canRetry;
	}


	/**
	 * Returns true when the failed action may be repeated.
	 */
	public boolean canRepeatAction() {
		return canRetry;
	}


	/**
	 * Overrides the value given to the constructor.
	 */
	public void setCanRetry(boolean canRetry) {
		this.canRetry = canRetry;
	}
}
