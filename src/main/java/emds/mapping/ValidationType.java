package emds.mapping;

/**
 * How the result of a mapping is validated.
 */
public enum ValidationType {
	/** The result is not validated. */
	NONE
}
