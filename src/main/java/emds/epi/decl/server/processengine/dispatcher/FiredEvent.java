package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.impl.baseservice.OrchestraLinkFactory;
import emds.epi.impl.processengine.LocalVars;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * An event from a sender (channel, signal, timer, user task) on its way through the
 * {@link MessageDispatcher} to the triggers of that sender. Its properties become the variables
 * of the process that it starts or continues.
 */
public class FiredEvent implements Serializable {
	/**
	 * Keep this value unchanged as long as serialized events must still be readable.
	 */
	private static final long serialVersionUID = 1L;

	private final QName sender;
	private final QualityOfService qualityOfService;
	/**
	 * Each event gets its own container. The field is final, so callers change the properties in
	 * place rather than replace them.
	 */
	private final VariableContainer eventProperties = new LocalVars();
	/**
	 * Stays null when the constructor gets no owner and setOwnerElement is never called.
	 */
	private OrchestraLink ownerLink;
	private ElementContext ownerDescription;
	private UserInfo userInfo;
	private String globalSessionIdentifier;
	private String globalTransaction;
	private String nodeID;
	private Serializable responseObject;
	private boolean roundTrip = false;

	/**
	 * @param sender sender of the event
	 * @param qualityOfService quality of service the event is processed with
	 * @param owner element the event belongs to (for example the process model of a start event);
	 *            processes started by the event are owned by it unless an owner element is set
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public FiredEvent(QName sender, QualityOfService qualityOfService, Reference owner) {
		this.sender = sender;
		this.qualityOfService = qualityOfService;
		// A null owner leaves the owner link null instead of creating a link for it.
		if (owner != null) {
			this.ownerLink = OrchestraLinkFactory.createOrchestraLink(owner);
		}
	}

	public QName getSender() {
		return sender;
	}

	public QualityOfService getQualityOfService() {
		return qualityOfService;
	}

	/**
	 * @return the event's properties; changes to it change the event
	 */
	public VariableContainer getEventProperties() {
		return eventProperties;
	}

	/**
	 * @return link to the element that owns the processes started by the event
	 */
	public OrchestraLink getOwnerLink() {
		return ownerLink;
	}

	/**
	 * @param ownerElement the element that sent the event (for example a process token)
	 */
	public void setOwnerElement(OrchestraLink ownerElement) {
		// Replaces the link made from the constructor's owner; passing null clears it.
		this.ownerLink = ownerElement;
	}

	public ElementContext getOwnerDescription() {
		return ownerDescription;
	}

	public void setOwnerDescription(ElementContext ownerDescription) {
		this.ownerDescription = ownerDescription;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public String getGlobalSessionIdentifier() {
		return globalSessionIdentifier;
	}

	public void setGlobalSessionIdentifier(String globalSessionIdentifier) {
		this.globalSessionIdentifier = globalSessionIdentifier;
	}

	/**
	 * @return identifier of the global transaction the event belongs to, or null
	 */
	public String getGlobalTransaction() {
		return globalTransaction;
	}

	/**
	 * @return the node on which the sender waits for the response
	 */
	public String getNodeID() {
		return nodeID;
	}

	/**
	 * @return what the sender needs to receive the response
	 */
	public Serializable getResonseObject() {
		return responseObject;
	}

	/**
	 * Asks for the response of the process.
	 *
	 * @param nodeID the node on which the sender waits for the response
	 * @param responseObject what the sender needs to receive the response (handed back to it)
	 */
	public void setResponse(String nodeID, Serializable responseObject) {
		// Both values are set together, but only responseObject decides wantResponse.
		this.nodeID = nodeID;
		this.responseObject = responseObject;
	}

	/**
	 * @return true if the sender waits for the response of the process
	 */
	public boolean wantResponse() {
		// A response set with a null responseObject counts as no response, whatever nodeID holds.
		return responseObject != null;
	}

	/**
	 * @return true once the event has been delivered again because no waiting token took it
	 */
	public boolean isRoundTrip() {
		return roundTrip;
	}

	public void setRoundTrip() {
		// The flag can only be switched on; this class has no way to clear it.
		this.roundTrip = true;
	}

	@Override
	public String toString() {
		// Shows only the sender and leaves out the properties and the owner.
		return "FiredEvent[" + sender + "]";
	}
}
