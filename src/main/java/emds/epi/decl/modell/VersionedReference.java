package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.Objects;

/**
 * A {@link Reference} together with the version tag of the scenario that holds the element, e.g.
 * as key of a cache per element version.
 *
 * @param <T> type of the referenced element
 */
public class VersionedReference<T extends ScenarioElement> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Reference<T> reference;

	private final String version;

	/**
	 * @param reference reference to the element
	 * @param version version tag
	 */
	public VersionedReference(Reference<T> reference, String version) {
		this.reference = reference;
		this.version = version;
	}

	/**
	 * @return the reference to the element
	 */
	public Reference<T> getReference() {
		return reference;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof VersionedReference)) {
			return false;
		}
		VersionedReference<?> other = (VersionedReference<?>) obj;
		// reference must not be null, but version may be; two null versions are treated as equal.
		return reference.equals(other.reference) && Objects.equals(version, other.version);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal keys hash alike.
		return Objects.hash(reference, version);
	}
}
