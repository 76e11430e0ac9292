package emds.epi.decl.server.processengine;

import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.message.Message;

import java.io.Serializable;

/**
 * Error that aborted a process or that is handed along an error edge: a code, a message, where it
 * happened and optionally the message that caused it.
 */
public class ErrorObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private final String errorMessage;
	private final ScenarioContext scenarioContext;
	private final ErrorContext errorContext;
	/**
	 * Not final, so the causing message can be attached after the error is built.
	 */
	private Message message;

	/**
	 * Error without scenario or error context; both getters then return null.
	 */
	public ErrorObject(String errorCode, String errorMessage) {
		this(errorCode, errorMessage, null, null);
	}

	public ErrorObject(String errorCode, String errorMessage, ScenarioContext scenarioContext, ErrorContext errorContext) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.scenarioContext = scenarioContext;
		this.errorContext = errorContext;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public ScenarioContext getScenarioContext() {
		return scenarioContext;
	}

	public ErrorContext getErrorContext() {
		return errorContext;
	}

	/**
	 * @return the message that caused the error, or null
	 */
	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Formats as "[code] message", for example "[MAP01] Mapping failed"; a null part prints as
		// "null".
		return "[" + errorCode + "] " + errorMessage;
	}
}
