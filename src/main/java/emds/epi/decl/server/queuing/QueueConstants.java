package emds.epi.decl.server.queuing;

import emds.epi.decl.modell.Reference;

import javax.xml.namespace.QName;

/**
 * Names of queues and topics.
 */
public class QueueConstants {

	public static final String QUEUE_NAME_BEST_EFFORT = "BestEffort";

	public static final QName DEFAULT_TOPIC = new QName("urn:emds:queue", "default");

	/**
	 * The topic shared by the work items of all process models of a scenario.
	 */
	public static QName getGlobalTopic(String scenarioID) {
		// One topic per scenario, e.g. scenario "S1" gives {urn:emds:queue:global}S1.
		return new QName("urn:emds:queue:global", scenarioID);
	}

	/**
	 * The topic of a scenario element (process model, channel, service): its qualified name.
	 */
	public static QName getTopicForReference(Reference<?> reference) {
		// Gives the same topic as makeTopicForProcessModell, since QName.toString and
		// QName.valueOf round trip.
		return makeTopicForProcessModell(reference.getQualifiedName().toString());
	}

	/**
	 * The topic of a process model given by its qualified name in the form of QName.toString();
	 * equal to getTopicForReference of the model.
	 */
	public static QName makeTopicForProcessModell(String processModell) {
		// Parses the "{namespace}local" form; a string without braces becomes a local name with no
		// namespace.
		return QName.valueOf(processModell);
	}
}
