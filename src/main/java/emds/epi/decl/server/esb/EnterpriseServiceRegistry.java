package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceDeclaration;

import javax.xml.namespace.QName;

/**
 * The service bus (service "EnterpriseServiceRegistry"): publishes signals to their abonements,
 * keeps durable topics for signals, and calls services and partners.
 */
public interface EnterpriseServiceRegistry {

	/**
	 * The event goes to every observer registered for the abonement of its public signal name.
	 */
	void publish(ServiceEvent serviceEvent) throws EpiBaseException;

	/** Delivers the signals of the abonement to the observer as they are published. */
	void registerAbonement(Abonement abonement, AbonementObserver observer) throws EpiBaseException;

	/**
	 * Removes only the observer with this handle; the other observers of the abonement keep
	 * receiving.
	 */
	void removeAbonment(Abonement abonement, QName observerHandle) throws EpiBaseException;

	/** True if the topic exists for the abonement. */
	boolean checkTopic(Abonement abonement, QName topic) throws EpiBaseException;

	/**
	 * Creates a durable topic that keeps the signals of the abonement until they are delivered.
	 *
	 * @param ensureFifo deliver the signals in the order of publication
	 * @param anonymous  the topic belongs to a process model, not to a named subscription
	 */
	void createTopic(Abonement abonement, QName topic, boolean ensureFifo, String description, boolean anonymous)
			throws EpiBaseException;

	/**
	 * Changes the settings of an existing topic; the parameters are those of createTopic.
	 */
	void updateTopic(Abonement abonement, QName topic, boolean ensureFifo, String description, boolean anonymous)
			throws EpiBaseException;

	/**
	 * Removes the durable topic; its signals are then no longer kept for delivery.
	 */
	void removeTopic(QName topic) throws EpiBaseException;

	/** Keeps the signals of the topic until it is resumed. */
	void pauseTopic(QName topic) throws EpiBaseException;

	/**
	 * Delivers again the signals pauseTopic kept.
	 */
	void resumeTopic(QName topic) throws EpiBaseException;

	/** Delivers the signals kept by the topic to the observer. */
	void subscribeToTopic(Abonement abonement, QName topic, AbonementObserver observer) throws EpiBaseException;

	/**
	 * Stops delivery to the observer named by the handle.
	 */
	void unsubscribeFromTopic(Abonement abonement, QName topic, QName observerHandle) throws EpiBaseException;

	/** Stops delivering the signals of the topic to its subscriber; the topic still keeps them. */
	void suspendTopicReceiver(QName topic) throws EpiBaseException;

	/**
	 * Resumes delivery to the subscriber after suspendTopicReceiver; the signals kept meanwhile
	 * follow.
	 */
	void resumeTopicReceiver(QName topic) throws EpiBaseException;

	/** The proxy that calls the service declaration through the port. */
	ClientProxy getProxy(Reference<ServiceDeclaration> serviceDeclaration, String portName) throws EpiBaseException;

	/**
	 * Sends the data to a partner instead of to a signal abonement.
	 */
	void sendToPartner(PartnerSendData partnerSendData) throws EpiBaseException;
}
