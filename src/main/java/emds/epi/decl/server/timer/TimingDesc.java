package emds.epi.decl.server.timer;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Describes a registered timing: its identifier, the owner it belongs to (for example a scenario)
 * and the type of the owner (for example "Processmodell").
 */
public class TimingDesc implements Serializable {
	private static final long serialVersionUID = 1L;

	private final QName identifier;
	private final String owner;
	private final String type;


	public TimingDesc(QName identifier, String owner, String type) {
		this.identifier = identifier;
		this.owner = owner;
		this.type = type;
	}


	public QName getIdentifier() {
		return identifier;
	}


	/**
	 * Returns true when the timing belongs to the owner and is of the type.
	 */
	public boolean matches(String owner, String type) {
		// A null argument never matches; a description built with a null owner or type throws
		// here.
		return this.owner.equals(owner) && this.type.equals(type);
	}
}
