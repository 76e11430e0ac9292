package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * Creates {@link Reference}s to scenario elements and reads the scenario from qualified names.
 */
public final class ReferenceFactory {

	private ReferenceFactory() {
	}

	/**
	 * @param qualifiedName qualified name of the element
	 * @param type type of the element
	 * @return reference to the element
	 */
	public static <T extends ScenarioElement> Reference<T> createReferenceFromQName(QName qualifiedName, Class<T> type) {
		return new Reference<T>(qualifiedName, type);
	}

	/**
	 * @param qualifiedName qualified name of the element in the form <code>{namespace}localPart</code>
	 * @param type type of the element
	 * @return reference to the element
	 */
	public static <T extends ScenarioElement> Reference<T> createReferenceFromStringName(String qualifiedName,
			Class<T> type) {
		// QName.valueOf reads "{ns}local". A string without braces becomes a local part with an
		// empty namespace. A null or malformed string throws IllegalArgumentException.
		return createReferenceFromQName(QName.valueOf(qualifiedName), type);
	}

	/**
	 * @param uniqueName unique name of the element
	 * @param type type of the element
	 * @return reference to the element known by that name
	 */
	public static <T extends ScenarioElement> NamedReference<T> createNamedReferenceUniqueName(String uniqueName,
			Class<T> type) {
		return new NamedReference<T>(uniqueName, type);
	}

	/**
	 * Returns the scenario identifier of a qualified name: the part of its namespace before the
	 * first ':', e.g. "abc" for <code>{abc:Channel}in</code>. A namespace without ':' is the
	 * scenario identifier as a whole.
	 *
	 * @param qualifiedName qualified name of a scenario element
	 * @return the scenario identifier
	 */
	public static String extractScenarioID(QName qualifiedName) {
		// QName turns a null namespace into an empty one, so indexOf never runs on null.
		String namespace = qualifiedName.getNamespaceURI();
		int separator = namespace.indexOf(':');
		// Only the first ':' counts: for {abc:x:y}z the result is "abc".
		return separator < 0 ? namespace : namespace.substring(0, separator);
	}
}
