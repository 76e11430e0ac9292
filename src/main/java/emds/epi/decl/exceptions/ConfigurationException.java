/*
 * Checked exception for configuration errors; each constructor hands its message and cause
 * unchanged to the matching EpiBaseException constructor.
 */
package emds.epi.decl.exceptions;

/**
 * A configuration or model is missing or invalid.
 */
public class ConfigurationException extends EpiBaseException {

	private static final long serialVersionUID = 1L;


	public ConfigurationException(String message) {
		super(message);
	}


	/**
	 * With only a cause, the detail message becomes the cause's toString(), as
	 * Exception(Throwable) sets it.
	 */
	public ConfigurationException(Throwable cause) {
		super(cause);
	}


	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
