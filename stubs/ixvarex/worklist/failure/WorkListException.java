// Stand-in for the worklist server's failure type (outside code that cannot be had).
package ixvarex.worklist.failure;

/**
 * Failure of a worklist operation; tells whether the operation may be tried again.
 */
public class WorkListException extends Exception {

	private static final long serialVersionUID = 1L;

	private final boolean canRetry;


	public WorkListException(String message) {
		this(message, null, false);
	}


	public WorkListException(String message, Throwable cause, boolean canRetry) {
		super(message, cause);
		this.canRetry = canRetry;
	}


	public boolean isCanRetry() {
		return canRetry;
	}
}
