package emds.epi.decl.modell;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Reference to an element of a process scenario.
 * <p>
 * An element is named by its qualified name <code>{&lt;scenario id&gt;:&lt;element type&gt;}&lt;element id&gt;</code>:
 * the part of the namespace before the first ':' is the identifier of the scenario that holds the
 * element. A reference is resolved with {@link ProcessScenarioReader#load(Reference)} of the reader
 * that the PersistenceService hands out for {@link #getProcessScenarioID()}. Two references are
 * equal when their qualified names are equal, so references created from the same name in
 * different places meet as map keys.
 * <p>
 * References are created by {@link ReferenceFactory}.
 *
 * @param <T> type of the referenced element
 */
public class Reference<T extends ScenarioElement> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final QName qualifiedName;

	private final String typeName;

	/**
	 * @param qualifiedName qualified name of the element
	 * @param type type of the element
	 */
	protected Reference(QName qualifiedName, Class<T> type) {
		// Must not be null: equals, hashCode, toString and getProcessScenarioID all dereference
		// it.
		this.qualifiedName = qualifiedName;
		// Only the simple class name is kept, and it takes no part in equals or hashCode.
		this.typeName = type.getSimpleName();
	}

	/**
	 * @return the qualified name of the referenced element
	 */
	public QName getQualifiedName() {
		return qualifiedName;
	}

	/**
	 * @return the identifier of the scenario that holds the element
	 */
	public String getProcessScenarioID() {
		// Parsed from the namespace on each call, not cached.
		return ReferenceFactory.extractScenarioID(qualifiedName);
	}

	/**
	 * @return the identifier of the element within its scenario (the local part of the qualified
	 *         name)
	 */
	public String getID() {
		return qualifiedName.getLocalPart();
	}

	/**
	 * @return the simple name of the element's type, e.g. "Channel" or "ServiceProvider"
	 */
	public String getTypeName() {
		return typeName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Reference)) {
			return false;
		}
		// The type is ignored, so references with the same qualified name but different types are
		// equal. QName equality compares the namespace URI and local part, not the prefix.
		return qualifiedName.equals(((Reference<?>) obj).qualifiedName);
	}

	@Override
	public int hashCode() {
		return qualifiedName.hashCode();
	}

	/**
	 * @return the qualified name in the form <code>{namespace}localPart</code>, which
	 *         {@link QName#valueOf(String)} reads back
	 */
	@Override
	public String toString() {
		return qualifiedName.toString();
	}
}
