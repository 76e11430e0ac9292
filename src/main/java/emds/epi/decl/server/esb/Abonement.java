package emds.epi.decl.server.esb;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A subscription to the signal with a public name; observers registered with the same
 * abonement receive every signal published under that name.
 */
public class Abonement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final QName publicSignalName;

	public Abonement(QName publicSignalName) {
		this.publicSignalName = publicSignalName;
	}

	@Override
	public boolean equals(Object obj) {
		// Abonements are equal when their signal names are. A null name makes equals and hashCode
		// throw a NullPointerException.
		return obj instanceof Abonement && publicSignalName.equals(((Abonement) obj).publicSignalName);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, so abonements of the same name meet as the same key.
		return publicSignalName.hashCode();
	}

	@Override
	public String toString() {
		return "Abonement " + publicSignalName;
	}
}
