package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * Reference to an element that is known by a unique name only, without a scenario (e.g. a
 * credential of the security service). Its qualified name has no namespace.
 *
 * @param <T> type of the referenced element
 */
public class NamedReference<T extends ScenarioElement> extends Reference<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param uniqueName unique name of the element
	 * @param type type of the element
	 */
	protected NamedReference(String uniqueName, Class<T> type) {
		// QName(localPart) leaves the namespace empty, so getProcessScenarioID finds no scenario
		// part here; the name lives only in the local part.
		super(new QName(uniqueName), type);
	}

	/**
	 * @return the unique name of the referenced element
	 */
	public String getUniqueName() {
		// The whole local part is the unique name.
		return getQualifiedName().getLocalPart();
	}
}
