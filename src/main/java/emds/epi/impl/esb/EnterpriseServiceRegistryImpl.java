package emds.epi.impl.esb;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.esb.Abonement;
import emds.epi.decl.server.esb.AbonementObserver;
import emds.epi.decl.server.esb.ClientProxy;
import emds.epi.decl.server.esb.EnterpriseServiceRegistry;
import emds.epi.decl.server.esb.PartnerSendData;
import emds.epi.decl.server.esb.ServiceEvent;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.partner.PartnerServiceImpl;
import emds.epi.impl.processengine.LocalVars;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * The service bus in this process (service "EnterpriseServiceRegistry"). A published signal goes
 * at once to the observers of its abonement, and into each durable topic of the abonement: the
 * topic keeps its signals as persistent work items of the QueueEngine (queue group "topic", one
 * queue topic per ESB topic, TopicDelivery) which hand them to the topic's subscriber; the queue
 * topic is paused while the topic has no subscriber, is paused or its receiver is suspended. The
 * topics themselves are kept in memory: the deployment creates them again after a restart, and a
 * signal kept for a topic that is not there yet waits for it. Service calls go to the process
 * that provides the operation (ServiceClient); messages for partners are written into the
 * partner's folder (PartnerServiceImpl).
 */
public class EnterpriseServiceRegistryImpl implements EnterpriseServiceRegistry, Service {
	private static Logger logger = Logger.getLogger("emds.runtime");

	/** The queue group of the topics. */
	static final String QUEUE_GROUP = "topic";

	/**
	 * Observers are kept by abonement, then by observer handle, so a handle is unique per
	 * abonement.
	 */
	private final Map<Abonement, Map<QName, AbonementObserver>> abonements = new ConcurrentHashMap<Abonement, Map<QName, AbonementObserver>>();

	private final Map<QName, Topic> topics = new ConcurrentHashMap<QName, Topic>();

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
	}

	/**
	 * This forgets abonements and topics in memory only.
	 */
	public void releaseService() {
		abonements.clear();
		topics.clear();
	}

	public void publish(ServiceEvent serviceEvent) throws EpiBaseException {
		Abonement abonement = new Abonement(serviceEvent.getServiceSignal().getServiceOperation());
		Map<QName, AbonementObserver> observers = abonements.get(abonement);
		if (observers != null) {
			// This iterates over a copy, so an observer that registers or removes observers in its
			// callback does not change this round.
			for (AbonementObserver observer : new ArrayList<AbonementObserver>(observers.values())) {
				observer.onEventReceived(serviceEvent);
			}
		}
		// Every topic with an equal abonement gets its own work item under its name, even while it
		// has no receiver. A held-back queue topic keeps that item until delivery opens.
		for (Topic topic : topics.values()) {
			if (abonement.equals(topic.abonement)) {
				queueFactory().lookupQueue(null, QUEUE_GROUP, QualityOfService.PERSISTENT).addWorkItem(
						new TopicDelivery(RuntimeContext.obtainContext().getPriority(), topic.name, serviceEvent),
						topic.name);
			}
		}
	}

	public void registerAbonement(Abonement abonement, AbonementObserver observer) throws EpiBaseException {
		// An observer with the same handle replaces the former one, which is not told removed().
		abonements.computeIfAbsent(abonement, key -> new ConcurrentHashMap<QName, AbonementObserver>())
				.put(observer.getObserverHandle(), observer);
		observer.registered();
	}

	public void removeAbonment(Abonement abonement, QName observerHandle) throws EpiBaseException {
		Map<QName, AbonementObserver> observers = abonements.get(abonement);
		// An unknown abonement or handle does nothing, and removed() only goes to an observer that
		// was registered.
		AbonementObserver observer = observers == null ? null : observers.remove(observerHandle);
		if (observer != null) {
			observer.removed();
		}
	}

	public boolean checkTopic(Abonement abonement, QName topic) throws EpiBaseException {
		Topic known = topics.get(topic);
		// This is false for an unknown topic or for one bound to another abonement.
		return known != null && abonement.equals(known.abonement);
	}

	public void createTopic(Abonement abonement, QName topic, boolean ensureFifo, String description, boolean anonymous)
			throws EpiBaseException {
		updateTopic(abonement, topic, ensureFifo, description, anonymous);
	}

	/**
	 * Sets the abonement of the topic, which is created if it is not there; the other settings are
	 * not kept.
	 */
	public void updateTopic(Abonement abonement, QName topic, boolean ensureFifo, String description, boolean anonymous)
			throws EpiBaseException {
		// A new topic has no receiver, so it starts held back.
		getTopic(topic).abonement = abonement;
	}

	/**
	 * Removes the topic with the signals it keeps.
	 */
	public void removeTopic(QName topic) throws EpiBaseException {
		// A current receiver is not told removed().
		topics.remove(topic);
		queueFactory().deleteTopic(topic, QUEUE_GROUP);
	}

	public void pauseTopic(QName topic) throws EpiBaseException {
		Topic known = topics.get(topic);
		if (known != null) {
			known.paused = true;
			updateDelivery(known);
		}
	}

	public void resumeTopic(QName topic) throws EpiBaseException {
		Topic known = topics.get(topic);
		if (known != null) {
			known.paused = false;
			updateDelivery(known);
		}
	}

	/**
	 * Makes the observer the receiver of the topic, which is created if it is not there.
	 */
	public void subscribeToTopic(Abonement abonement, QName topic, AbonementObserver observer) throws EpiBaseException {
		Topic known = getTopic(topic);
		known.abonement = abonement;
		// This replaces any former receiver without telling it removed().
		known.observer = observer;
		// The observer learns it is registered before the queue may start handing it signals.
		observer.registered();
		updateDelivery(known);
	}

	public void unsubscribeFromTopic(Abonement abonement, QName topic, QName observerHandle) throws EpiBaseException {
		Topic known = topics.get(topic);
		// Only the current receiver's handle unsubscribes, and any other handle does nothing.
		if (known != null && known.observer != null && known.observer.getObserverHandle().equals(observerHandle)) {
			AbonementObserver observer = known.observer;
			// The receiver is cleared and held back before removed() goes out, so later deliveries
			// find no receiver and are retried.
			known.observer = null;
			updateDelivery(known);
			observer.removed();
		}
	}

	public void suspendTopicReceiver(QName topic) throws EpiBaseException {
		Topic known = topics.get(topic);
		if (known != null) {
			known.receiverSuspended = true;
			updateDelivery(known);
		}
	}

	public void resumeTopicReceiver(QName topic) throws EpiBaseException {
		Topic known = topics.get(topic);
		if (known != null) {
			known.receiverSuspended = false;
			updateDelivery(known);
		}
	}

	public ClientProxy getProxy(Reference<ServiceDeclaration> serviceDeclaration, String portName)
			throws EpiBaseException {
		return new ServiceClient(serviceDeclaration, portName);
	}

	/**
	 * Writes the request into the folder of the partner and tells the completion handler that it
	 * is delivered.
	 */
	public void sendToPartner(PartnerSendData partnerSendData) throws EpiBaseException {
		PartnerServiceImpl partnerService = ServiceRegistry.getServiceInstance("PartnerService",
				PartnerServiceImpl.class);
		partnerService.deliver(partnerSendData.getServiceProvider().getLocalPart(),
				partnerSendData.getRequestVariables());
		partnerSendData.getCompletionHandler().operationCompleted(new LocalVars());
	}

	/**
	 * Hands a signal kept by the topic to its receiver (TopicDelivery). While the topic cannot take
	 * it (it is not there yet, has no receiver, is paused), the topic is held back at the queue
	 * and a repeatable exception lets the queue try again.
	 */
	void deliver(QName topicName, ServiceEvent serviceEvent) throws EpiBaseException {
		// This creates the topic when a kept signal arrives before the deployment has created it
		// again, for example after a restart. Such a topic starts held back.
		Topic topic = getTopic(topicName);
		AbonementObserver observer = topic.observer;
		if (observer == null || !topic.isOpen()) {
			// Pausing the queue topic stops further attempts until a change of state opens it.
			updateDelivery(topic);
			throw new TechnicalException("The topic " + topicName + " has no active receiver", true);
		}
		observer.onEventReceived(serviceEvent);
	}

	/** The topic, created without abonement and receiver if it is not there. */
	private Topic getTopic(QName topic) throws EpiBaseException {
		Topic known = topics.get(topic);
		if (known == null) {
			known = new Topic(topic);
			// Two callers may create the topic at once. The loser takes the winner's topic, and
			// only the winner sets the delivery state of the queue topic.
			Topic other = topics.putIfAbsent(topic, known);
			if (other != null) {
				return other;
			}
			updateDelivery(known);
		}
		return known;
	}

	/**
	 * Lets the queue hand the signals of the topic on, or holds them back.
	 */
	private void updateDelivery(Topic topic) throws EpiBaseException {
		if (topic.isOpen()) {
			// This runs after every change of receiver, pause or suspension, so the queue topic
			// follows isOpen.
			queueFactory().resumeTopic(topic.name, QUEUE_GROUP);
		}
		else {
			queueFactory().pauseTopic(topic.name, QUEUE_GROUP);
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Topic " + topic.name + (topic.isOpen() ? " open" : " held back"));
		}
	}

	private static QueueFactory queueFactory() {
		return ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
	}

	/** A durable topic. */
	private static class Topic {
		/**
		 * The fields are volatile because queue threads read them in deliver while callers change
		 * them.
		 */
		final QName name;
		volatile Abonement abonement;
		volatile AbonementObserver observer;
		volatile boolean paused;
		volatile boolean receiverSuspended;

		Topic(QName name) {
			this.name = name;
		}

		boolean isOpen() {
			return observer != null && !paused && !receiverSuspended;
		}
	}
}
