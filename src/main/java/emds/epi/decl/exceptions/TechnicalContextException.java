package emds.epi.decl.exceptions;

import emds.epi.decl.server.message.Message;

/**
 * Technical failure that carries the message describing the context of the error.
 */
public class TechnicalContextException extends TechnicalException {

	private static final long serialVersionUID = 1L;

	/**
	 * Describes where the failure happened; the constructor stores it unchecked, so it may be
	 * null.
	 */
	private final Message errorContext;


	public TechnicalContextException(String message, Message errorContext, boolean canRetry) {
		super(message, canRetry);
		this.errorContext = errorContext;
	}


	public Message getErrorContext() {
		return errorContext;
	}
}
