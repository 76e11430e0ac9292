package emds.epi.decl.server.queuing;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * One queue of the queue engine.
 */
public interface WorkQueueClient {

	/** Adds the item with the commit of the current unit of work, on the default topic. */
	void addWorkItem(WorkItem workItem) throws EpiBaseException;

	/** Adds the item to the topic; the items of a paused topic wait until it is resumed. */
	void addWorkItem(WorkItem workItem, QName topic) throws EpiBaseException;

	QualityOfService getQualityOfService();

	/**
	 * While a registered source reports an abnormal state, the queue holds back new work.
	 */
	void registerQOSInforSource(QOSInfoSource source);

	/**
	 * Undoes registerQOSInforSource for the same source.
	 */
	void removeQOSInforSource(QOSInfoSource source);
}
