package emds.epi.decl.server.esb;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.server.event.ElementContext;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * The header of a signal published on the service bus: which public signal, who sent it and in
 * which session.
 */
public class ServiceSignal implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All fields start null and are set only through the setters; there is no constructor taking
	 * them.
	 */
	private QName serviceOperation;
	private String correlationIdentifier;
	private String globalSessionIdentifier;
	private OrchestraLink senderElement;
	private ElementContext ownerDescription;

	/** The public signal name. */
	public QName getServiceOperation() {
		return serviceOperation;
	}

	public void setServiceOperation(QName serviceOperation) {
		this.serviceOperation = serviceOperation;
	}

	/**
	 * The correlation identifier has no getter here; it appears only in toString.
	 */
	public void setCorrelationIdentifier(String correlationIdentifier) {
		this.correlationIdentifier = correlationIdentifier;
	}

	public String getGlobalSessionIdentifier() {
		return globalSessionIdentifier;
	}

	public void setGlobalSessionIdentifier(String globalSessionIdentifier) {
		this.globalSessionIdentifier = globalSessionIdentifier;
	}

	/** The element (e.g. process token) that published the signal. */
	public OrchestraLink getSenderElement() {
		return senderElement;
	}

	public void setSenderElement(OrchestraLink senderElement) {
		this.senderElement = senderElement;
	}

	public ElementContext getOwnerDescription() {
		return ownerDescription;
	}

	public void setOwnerDescription(ElementContext ownerDescription) {
		this.ownerDescription = ownerDescription;
	}

	@Override
	public String toString() {
		// Unset fields print as null, e.g. "ServiceSignal null [null]".
		return "ServiceSignal " + serviceOperation + " [" + correlationIdentifier + "]";
	}
}
