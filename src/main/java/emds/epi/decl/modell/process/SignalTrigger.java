package emds.epi.decl.modell.process;

import javax.xml.namespace.QName;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;

/**
 * A signal published on, or received from, the enterprise service registry.
 */
public interface SignalTrigger extends Trigger {

	/**
	 * Suffix of the local part of a topic made by {@link #makeTopicName(Event)}.
	 */
	String TOPIC_SUFFIX = "#Topic";

	/**
	 * @return whether the event publishes the signal
	 */
	boolean isThrowing();

	/**
	 * @return whether signals are kept on the topic while no process waits for them
	 */
	boolean isDurable();

	/**
	 * @return the topic the event subscribes to, or null for an anonymous topic of its own
	 */
	QName getSubscription();

	/**
	 * @return the service interface whose public signal name is the subscription key
	 */
	Reference<ServiceInterface> getServiceInterface();

	/**
	 * Makes the name of the anonymous topic of a catching event: its unique name with
	 * {@link #TOPIC_SUFFIX} appended to the local part.
	 *
	 * @param event the catching event
	 * @return the topic name
	 */
	static QName makeTopicName(Event event) {
		// A null event, or an event whose unique name is null, throws NullPointerException.
		QName eventName = event.getUniqueName();
		// Only the local part changes and the namespace is kept, while any prefix is dropped. For
		// example, {urn:a}Wait becomes {urn:a}Wait#Topic.
		return new QName(eventName.getNamespaceURI(), eventName.getLocalPart() + TOPIC_SUFFIX);
	}
}
