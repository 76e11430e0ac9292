package emds.epi.decl.server.communicationengine;

import emds.epi.decl.common.QualityOfService;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * How an inbound channel queues the events of its messages: quality of service, message size,
 * queue, priority and cooperative scheduling.
 */
public class ChannelQOSLevel implements Serializable {

	/**
	 * All fields are final and set only by the constructor, so an instance never changes.
	 */
	private static final long serialVersionUID = 1L;

	private final QName topic;
	private final QualityOfService qualityOfService;
	private final boolean massData;
	private final String queueName;
	/**
	 * The priority is kept as given; this class enforces no range.
	 */
	private final int priority;
	private final boolean cooperativeScheduling;

	/**
	 * @param topic                 the topic of the events, null for the default
	 * @param massData              the messages may be large
	 * @param queueName             the queue of the events, null for the default
	 * @param cooperativeScheduling the events need cooperative scheduling
	 */
	public ChannelQOSLevel(QName topic, QualityOfService qualityOfService, boolean massData, String queueName,
			int priority, boolean cooperativeScheduling) {
		this.topic = topic;
		this.qualityOfService = qualityOfService;
		this.massData = massData;
		this.queueName = queueName;
		this.priority = priority;
		this.cooperativeScheduling = cooperativeScheduling;
	}

	/**
	 * May be null; this class checks none of its arguments.
	 */
	public QualityOfService getQualityOfService() {
		return qualityOfService;
	}

	public boolean isMassData() {
		return massData;
	}

	/**
	 * Null means the default queue.
	 */
	public String getQueueName() {
		return queueName;
	}

	public int getPriority() {
		return priority;
	}
}
