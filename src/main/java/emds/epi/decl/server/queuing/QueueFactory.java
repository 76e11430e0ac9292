package emds.epi.decl.server.queuing;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * The queue engine (service "QueueEngine"). Queues are named (null names the default queue,
 * "Fifo.Sequential" the sequential one) and belong to a group ("runtime" for the process engine).
 */
public interface QueueFactory {

	/** Names every group in deleteTopic, pauseTopic and resumeTopic. */
	String GROUP_ALL = "*";

	/** The queue of the current quality of service (RuntimeContext). */
	WorkQueueClient lookupQueue(String queueName) throws EpiBaseException;

	WorkQueueClient lookupQueue(String queueName, QualityOfService qualityOfService) throws EpiBaseException;

	/**
	 * group names the owner of the queue, e.g. "runtime"; GROUP_ALL applies only to the topic
	 * operations.
	 */
	WorkQueueClient lookupQueue(String queueName, String group, QualityOfService qualityOfService)
			throws EpiBaseException;

	/** Removes the topic and the items waiting on it. */
	void deleteTopic(QName topic, String group) throws EpiBaseException;

	/** Holds back the items of the topic until it is resumed. */
	void pauseTopic(QName topic, String group) throws EpiBaseException;

	/**
	 * Releases the items that pauseTopic held back.
	 */
	void resumeTopic(QName topic, String group) throws EpiBaseException;

	/** Lets the current unit of work run before the other items (cooperative scheduling). */
	void aquireCooperativeScheduling() throws EpiBaseException;

	/**
	 * Source of the member that decides the commit of units of work that create persistent items.
	 */
	CommitDecisionFactory getCommitFactory();

	/** Stops starting new items and waits a while for the running ones to end. */
	void suspendQueuing() throws EpiBaseException;

	/**
	 * Counterpart of suspendQueuing; QueueSuspensionCommand calls it when the unit of work ends.
	 */
	void resumeQueuing();

	/** True if queuing is suspended and no item is running. */
	boolean isSuspended();
}
