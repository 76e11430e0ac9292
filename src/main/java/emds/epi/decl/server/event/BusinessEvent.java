package emds.epi.decl.server.event;

import emds.epi.decl.modell.Reference;

import java.io.Serializable;

/**
 * A business event of a process: a message or signal exchanged with an external element of the
 * scenario. Two business events are equal when element name, group and direction are equal; only the
 * first occurrence within a process is recorded.
 */
public class BusinessEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Reference<?> externalElement;
	private final String businessGroup;
	private final boolean throwing;
	/**
	 * Not part of equals or hashCode, so a first and a repeated occurrence of the same event are
	 * equal.
	 */
	private final boolean firstOccurance;

	public BusinessEvent(Reference<?> externalElement, String businessGroup, boolean throwing) {
		this(externalElement, businessGroup, throwing, true);
	}

	private BusinessEvent(Reference<?> externalElement, String businessGroup, boolean throwing, boolean firstOccurance) {
		this.externalElement = externalElement;
		this.businessGroup = businessGroup;
		this.throwing = throwing;
		this.firstOccurance = firstOccurance;
	}

	/**
	 * Returns a copy of this event marked as a repeated occurrence.
	 */
	public BusinessEvent alreadyOccured() {
		return new BusinessEvent(externalElement, businessGroup, throwing, false);
	}

	public Reference<?> getExternalElement() {
		return externalElement;
	}

	public String getBusinessGroup() {
		return businessGroup;
	}

	public boolean isThrowing() {
		return throwing;
	}

	public boolean isFirstOccurance() {
		return firstOccurance;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BusinessEvent)) {
			return false;
		}
		BusinessEvent other = (BusinessEvent) obj;
		// String.valueOf turns a null group into "null", so a null group equals a group named
		// "null".
		return throwing == other.throwing && key(externalElement).equals(key(other.externalElement))
				&& String.valueOf(businessGroup).equals(String.valueOf(other.businessGroup));
	}

	@Override
	public int hashCode() {
		// Must agree with equals: it uses the same null-safe keys and leaves firstOccurance out.
		return key(externalElement).hashCode() * 31 + String.valueOf(businessGroup).hashCode() + (throwing ? 1 : 0);
	}

	private static String key(Reference<?> element) {
		// A null element maps to a fixed key so equals and hashCode need no null checks.
		return element == null ? "" : String.valueOf(element.getQualifiedName());
	}
}
